/*
 * Follows the MIDlet from launch through the two splash images and the main menu's cursor with no
 * save. It then covers the help pages and their tabs, pause and resume through MicroEmulator's
 * MIDletAccess, and exit, all in one test.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** The start, the main menu, the help pages, pause and exit. */
public class StartTest extends GameHarness {

	@Test
	public void splashThenMainMenuHelpPauseAndExit() throws Exception {
		// l0 on white, l1 after a second, then by itself the main menu after 3 s
		assertEquals(SPLASH, screen());
		Object first = get("menuImage");
		assertNotNull(first);
		// The image must change within 2.5 s while the splash is still showing.
		waitFor("l1", () -> get("menuImage") != first && screen() == SPLASH, 2500);
		waitForScreen(START, 6000);
		assertFalse(canvas.registered);

		// with no save, the cursor skips Load game both ways
		assertFalse(hasStore("godRMS"));
		// With no save, entry 1 is skipped both ways: DOWN goes from 0 to 2, and UP wraps from 0
		// to 3.
		press(DOWN);
		assertEquals(2, num("mainMenuCursor"));
		press(UP);
		assertEquals(0, num("mainMenuCursor"));
		press(UP);
		assertEquals(3, num("mainMenuCursor"));

		// help pages, tabs and scrolling (the controls page has more lines than fit, in any font)
		press(UP, OK);
		assertEquals(PAGE, screen());
		assertEquals(0, Menu.selected);
		press(RIGHT);
		assertEquals(1, Menu.selected);
		assertTrue(((String[]) get("pageLines"))[0].startsWith("方向鍵"));
		press(DOWN, DOWN);
		assertEquals(2, num("listCursor"));
		// Changing tab resets the list cursor to 0.
		press(RIGHT, RIGHT);
		assertEquals(2, Menu.selected);
		assertEquals(0, num("listCursor"));
		press(LEFT);
		assertEquals(1, Menu.selected);
		press(RIGHT_SOFT);
		assertEquals(START, screen());

		// pause and resume keep the same canvas and where the game is
		MIDletAccess access = MIDletBridge.getMIDletAccess(RPGMIDlet.instance);
		access.pauseApp();
		access.startApp();
		// Resume must reuse the very same canvas, not a new one.
		assertSame(canvas, display().getCurrent());
		assertEquals(START, screen());

		// exit from the main menu
		press(DOWN);
		assertEquals(3, num("mainMenuCursor"));
		// These keys are sent directly, without press's waits on the canvas's fields, because the
		// MIDlet leaves after this one.
		canvas.keyPressed(OK);
		canvas.keyReleased(OK);
		waitFor("the MIDlet to leave", () -> MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance, 5000);
	}
}
