/*
 * Shared harness for the test classes. start boots MicroEmulator from the built manifest, picks a
 * language, waits for the title and then puts up an empty Form, so that frames() paints the hidden
 * canvas into an offscreen image one frame at a time. Every field is static: each start replaces
 * the midlet, canvas and screen that the other helpers use, while screens keeps growing. Private
 * canvas fields are read by reflection.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet named by the manifest in MicroEmulator, in-process and without a window, as
 * its Headless start does; then hides the canvas so that tests step its frames themselves.
 */
class Game {
	/**
	 * Read by manifest() and also handed to the emulator as JAD properties, so the build must have
	 * run first.
	 */
	static final String MANIFEST = "target/classes/META-INF/MANIFEST.MF";
	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;

	static MIDlet midlet;
	static PacmanCanvas canvas;
	static Graphics screen;
	static String purchaseRequest;
	// The screens (vars[3]) that the start passed through.
	static StringBuffer screens = new StringBuffer();

	/** The Headless context, but platformRequest keeps the URL; like Headless it answers false. */
	static class Context implements EmulatorContext {
		DisplayComponent display = new NoUiDisplayComponent();
		InputMethod input = new J2SEInputMethod();
		DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		FontManager fonts = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return display;
		}

		public InputMethod getDeviceInputMethod() {
			return input;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fonts;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			purchaseRequest = url;
			// False tells the MIDlet it need not exit for the request, so the game keeps running
			// after the URL is taken.
			return false;
		}
	}

	static String manifest(String key) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(MANIFEST));
		// Gives the text after the colon of the first line starting with the key, trimmed, or null
		// when no line does; for "MIDlet-1: Maze, /m.png, MazeMidlet" and key MIDlet-1 it gives
		// "Maze, /m.png, MazeMidlet".
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith(key + ":")) {
				return line.substring(key.length() + 1).trim();
			}
		}
		return null;
	}

	/** Starts the game, picks the language at the given place in the choice and waits for the title. */
	static void start(int language) throws Exception {
		// MIDlet-1 is name, icon and class, so index 2 is the class the emulator runs.
		String[] midlet1 = manifest("MIDlet-1").split(",");
		Common emulator = new Common(new Context());
		// --rms memory keeps record stores in memory instead of files, and --usesystemclassloader
		// loads the game from the test classpath.
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader", midlet1[2].trim(), "--propertiesjad", MANIFEST)),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the language choice", new Condition() {
			boolean met() throws Exception {
				canvas = (PacmanCanvas) Display.getDisplay(midlet).getCurrent();
				return canvas != null && menuState() == 2;
			}
		});
		// Each DOWN moves one place from the first entry, so language 1 picks the second.
		for (int i = 0; i < language; i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		waitFor("the title", new Condition() {
			boolean met() {
				// Appends vars[3] as one digit each time it changes, so a start through screens 5,
				// 8 and 1 adds "581".
				if (screens.length() == 0 || screens.charAt(screens.length() - 1) != (char) ('0' + PacmanCanvas.vars[3])) {
					screens.append((char) ('0' + PacmanCanvas.vars[3]));
				}
				return PacmanCanvas.vars[3] == 1;
			}
		});
		Display.getDisplay(midlet).setCurrent(new Form(""));
		waitFor("the canvas to hide", new Condition() {
			boolean met() {
				return !canvas.isShown();
			}
		});
		screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
	}

	static abstract class Condition {
		abstract boolean met() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// A wall-clock wait, polled every 5 ms for up to 30 seconds, for things that happen on
		// other threads; until() counts frames instead.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	static int menuState() throws Exception {
		Field field = PacmanCanvas.class.getDeclaredField("menuState");
		field.setAccessible(true);
		return field.getInt(canvas);
	}

	static int field(String name) throws Exception {
		Field field = PacmanCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(canvas);
	}

	static byte[] savedRecord() throws Exception {
		// The game's record store "MP", record 1; opening with false throws if the game has never
		// saved.
		RecordStore store = RecordStore.openRecordStore("MP", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** From the title: FIRE, Play on the demo screen, then frames until the round is in play. */
	static void newGame() throws Exception {
		// vars[3] 1 is the title; from any other screen the game is quit first.
		if (PacmanCanvas.vars[3] != 1) {
			quitToTitle();
		}
		press(Canvas.FIRE);
		// The frame lets FIRE's screen change happen before the right soft key presses Play there.
		frames(1);
		key(RIGHT_SOFT_KEY);
		until("play", new Condition() {
			boolean met() {
				return PacmanCanvas.vars[1] == 24;
			}
		});
	}

	/** Menu, Main menu, Yes; from the demo-end screen Menu alone goes back. */
	static void quitToTitle() throws Exception {
		key(RIGHT_SOFT_KEY);
		frames(1);
		// One frame after Menu, a screen of 1 means the demo-end case, already back at the title;
		// otherwise DOWN reaches Main menu, FIRE picks it and a second FIRE takes the
		// confirmation's Yes.
		if (PacmanCanvas.vars[3] != 1) {
			press(Canvas.DOWN);
			press(Canvas.FIRE);
			press(Canvas.FIRE);
		}
		frames(1);
	}

	/** Steps frames until the condition holds, for at most 3000 frames. */
	static void until(String what, Condition condition) throws Exception {
		// The condition is checked before each frame, so one already met costs none; if it is
		// still false after 3000 stepped frames, the test fails.
		for (int frame = 0; !condition.met(); frame++) {
			if (frame == 3000) {
				throw new AssertionError("no " + what + " after 3000 frames");
			}
			frames(1);
		}
	}

	static void hold(int gameAction, int count) {
		// The key is down during all count frames and is released after them.
		int code = canvas.getKeyCode(gameAction);
		canvas.keyPressed(code);
		frames(count);
		canvas.keyReleased(code);
	}

	/** One frame, as the frame loop's repaint runs it. */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			canvas.paint(screen);
		}
	}

	static void press(int gameAction) {
		key(canvas.getKeyCode(gameAction));
	}

	static void key(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}
}
