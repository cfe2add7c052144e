import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlotTest {
	/** Hands out the queued values while the game is in the armed state: the spin (6) takes the reel targets 4..0 in order. */
	static class Rigged extends Random {
		final LinkedList<Integer> next = new LinkedList<>();
		volatile int armed;

		public int nextInt() {
			return GameCanvas.instance.state == armed && !next.isEmpty() ? next.poll() : super.nextInt();
		}

		void arm(int state, Integer... values) throws InterruptedException {
			Host.run(() -> {
				armed = state;
				next.clear();
				next.addAll(Arrays.asList(values));
			});
		}
	}

	static final Rigged rng = new Rigged();
	// reel stops 4..0: symbol 6 across the middle row, and stops on which no line of the nine wins
	static final Integer[] SIXES = {1, 1, 1, 0, 0}, LOSS = {1, 1, 1, 35, 16};

	@BeforeClass
	public static void newGame() throws Exception {
		Host.toMenu(false);
		Host.key(Host.FIRE);
		Host.awaitState(4);
		Host.set("rng", rng);
	}

	static void lines(int lineLevel, int betLevel) throws InterruptedException {
		Host.run(() -> {
			Host.set("lineLevel", lineLevel);
			Host.set("betLevel", betLevel);
			Host.set("bet", new int[] {0, 1, 2, 3, 5}[betLevel] * new int[] {0, 1, 3, 5, 9}[lineLevel]);
		});
	}

	/** Starts a spin that stops on the given targets (reels 4..0), stops it at once and returns the state it reaches. */
	static int spin(Integer... targets) throws InterruptedException {
		Host.awaitState(4);
		Host.frames(8);
		rng.arm(6, targets);
		Host.key(Host.FIRE);
		Host.awaitState(5);
		Host.key(Host.FIRE);
		Host.await(() -> GameCanvas.instance.state != 5);
		return GameCanvas.instance.state;
	}

	static void fireIn(int state) throws InterruptedException {
		Host.awaitState(state);
		Host.frames(8);
		Host.key(Host.FIRE);
	}

	/** In the gamble, fire while the lit side is negative doubles the win, else it is lost. */
	static void gamble(int spinDir) throws InterruptedException {
		Host.awaitState(13);
		Host.frames(8);
		Host.run(() -> Host.set("spinDir", spinDir));
		Host.key(Host.FIRE);
	}

	@Test
	public void linesAndBetSetTheChargeAndFireStopsTheSpin() throws Exception {
		Host.awaitState(4);
		Host.key(Host.LEFT);
		Host.key(Host.FIRE);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertEquals("9 lines at x5", 45, Host.get("bet"));
		Host.key(Host.RIGHT);
		int before = GameCanvas.coins;
		assertEquals("a loss", 10, spin(LOSS));
		assertEquals(before - 45, GameCanvas.coins);
		Host.awaitState(4);
		assertEquals(before - 45, GameCanvas.coins);
	}

	@Test
	public void aLineWinBlinksAndIsPaidIntoTheBalanceWhenTaken() throws Exception {
		lines(1, 2);
		int before = GameCanvas.coins;
		assertEquals(9, spin(SIXES));
		fireIn(9);
		Host.awaitState(12);
		Host.frames(8);
		Host.key(Host.LEFT);
		Host.key(Host.FIRE);
		Host.awaitState(4);
		Host.await(() -> GameCanvas.coins == before - 2 + 20 * 2);
	}

	@Test
	public void theGambleDoublesOrLosesAndAFifthStageEndsTheRun() throws Exception {
		lines(1, 1);
		int before = GameCanvas.coins;
		spin(SIXES);
		fireIn(9);
		fireIn(12);
		gamble(-50);
		Host.awaitState(11);
		assertEquals(40, Host.get("roundScore"));
		Host.awaitState(12);
		assertEquals(1, Host.get("stage"));
		// four stages already: the next doubled win ends the run and is paid
		Host.run(() -> Host.set("stage", 4));
		fireIn(12);
		gamble(-50);
		Host.awaitState(20);
		Host.awaitState(4);
		Host.await(() -> GameCanvas.coins == before - 1 + 80);

		spin(SIXES);
		fireIn(9);
		fireIn(12);
		gamble(50);
		Host.awaitState(10);
		Host.awaitState(4);
		Host.frames(10);
		assertEquals("the lost gamble pays nothing", before - 2 + 80, GameCanvas.coins);
	}

	@Test
	public void lineEvaluationFollowsTheLinesAndThePayTable() throws Exception {
		Host.awaitState(4);
		Host.run(() -> {
			try {
				java.lang.reflect.Method roll = GameCanvas.class.getDeclaredMethod("rollReels");
				roll.setAccessible(true);
				int[] reels = (int[]) Host.get("reels"), payouts = (int[]) Host.get("payouts");
				// line 1 (one row up) reads 6 6 6 5 6 and pays 5; lines 0 and 2 read 4 6 5 6 5 and 6 4 6 1 5
				int[] stops = {1, 3, 0, 1, 0};
				for (int i = 0; i < 5; i++) reels[i] = stops[i] * 21;
				Host.set("lineLevel", 2);
				assertEquals(true, roll.invoke(GameCanvas.instance));
				assertEquals(0, payouts[0]);
				assertEquals(5, payouts[1]);
				assertEquals(0, payouts[2]);
				Host.set("lineLevel", 1);
				for (int i = 0; i < 5; i++) reels[i] = SIXES[4 - i] * 21;
				assertEquals(true, roll.invoke(GameCanvas.instance));
				assertEquals(20, payouts[0]);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Spins onto a bonus symbol on the middle reel and returns once its game has started. */
	static void bonus(int stop, int game) throws InterruptedException {
		lines(1, 1);
		Host.run(() -> Host.set("spinCooldown", 0));
		assertEquals(11, spin(1, 1, stop, 1, 1));
		assertEquals(10, Host.get("spinCooldown"));
		fireIn(11);
		Host.awaitState(game);
	}

	@Test
	public void theCoinPickCreditsTheCoinAndBonusStopsAreRedrawnInTheCooldown() throws Exception {
		int before = GameCanvas.coins;
		bonus(4, 14);
		Host.frames(8);
		rng.arm(14, 2);
		Host.key(Host.FIRE);
		Host.awaitState(15);
		assertEquals(15, Host.get("roundScore"));
		fireIn(15);
		Host.awaitState(4);
		Host.await(() -> GameCanvas.coins == before - 1 + 15);
		// during the cooldown a middle reel stop with a bonus symbol in view is drawn again
		assertEquals(10, spin(1, 1, 4, 1, 35, 16));
		assertEquals(21, ((int[]) Host.get("reelTarget"))[2]);
		assertEquals(9, Host.get("spinCooldown"));
	}

	@Test
	public void thePinThrowCreditsTheHitPin() throws Exception {
		int before = GameCanvas.coins;
		bonus(17, 16);
		// a row of pins below the arm: a throw from anywhere on the swing hits one
		Host.run(() -> {
			Vector pins = (Vector) Host.get("pins");
			pins.removeAllElements();
			for (int x = 3; x < 132; x += 6) pins.addElement(new int[] {x, 45, 10});
		});
		Host.frames(15);
		Host.key(Host.FIRE);
		Host.await(() -> (int) Host.get("roundScore") == 10);
		Host.run(() -> ((Vector) Host.get("pins")).removeAllElements());
		fireIn(17);
		Host.awaitState(4);
		Host.await(() -> GameCanvas.coins == before - 1 + 10);
	}

	@Test
	public void theCatchingGameCreditsACaughtCoin() throws Exception {
		int before = GameCanvas.coins;
		bonus(63, 18);
		// a coin about to cross the paddle line over the paddle, and the round's 30 s gone
		Host.run(() -> {
			Vector pops = (Vector) Host.get("pops");
			pops.removeAllElements();
			pops.addElement(new long[] {0, 66 + (int) Host.get("offset") / 10000, System.currentTimeMillis() - 1740, 149});
			((long[]) Host.get("startTimes"))[0] -= 30000;
		});
		Host.awaitState(19);
		assertEquals(5, Host.get("roundScore"));
		fireIn(19);
		Host.awaitState(4);
		Host.await(() -> GameCanvas.coins == before - 1 + 5);
	}

	@Test
	public void zeroMutesStarOpensTheGalleryAndTheSoftKeyTheMenu() throws Exception {
		Host.awaitState(4);
		Host.key('0');
		assertTrue(Music.musicOn && Music.sfxOn);
		Host.key('0');
		assertFalse(Music.musicOn || Music.sfxOn);
		Host.key('*');
		assertEquals(21, GameCanvas.instance.state);
		Host.key(Host.SOFT_RIGHT);
		assertEquals(4, GameCanvas.instance.state);
		Host.key(Host.SOFT_RIGHT);
		assertSame(MenuScreens.screens[2], ScreenRenderer.shown);
		Host.key(Host.FIRE);
		assertEquals("continue returns to the slot machine", 4, GameCanvas.instance.state);
	}
}
