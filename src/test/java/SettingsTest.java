/*
 * Runs with sound enabled at start-up, set up once for both tests. The first walks the settings
 * screen, where item 0 toggles music and item 2 is a 0..9 volume slider stored as ten times its
 * value, and checks that both FIRE on the last item and the soft key leave with the changes kept.
 * The second reads the music player by reflection to see it play in the menus and the gallery and
 * be dropped on the slot screen.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
	@BeforeClass
	public static void withSound() throws Exception {
		Host.toMenu(true);
	}

	/**
	 * Reads Music's private static player field, which is null when Music holds no player.
	 */
	static Player player() throws ReflectiveOperationException {
		Field f = Music.class.getDeclaredField("player");
		f.setAccessible(true);
		return (Player) f.get(null);
	}

	@Test
	public void settingsFlipTheMusicSetTheVolumeAndAreStored() throws Exception {
		assertTrue("the sound answer at start-up", Music.musicOn && Music.sfxOn);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertSame(MenuScreens.screens[3], ScreenRenderer.shown);
		assertTrue(ScreenRenderer.isOn(MenuScreens.screens[3], 0));
		assertEquals(5, ScreenRenderer.getValue(MenuScreens.screens[3], 2));
		Host.key(Host.FIRE);
		assertFalse(Music.musicOn);
		Host.key(Host.DOWN);
		for (int i = 0; i < 6; i++) Host.key(Host.RIGHT);
		assertEquals("ten steps, 0..9", 9, ScreenRenderer.getValue(MenuScreens.screens[3], 2));
		Host.key(Host.LEFT);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertSame(MenuScreens.screens[2], ScreenRenderer.shown);
		// The slider reached 9, was stepped back to 8, and 8 times ten gives 80.
		assertEquals(80, Music.volume);
		assertFalse(Music.musicOn);

		Host.key(Host.FIRE);
		assertSame(MenuScreens.screens[3], ScreenRenderer.shown);
		assertFalse(ScreenRenderer.isOn(MenuScreens.screens[3], 0));
		assertEquals(8, ScreenRenderer.getValue(MenuScreens.screens[3], 2));
		Host.key(Host.LEFT);
		Host.key(Host.DOWN);
		Host.key(Host.LEFT);
		Host.key(Host.SOFT_RIGHT);
		assertSame(MenuScreens.screens[2], ScreenRenderer.shown);
		assertTrue(Music.musicOn);
		assertEquals(70, Music.volume);
	}

	@Test
	public void musicPlaysInTheMenusAndTheGalleryAndStopsOnTheSlotScreen() throws Exception {
		Host.await(() -> ScreenRenderer.shown == MenuScreens.screens[2]);
		Music.musicOn = true;
		Host.await(() -> {
			try {
				return player() != null && player().getState() == Player.STARTED;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// Selects new game directly, wherever the selection was left.
		Host.run(() -> ScreenRenderer.select(MenuScreens.screens[2], 1));
		Host.key(Host.FIRE);
		Host.awaitState(4);
		assertNull(player());
		Host.key('*');
		Host.awaitState(21);
		Host.frames(2);
		assertNotNull(player());
		Host.key(Host.SOFT_RIGHT);
		Host.awaitState(4);
		assertNull(player());
	}
}
