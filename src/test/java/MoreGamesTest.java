/*
 * Checks that a More-Games-URL property in a JAD passed with --propertiesjad enables the main
 * menu's more-games item, that "no" in its dialog returns to the main menu, and that "yes"
 * replaces the running MIDlet and reports the address in a message, which a listener collects.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
	@Test
	public void moreGamesIsEnabledByTheAddressAndYesOpensItAndQuits() throws Exception {
		File jad = File.createTempFile("more-games", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), "More-Games-URL: http://localhost/more-games\n".getBytes("UTF-8"));
		Vector<String> messages = new Vector<>();
		// Only the message text is kept; the last check searches all of it for the address.
		Message.addListener((level, title, text, e) -> messages.add(text));
		Host.start("--propertiesjad", jad.getPath());
		Host.toMenu(false);
		assertTrue(App.hasMoreGames);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		assertEquals("more games is enabled", 5, ScreenRenderer.selectedId);
		Host.key(Host.FIRE);
		assertSame(MenuScreens.screens[5], ScreenRenderer.shown);
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertSame("no returns", MenuScreens.screens[2], ScreenRenderer.shown);
		Host.key(Host.FIRE);
		Host.key(Host.LEFT);
		assertEquals(1, ScreenRenderer.selectedId);
		Object game = MIDletBridge.getCurrentMIDlet();
		Host.press(Host.FIRE);
		// The change of MIDlet is awaited, not asserted at once.
		Host.await(() -> MIDletBridge.getCurrentMIDlet() != game);
		Host.await(() -> messages.toString().contains("http://localhost/more-games"));
	}
}
