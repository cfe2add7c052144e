/*
 * Follows boot from the splash (state 23, screens[8]) through the language screen, where the
 * second entry sets language 1, and the sound question, where the second answer enables music, to
 * the main menu with new game selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
	@Test
	public void bootShowsSplashThenLanguageSoundAndLoadingUpToTheMainMenu() throws Exception {
		Host.start();
		// a few frames on: event 5 came before the hook, so the splash's timeout has not fired at once
		Host.frames(3);
		assertEquals(23, GameCanvas.instance.state);
		assertSame(MenuScreens.screens[8], ScreenRenderer.shown);
		// MenuScreens.screens may still be null during loading, so it is checked first.
		Host.await(() -> MenuScreens.screens != null && ScreenRenderer.shown == MenuScreens.screens[0]);
		assertEquals(0, ScreenRenderer.selectedId);
		Host.key(Host.DOWN);
		assertEquals(1, ScreenRenderer.selectedId);
		Host.key(Host.FIRE);
		assertEquals(1, MenuScreens.language);
		assertSame(MenuScreens.screens[1], ScreenRenderer.shown);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertTrue(Music.enabled);
		Host.await(() -> GameCanvas.instance.state == 23 && MenuScreens.screens != null && ScreenRenderer.shown == MenuScreens.screens[2]);
		assertEquals("new game is selected", 1, ScreenRenderer.selectedId);
		assertTrue(Music.musicOn);
	}
}
