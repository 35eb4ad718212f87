package racer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

import z.playw.planet51racer.Mid;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as the phone does, and drives its canvas
 * with key presses. One game a JVM: surefire forks a JVM for each test class.
 */
final class Game {
	/**
	 * These are the key codes the canvas receives for the soft keys, fire and the arrows.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static RaceCanvas canvas;
	/** The JAD whose properties the MIDlet gets. */
	static String jad = "src/test/resources/test.jad";

	private Game() {
	}

	/** Starts Mid with the JAD's properties and empty record stores, and waits for its game loop. */
	static void start() throws Exception {
		// "--usesystemclassloader" makes the MIDlet's classes the ones these tests reach, so their
		// static fields are shared.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad,
				Mid.class.getName()});
		// This waits up to 10 s (200 × 50 ms). It does not fail if the loop never starts.
		for (int i = 0; i < 200 && !RaceCanvas.running; i++) {
			Thread.sleep(50);
		}
		Field f = Mid.class.getDeclaredField("canvas");
		f.setAccessible(true);
		canvas = (RaceCanvas) f.get(null);
	}

	/** Starts the game and answers the first-start questions, up to the main menu. */
	static void toMenu() throws Exception {
		start();
		waitFor("gameState", 1, 20000);
		press(FIRE); // the first language
		waitFor("screenId", 4, 5000);
		press(SOFT_LEFT); // sound on
		waitFor("gameState", 5, 5000);
		press(FIRE); // the cover
		waitFor("gameState", 1, 5000);
	}

	/** One press and release of a key, then time for the game loop to take it. */
	static void press(int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// Keys go through the game loop, which needs time to pick them up before the next check.
		Thread.sleep(250);
	}

	/** Chooses the item of the current menu that runs action id. */
	static void choose(int action) throws Exception {
		short[] items = (short[]) get("currentItems");
		for (int i = 0; i < items.length; i++) {
			if (items[i] == action) {
				set("cursor", Integer.valueOf(i));
				press(FIRE);
				return;
			}
		}
		throw new AssertionError("no item " + action);
	}

	static Object get(String name) throws Exception {
		Field f = RaceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field f = RaceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	static Object call(String name) throws Exception {
		Method m = RaceCanvas.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m.invoke(canvas, new Object[0]);
	}

	/** From the main menu: New game, the intro skipped, level 0 counted down until the car drives. */
	static void toRace() throws Exception {
		choose(11);
		waitFor("gameState", 6, 5000);
		skipToRace();
	}

	/** Skips the cinematic and the start dialogue until the race runs. */
	static void skipToRace() throws Exception {
		// This takes at most 100 rounds. Race running means gameState 2 with gameMode 1.
		for (int i = 0; i < 100 && !(getInt("gameState") == 2 && getInt("gameMode") == 1); i++) {
			if (getInt("gameState") == 6 || getInt("dialogState") == 2) {
				press(SOFT_RIGHT);
			} else {
				Thread.sleep(200);
			}
		}
		// The loop may end by count alone, so the mode is checked again here.
		if (getInt("gameMode") != 1) {
			throw new AssertionError("gameMode is " + getInt("gameMode") + ", not 1");
		}
	}

	/** Waits until the named field holds value, moving any race dialogue on; fails after ms. */
	static void skipDialogueUntil(String name, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (getInt(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is " + getInt(name) + ", not " + value);
			}
			// FIRE moves a race dialogue on, where skipToRace uses the right soft key.
			if (getInt("dialogState") == 2) {
				press(FIRE);
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the named field holds value; fails after ms. */
	static void waitFor(String name, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (getInt(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is " + getInt(name) + ", not " + value);
			}
			Thread.sleep(50);
		}
	}
}
