/*
 * Checks the save round trip: coins and an unlock mask set on the host thread, then "yes" in the
 * exit dialog; record 1 of the parameters store must hold coins, bet level, line level and volume
 * as ints, and loadSettings after a reset must restore them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void exitYesSavesTheGameWhichTheNextStartReadsBack() throws Exception {
		Host.toMenu(false);
		Host.key(Host.FIRE);
		Host.awaitState(4);
		Host.run(() -> {
			GameCanvas.coins = 1234;
			Game.unlockedMask = 5;
		});
		// The first soft key leaves the slot machine for the main menu, and the second opens the
		// exit dialog, where "yes" is selected.
		Host.key(Host.SOFT_RIGHT);
		Host.key(Host.SOFT_RIGHT);
		assertSame(MenuScreens.screens[6], ScreenRenderer.shown);
		Object game = MIDletBridge.getCurrentMIDlet();
		Host.press(Host.FIRE);
		Host.await(() -> MIDletBridge.getCurrentMIDlet() != game);

		RecordStore store = RecordStore.openRecordStore("parameters", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(1234, in.readInt());
		assertEquals("bet level", 1, in.readInt());
		assertEquals("line level", 1, in.readInt());
		assertEquals("volume", 50, in.readInt());

		// the next start: boot resets the game and reads the record back
		GameCanvas.instance.resetGame();
		MenuScreens.started = false;
		Game.reset();
		GameCanvas.instance.loadSettings();
		assertEquals(1234, GameCanvas.coins);
		assertEquals(5, Game.unlockedMask);
		assertTrue("continue is enabled", MenuScreens.started);
	}
}
