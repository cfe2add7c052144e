// Test helper: runs MIDlet App in MicroEmulator in this JVM (headless, stubs/device.xml, RMS in memory).
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;

class Host {
	// key codes of stubs/device.xml: the right soft key (the menu key), arrows and select
	static final int SOFT_RIGHT = -4, UP = -51, DOWN = -52, LEFT = -53, RIGHT = -54, FIRE = -55;
	static volatile int paints;

	// Starts App once per JVM; returns after startApp and a first paint.
	static synchronized void start(String... options) throws InterruptedException {
		if (MIDletBridge.getCurrentMIDlet() != null) return;
		System.setProperty("java.awt.headless", "true");
		String dir = new File("").getAbsoluteFile().toURI().toString();
		List<String> args = new ArrayList<>(Arrays.asList(options));
		args.addAll(Arrays.asList("--classpath", dir, "--device", "stubs/device.xml",
				"--rms", "memory", "--appclassloader", "system", "App"));
		Headless.main(args.toArray(new String[0]));
		if (!"Phone 132x176".equals(DeviceFactory.getDevice().getName()))
			throw new IllegalStateException("stubs/device.xml not loaded");
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || !m.getClass().getName().equals("App")) throw new IllegalStateException("App not started");
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> paints++);
		frames(1);
	}

	// Press and release as the emulator's keypad does; returns once App handled both (or quit).
	static void press(int keyCode) throws InterruptedException {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		AtomicBoolean done = new AtomicBoolean();
		Display.getDisplay(m).callSerially(() -> done.set(true));
		await(() -> done.get() || MIDletBridge.getCurrentMIDlet() != m);
	}

	// n times: ask for a repaint and wait until the screen is painted.
	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			int had = paints;
			display().repaint();
			await(() -> paints > had);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void await(BooleanSupplier ok) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(2))
			if (System.currentTimeMillis() > end) throw new IllegalStateException("no response in 5 s, state " + (GameCanvas.instance == null ? -1 : GameCanvas.instance.state));
	}

	// A key press and the frames that handle it.
	static void key(int keyCode) throws InterruptedException {
		press(keyCode);
		frames(2);
	}

	// Starts the game and answers the language and sound questions, up to the main menu.
	static void toMenu(boolean sound) throws InterruptedException {
		start();
		await(() -> MenuScreens.screens != null && ScreenRenderer.shown == MenuScreens.screens[0]);
		key(FIRE);
		if (sound) key(DOWN);
		key(FIRE);
		await(() -> GameCanvas.instance.state == 23 && MenuScreens.screens != null && ScreenRenderer.shown == MenuScreens.screens[2]);
	}

	// Runs r on the event thread, between two frames.
	static void run(Runnable r) throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			r.run();
			done.set(true);
		});
		await(done::get);
	}

	// A private field of the game's canvas.
	static Object get(String name) {
		try {
			return field(name).get(GameCanvas.instance);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(String name, Object value) {
		try {
			field(name).set(GameCanvas.instance, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Field field(String name) throws NoSuchFieldException {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void awaitState(int state) throws InterruptedException {
		await(() -> GameCanvas.instance.state == state);
	}

	// Holds a key down for n frames.
	static void hold(int keyCode, int n) throws InterruptedException {
		display().keyPressed(keyCode);
		frames(n);
		display().keyReleased(keyCode);
		frames(2);
	}
}
