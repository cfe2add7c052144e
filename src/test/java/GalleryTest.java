/*
 * Runs the picture gallery in the one emulated app shared by all tests: it reaches the gallery
 * once from the main menu and waits for canvas state 21. Each test first waits for gallery state
 * 0, then sets the unlocked mask and selection on the event thread with Host.run. Each test ends
 * back in the gallery, so the next one can start from there whatever order they run in. Coins,
 * camera position and the saved settings are checked directly through GameCanvas and Game statics.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GalleryTest {
	@BeforeClass
	public static void toGallery() throws Exception {
		Host.toMenu(false);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.awaitState(21);
	}

	static void in(int galleryState) throws InterruptedException {
		// Both conditions are needed, since Game.state is only checked while the canvas is in
		// state 21.
		Host.await(() -> GameCanvas.instance.state == 21 && Game.state == galleryState);
	}

	static void open(int mask, int selected) throws InterruptedException {
		in(0);
		// Writing on the event thread keeps a frame from seeing only one of the two values.
		Host.run(() -> {
			Game.unlockedMask = mask;
			Game.selected = selected;
		});
	}

	@Test
	public void leavesBackToWhereItWasOpened() throws Exception {
		open(0, 0);
		Host.key(Host.LEFT);
		// Moving left from picture 0 selects the exit item, which has index -1.
		assertEquals("the exit item", -1, Game.selected);
		Host.key(Host.FIRE);
		Host.await(() -> GameCanvas.instance.state == 23 && ScreenRenderer.shown == MenuScreens.screens[2]);
		assertNotNull("the menu images are back", MenuScreens.images);
		Host.key(Host.UP);
		Host.key(Host.FIRE);
		// The menu item above the gallery leads to state 4. From there '*' goes straight to the
		// gallery, and the soft key returns to state 4.
		Host.awaitState(4);
		Host.key('*');
		Host.awaitState(21);
		Host.key(Host.SOFT_RIGHT);
		Host.awaitState(4);
		Host.key(Host.SOFT_RIGHT);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.awaitState(21);
	}

	@Test
	public void buysAPictureOnlyWithEnoughCoins() throws Exception {
		open(0, 2);
		// Picture 2 costs 5000: 4999 is refused with nothing changed, and 5000 sets bit 1<<2 = 4
		// and spends every coin.
		GameCanvas.coins = 4999;
		Host.key(Host.FIRE);
		assertEquals(0, Game.state);
		assertEquals(0, Game.unlockedMask);
		assertEquals(4999, GameCanvas.coins);
		GameCanvas.coins = 5000;
		Host.key(Host.FIRE);
		assertEquals("the unlock animation", 1, Game.state);
		assertEquals(4, Game.unlockedMask);
		assertEquals(0, GameCanvas.coins);
		in(3);
		Host.key(Host.SOFT_RIGHT);
		in(0);
	}

	@Test
	public void viewsPansAndSwitchesBetweenBoughtScenes() throws Exception {
		// Mask 1011 has scenes 0, 1 and 3 bought. Panning stops at camX 58 and camY 0.
		open(0b1011, 1);
		Host.key(Host.FIRE);
		assertEquals("the curtain closes", 2, Game.state);
		in(3);
		assertEquals(34, Game.camX);
		assertEquals(0, Game.camY);
		Host.hold(Host.RIGHT, 40);
		assertEquals("panned to the right edge", 58, Game.camX);
		Host.hold(Host.UP, 5);
		assertEquals("not past the top", 0, Game.camY);
		Host.hold(Host.DOWN, 5);
		assertTrue(Game.camY > 0);
		Host.key('3');
		in(3);
		// From scene 1, '3' skips locked scene 2.
		assertEquals("the next bought scene, past the locked one", 3, Game.selected);
		Host.key('1');
		in(3);
		assertEquals(1, Game.selected);
		Host.key(Host.FIRE);
		assertEquals("the curtain opens back to the gallery", 5, Game.state);
		in(0);
	}

	@Test
	public void theFifthPurchaseUnlocksTheSixthWhichShowsTheFireworks() throws Exception {
		open(0b01111, 4);
		GameCanvas.coins = 9000;
		Host.key(Host.FIRE);
		// Buying scene 4 fills bits 0 to 4, and that also unlocks bit 5: 0b111111 = 63.
		assertEquals(63, Game.unlockedMask);
		in(3);
		Host.key(Host.SOFT_RIGHT);
		in(0);
		Host.key(Host.RIGHT);
		assertEquals(5, Game.selected);
		Host.key(Host.FIRE);
		Host.awaitState(24);
		Host.frames(5);
		Host.key(Host.FIRE);
		Host.awaitState(21);
	}

	@Test
	public void unlocksAndSelectionAreSavedWithTheSettings() throws Exception {
		open(0b10101, 4);
		// Saving, resetting and loading on the event thread checks that the mask and the selection
		// survive the round trip.
		Host.run(() -> {
			GameCanvas.instance.saveSettings();
			Game.reset();
			GameCanvas.instance.loadSettings();
		});
		assertEquals(0b10101, Game.unlockedMask);
		assertEquals(4, Game.selected);
	}
}
