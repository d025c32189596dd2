/*
 * Base class of every game test. startMIDlet launches the MIDlet once per class in a headless 128
 * by 128 emulator with in-memory record stores, and keeps its GameCanvas. press feeds keys in step
 * with the game loop. The other helpers read GameCanvas's private and static fields by reflection,
 * and chain presses into moves the tests share. All waits poll, so a game that stops responding
 * shows as a timeout naming what was awaited.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet in MicroEmulator's headless runner inside the test's JVM (one JVM per test
 * class), presses keys through the canvas and reads the game's fields.
 */
public abstract class GameHarness {

	/**
	 * Key codes as passed to keyPressed; the arrows fill -4 to -1, a range press relies on.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Values of GameCanvas's screen field.
	 */
	static final int GAME = 1, BATTLE = 2, START = 11, SPLASH = 12, PAGE = 13, LOADING = 14, ERROR = 15,
			LICENSING = 127;

	static GameCanvas canvas;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "128", "128", "--rms", "memory",
				"--appclassloader", "system", "RPGMIDlet" });
		// Waits up to 10 s for the MIDlet's instance to exist and for its display to show a
		// GameCanvas.
		waitFor("the canvas", () -> RPGMIDlet.instance != null
				&& Display.getDisplay(RPGMIDlet.instance).getCurrent() instanceof GameCanvas, 10000);
		canvas = (GameCanvas) Display.getDisplay(RPGMIDlet.instance).getCurrent();
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 20 ms until the check holds, and throws an AssertionError once millis have
	 * passed. An exception thrown by the check ends the wait at once.
	 */
	static void waitFor(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(RPGMIDlet.instance).getDisplayAccess();
	}

	/**
	 * Presses a key once the game waits for one and releases it once it has been handled. A step
	 * on the map is released as soon as it shows, or the game goes on walking; released before, it
	 * is dropped by the end of a turn that handled no key, such as the map's first entry.
	 */
	static void press(int key) throws Exception {
		// A walk is an arrow key on the map with no menu open.
		boolean walking = screen() == GAME && num("menuState") == 0 && key >= RIGHT && key <= UP;
		// A step pressed before the first entry has run would be dropped, so press waits for the
		// entry, unless an event is already running.
		if (walking && GameCanvas.eventIndex < 0 && (Boolean) get("firstEntry"))
			waitFor("the first entry", () -> !(Boolean) get("firstEntry"), 20000);
		// pendingKey at -1000 is what press takes as the game being ready for a key.
		waitFor("the game to wait for a key", () -> (Integer) get("pendingKey") == -1000, 30000);
		// not at the turn of the loop, where a turn that handles no key would still drop this one
		Thread.sleep(50);
		canvas.keyPressed(key);
		if (walking && GameCanvas.eventIndex < 0)
			waitFor("the step", () -> GameCanvas.facing % 2 == 1, 30000);
		if (walking)
			canvas.keyReleased(key);
		waitFor("key " + key + " to be handled", () -> (Integer) get("pendingKey") == -1000, 30000);
		// Every key is released once handled, so none stays held into the next press.
		canvas.keyReleased(key);
	}

	static void press(int... keys) throws Exception {
		for (int key : keys)
			press(key);
	}

	static int screen() throws Exception {
		return ((Number) get("screen")).intValue();
	}

	static void waitForScreen(int screen, long millis) throws Exception {
		waitFor("screen " + screen, () -> screen() == screen, millis);
	}

	/** To the main menu: from the splash a key, from the map the system menu's last entry. */
	static void toMainMenu() throws Exception {
		if (screen() == SPLASH)
			press(OK);
		else if (screen() == GAME)
			press(LEFT_SOFT, UP, OK);
		waitForScreen(START, 5000);
	}

	/** From the main menu: a new game, through the loading screen, up to its first event. */
	static void newGame() throws Exception {
		waitForScreen(START, 5000);
		// Pressing OK below starts a new game only while the main menu's cursor is on entry 0.
		assertEquals(0, num("mainMenuCursor"));
		press(OK);
		waitForScreen(GAME, 20000);
		waitFor("the first entry", () -> !(Boolean) get("firstEntry"), 5000);
	}

	/** Chapter 0's opening: 雷特's two pages of dialogue, then the rest of the event runs. */
	static void skipOpening() throws Exception {
		press(OK, OK);
		assertEquals(-1, GameCanvas.eventIndex);
	}

	/** Walks one step; a random battle on the way is escaped. Returns whether one came. */
	static boolean step(int key) throws Exception {
		press(key);
		if (screen() != BATTLE)
			return false;
		escape();
		return true;
	}

	/** Escape from a battle: the fourth command. */
	static void escape() throws Exception {
		press(DOWN, RIGHT, OK);
		waitForScreen(GAME, 5000);
	}

	static TileMap map() throws Exception {
		// stages is static, hence get(null); the array is indexed by the current stage.
		return ((TileMap[]) field("stages").get(null))[num("currentStage")];
	}

	static short[] stats() throws Exception {
		return (short[]) get("stats");
	}

	static byte[] items() throws Exception {
		return (byte[]) get("itemCounts");
	}

	static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static boolean hasStore(String name) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when there are no stores at all.
		if (names != null)
			for (String n : names)
				if (n.equals(name))
					return true;
		return false;
	}
}
