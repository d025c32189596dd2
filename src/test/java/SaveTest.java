/*
 * Changes a new game's position, gold, items, equipment and experience, then saves through the
 * system menu. A fresh game then overwrites the live state, and load game must bring back each
 * value copied before saving.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The system menu's save, back to the main menu, and load game. */
public class SaveTest extends GameHarness {

	@Test
	public void saveThenLoadRestoresTheGame() throws Exception {
		toMainMenu();
		newGame();
		skipOpening();
		// buy 木劍 and equip it, then win a battle
		step(UP);
		// Facing the merchant, this buys 木劍 and leaves the five shops; the next line equips it
		// from the items menu.
		press(LEFT, OK, OK, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
		press(RIGHT_SOFT, DOWN, DOWN, OK, OK, OK, RIGHT_SOFT, RIGHT_SOFT);
		assertEquals(1, ((byte[]) get("equipped"))[0]);
		BattleTest.encounter();
		BattleTest.win();
		press(OK);
		step(RIGHT);
		// 13000 over 100 is 130, above a signed byte's 127. The check of stats[30] after loading
		// therefore covers a hundreds part that does not fit a signed byte.
		stats()[30] = 13000; // 雷特's experience as at level 19: its 130 hundreds pass a signed byte

		byte x = GameCanvas.playerX, y = GameCanvas.playerY, facing = GameCanvas.facing;
		short[] stats = stats().clone();
		byte[] items = items().clone();
		int gold = num("gold");

		// save from the system menu
		press(LEFT_SOFT, DOWN, OK);
		assertEquals(0, num("menuState"));
		RecordStore save = RecordStore.openRecordStore("godRMS", false);
		// The save made from the system menu holds 3 records.
		assertEquals(3, save.getNumRecords());
		// A save made in chapter 0 has 0 as its first byte, where a chapter's autosave has 100 +
		// n.
		assertEquals(0, save.getRecord(1)[0]);
		save.closeRecordStore();

		// a new game starts over; then load game brings the save back
		toMainMenu();
		newGame();
		skipOpening();
		// The fresh game must show 0 experience, so matching values after loading come from the
		// save.
		assertEquals(0, stats()[30]);
		toMainMenu();
		press(DOWN);
		assertEquals(1, num("mainMenuCursor"));
		press(OK);
		waitForScreen(GAME, 20000);
		assertEquals(x, GameCanvas.playerX);
		assertEquals(y, GameCanvas.playerY);
		assertEquals(facing, GameCanvas.facing);
		assertEquals(gold, num("gold"));
		assertEquals(2, num("partySize"));
		assertEquals("尋找出路", get("questName"));
		assertArrayEquals(Arrays.copyOf(stats, 20), Arrays.copyOf(stats(), 20));
		assertEquals(stats[30], stats()[30]);
		assertEquals(stats[31], stats()[31]);
		// Item counts are compared from index 1 to 31; index 0 is left out.
		assertArrayEquals(Arrays.copyOfRange(items, 1, 32), Arrays.copyOfRange(items(), 1, 32));
		assertEquals(1, ((byte[]) get("equipped"))[0]);
		assertEquals(1, ((byte[]) get("unlockedFlags"))[10]);
		// the opening event is spent and does not run again
		assertEquals(-1, map().eventKinds[0]);
		press(UP);
		assertEquals(-1, GameCanvas.eventIndex);
	}
}
