import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas, saves and quits, and keeps the frames coming.
 */
public class App extends MIDlet {
	/** Set before quit() when the more-games address should open on the way out. */
	public static boolean openMoreGames;
	/** Whether the JAD or manifest gives a more-games address. */
	public static boolean hasMoreGames;
	private static App midlet;
	private static String moreGames;

	protected void startApp() {
		if (GameCanvas.instance == null) {
			midlet = this;
			moreGames = getAppProperty("More-Games-URL");
			hasMoreGames = moreGames != null && moreGames.length() > 0;
			new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
		GameCanvas.instance.repaint();
	}

	protected void pauseApp() {
		Music.stop();
	}

	protected void destroyApp(boolean unconditional) {
		Music.stop();
	}

	public static void quit() {
		GameCanvas.instance.saveSettings();
		Music.stop();
		try {
			if (openMoreGames) midlet.platformRequest(moreGames);
		} catch (Exception e) {
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Runs after every frame: asks for the next one after a short pause that leaves the loader
	 * thread room to run.
	 */
	public static void afterPaint() {
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}
		GameCanvas.instance.repaint();
	}
}
