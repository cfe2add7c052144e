import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void mainMenuItemsDialogsAndTheWayBackFromTheSlotMachine() throws Exception {
		Host.toMenu(false);
		// continue (0) is disabled before a game was started and more games (5) without an address
		Host.key(Host.UP);
		assertEquals("UP from new game wraps past continue", 7, ScreenRenderer.selectedId);
		Host.key(Host.DOWN);
		assertEquals(1, ScreenRenderer.selectedId);
		for (int i = 0; i < 4; i++) Host.key(Host.DOWN);
		assertEquals("DOWN from help skips more games", 6, ScreenRenderer.selectedId);

		// about, then back on FIRE; help, then back on the soft key
		Host.key(Host.FIRE);
		assertTrue(ScreenRenderer.shown != MenuScreens.screens[2]);
		assertEquals(-1, ScreenRenderer.selectedId);
		Host.key(Host.FIRE);
		assertSame(MenuScreens.screens[2], ScreenRenderer.shown);
		Host.key(Host.UP);
		assertEquals(4, ScreenRenderer.selectedId);
		Host.key(Host.FIRE);
		assertTrue(ScreenRenderer.shown != MenuScreens.screens[2]);
		Host.key(Host.SOFT_RIGHT);
		assertSame(MenuScreens.screens[2], ScreenRenderer.shown);

		// the soft key on the main menu asks whether to exit; RIGHT moves to "no", which returns
		Host.key(Host.SOFT_RIGHT);
		assertSame(MenuScreens.screens[6], ScreenRenderer.shown);
		assertEquals(1, ScreenRenderer.selectedId);
		Host.key(Host.RIGHT);
		assertEquals(0, ScreenRenderer.selectedId);
		Host.key(Host.FIRE);
		assertSame(MenuScreens.screens[2], ScreenRenderer.shown);

		// new game starts the slot machine; the soft key there returns to the menu with its images
		Host.key(Host.UP);
		Host.key(Host.UP);
		Host.key(Host.UP);
		assertEquals(1, ScreenRenderer.selectedId);
		Host.key(Host.FIRE);
		assertEquals(4, GameCanvas.instance.state);
		assertTrue(MenuScreens.started);
		Host.key(Host.SOFT_RIGHT);
		assertEquals(23, GameCanvas.instance.state);
		assertSame(MenuScreens.screens[2], ScreenRenderer.shown);
		assertNotNull(MenuScreens.images);
		assertEquals("continue is enabled and selected", 0, ScreenRenderer.selectedId);
		Host.key(Host.FIRE);
		assertEquals(4, GameCanvas.instance.state);

		// once a game was started, new game asks first
		Host.key(Host.SOFT_RIGHT);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertSame(MenuScreens.screens[4], ScreenRenderer.shown);
		GameCanvas.coins = 5;
		Host.key(Host.FIRE);
		assertEquals(4, GameCanvas.instance.state);
		assertEquals("a new game starts with 100 coins", 100, GameCanvas.coins);
	}
}
