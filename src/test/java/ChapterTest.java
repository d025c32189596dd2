/*
 * Builds chapters 1 to 3 with Chapters, serves them over HTTP and loads them through an autosave
 * that names the chapter. It checks that each kind of event action changes the map, the party or
 * the camera, and that those changes survive a save and load. It also checks that beating the
 * scripted enemy moves on to the next chapter and writes its autosave. Finally it checks that a
 * missing file or a dead server ends on the error screen, and that a slow download of padded
 * sprites still reaches the map.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Later chapters downloaded from the server: their events, battles and end. */
public class ChapterTest extends GameHarness {

	/**
	 * Condition of kind 1 with argument 0. Chapters drops the argument of kind 1 records, so this
	 * is written as the single byte 1; every entry event here uses it.
	 */
	static final int[] FIRST_ENTRY = { 1, 0 };

	/** Chapter 1: on entry every kind of action; a flag and an area lead on to stage 1's battle. */
	static void serveChapter1() throws Exception {
		// The conditions are ordered longest first, as Chapters.records needs. The counts it
		// writes are 3 for at least 3 fields, 1 for at least 4, and 1 for 5.
		int[][] conditions = { { 2, 6, 6, 6, 6 }, { 4, 20, 1 }, { 4, 21, 1 }, FIRST_ENTRY };
		int[][] actions = { { 3, 1, 2, 2, 4 }, // to stage 1 at (2, 2) facing 4
				{ 9, 5, 5, 7 }, // tile (5, 5) becomes a wall
				{ 4, 4, 4 }, // walk to (4, 4)
				{ 5, 6, 6 }, // camera to (6, 6)
				{ 5, -1, -1 }, // camera back to the player
				{ 10, 0, 0 }, // entity 0 hidden
				{ 11, 1, 6 }, // entity 1 drawn with frame 6
				{ 17, 5, 10 }, // 雷特's attack + 10
				{ 2, 20, 1 }, // flag 20 set
				{ 8, 0 }, // full-screen text
				{ 7, 1 }, // message box
				{ 18, 6 }, // facing 6
				{ 12, 45 }, // 50 gold
				{ 12, 20 } }; // 止血草
		// Events index into the arrays above. Event 0 wants condition 3 and runs actions 9 and 10
		// (the text and the message) before the rest. Event 1 wants conditions 2 and 0. Event 2
		// wants conditions 1 and 0 and takes action 0 to stage 1.
		byte[] stage0 = Chapters.stage(Chapters.room(8, 8), new int[][] { { 5, 2, 7, 1 }, { 2, 5, 7, 1 } },
				conditions, actions,
				new int[][][] { { { 0 }, { 3 }, { 9, 10, 2, 3, 4, 1, 5, 6, 7, 11, 12, 8, 13 } },
						{ { 0 }, { 2, 0 }, { 7 } }, // flag 21 is never set
						{ { 0 }, { 1, 0 }, { 0 } } },
				"第二章 山谷|找到了一把鑰匙", new int[0][]);
		// stage 1: a message, a scripted battle, and once enemy 1 is beaten the chapter ends
		byte[] stage1 = Chapters.stage(Chapters.room(5, 5), new int[0][], new int[][] { { 5, 1 }, FIRST_ENTRY },
				new int[][] { { 13, 1, 1 }, { 7, 0 }, { 1, 0 } },
				new int[][][] { { { 0 }, { 1 }, { 1, 0 } }, { { 0 }, { 0 }, { 2 } } }, "強敵出現", new int[0][]);
		// Chapter 1 starts the player at (3, 3), with stage 0 as the first stage.
		Chapters.serve(1, 3, 3, stage0, stage1);
	}

	@Test
	public void savedChapterDownloadsPlaysAndEnds() throws Exception {
		serveChapter1();
		// chapter 2: on entry its entity, the last action, is re-skinned; then enemy 30 waits
		Chapters.serve(2, 2, 2, Chapters.stage(Chapters.room(5, 5), new int[][] { { 3, 3, 7, 1 } },
				new int[][] { FIRST_ENTRY }, new int[][] { { 13, 30, 1 }, { 11, 0, 6 } },
				new int[][][] { { { 0 }, { 0 }, { 1 } }, { { 0 }, { 0 }, { 0 } } }, "", new int[0][]));
		// The save names chapter 1, so the load game below downloads it instead of reading chapter
		// 0.
		Chapters.autosave(1);
		toMainMenu();
		press(DOWN, OK);
		waitForScreen(GAME, 20000);
		assertEquals(1, num("chapter"));
		TileMap map = map();
		assertEquals(3, GameCanvas.playerX);
		assertEquals(3, GameCanvas.playerY);

		// the entry event: full-screen text, then a message box, then the rest by itself
		waitFor("the entry event", () -> GameCanvas.eventIndex == 0, 5000);
		// eventActions holds indices into actionKinds, so this reads the kind of action the event
		// is waiting on: first 8 for the full-screen text, then 7 for the message box.
		assertEquals(8, map.actionKinds[map.eventActions[0][GameCanvas.stepIndex]]);
		press(OK);
		assertEquals(7, map.actionKinds[map.eventActions[0][GameCanvas.stepIndex]]);
		short attack = stats()[5];
		int gold = num("gold");
		press(OK);
		assertEquals(-1, GameCanvas.eventIndex);
		assertEquals(4, GameCanvas.playerX); // the scripted walk
		assertEquals(4, GameCanvas.playerY);
		assertEquals(4, map.viewX); // the camera came back to the player
		assertEquals(4, map.viewY);
		// Action 1 made tile (5, 5) a wall (7), and the entry walk ended at (4, 4), where the
		// camera returned.
		assertEquals(7, map.tiles[5][5]);
		assertEquals(0, map.entityState[0]);
		assertEquals(6, map.entitySprite[1]);
		assertEquals(attack + 10, stats()[5]);
		assertEquals(6, GameCanvas.facing);
		assertEquals(gold + 50, num("gold"));
		assertTrue(((boolean[]) get("eventFlags"))[20]);

		// 依麗娜 has learnt no skill yet; her empty list selects nothing
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, OK, RIGHT);
		assertEquals(0, ((byte[]) get("playerSkills")).length);
		press(OK);
		assertEquals(6, num("menuState"));
		press(RIGHT_SOFT, RIGHT_SOFT);

		// a save here brings back the changed map when loaded
		press(LEFT_SOFT, DOWN, OK);
		toMainMenu();
		press(DOWN, OK);
		waitForScreen(GAME, 20000);
		map = map();
		assertEquals(4, GameCanvas.playerX);
		assertEquals(7, map.tiles[5][5]);
		assertEquals(0, map.entityState[0]);
		assertEquals(6, map.entitySprite[1]);
		// The spent entry event comes back from the save with kind -1, so it cannot run again.
		assertEquals(-1, map.eventKinds[0]);
		assertTrue(((boolean[]) get("eventFlags"))[20]);

		// the changed tile blocks
		press(DOWN, RIGHT);
		assertEquals(4, GameCanvas.playerX);
		// the area with flag 20 set leads to stage 1; the event that wants flag 21 does not run
		press(UP, RIGHT, RIGHT, DOWN, DOWN);
		assertEquals(attack + 10, stats()[5]);
		assertEquals(1, num("currentStage"));
		assertEquals(2, GameCanvas.playerX);
		assertEquals(4, GameCanvas.facing);

		// stage 1: message, scripted battle; beating enemy 1 ends the chapter
		press(OK);
		assertEquals(BATTLE, screen());
		assertEquals(1, num("enemyId"));
		// 雷特 uses 止血草; 依麗娜 has no spell, so her magic goes back to the commands
		press(DOWN, OK, OK, OK, RIGHT, OK, OK);
		assertEquals(1, num("activeChar"));
		assertEquals(0, num("battlePhase"));
		BattleTest.win();
		press(OK);
		waitForScreen(GAME, 20000);
		assertEquals(2, num("chapter"));
		RecordStore save = RecordStore.openRecordStore("godRMS", false);
		// The chapter's end writes the autosave for chapter 2, whose first byte is 100 + 2, as in
		// Chapters.autosave.
		assertEquals(102, save.getRecord(1)[0] & 0xff);
		save.closeRecordStore();

		// enemy 30 beats the party
		waitForScreen(BATTLE, 5000);
		// Chapter 2's entry event re-skinned its only entity with frame 6 before the battle with
		// enemy 30 began.
		assertEquals(6, map().entitySprite[0]);
		assertEquals(30, num("enemyId"));
		// OK is pressed until the battle shows its closing message. Outcome 1 marks the party's
		// defeat, and the OK after it returns to the main menu.
		while (!(Boolean) get("showingMessage"))
			press(OK);
		assertEquals(1, num("battleOutcome"));
		press(OK);
		assertEquals(START, screen());
	}

	@Test
	public void missingFileOrServerShowsTheErrorScreen() throws Exception {
		toMainMenu();
		Chapters.autosave(5); // the server has no chapter 5
		press(DOWN, OK);
		waitForScreen(ERROR, 20000);
		press(RIGHT_SOFT);
		assertEquals(START, screen());

		// no server where the setting points
		serveChapter1();
		Chapters.autosave(1);
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 gets a free port from the system. Closing it leaves nothing listening
		// there, so the download's connection fails.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		free.close();
		try {
			press(DOWN, OK);
			waitForScreen(ERROR, 20000);
		} finally {
			// The proxy port is put back even on failure, so the retry below and later tests reach
			// the chapter server.
			System.setProperty("http.proxyPort", port);
		}
		press(RIGHT_SOFT);
		assertEquals(START, screen());

		// trying again once the server is back plays the chapter
		press(DOWN, OK);
		waitForScreen(GAME, 20000);
		waitFor("the entry event", () -> GameCanvas.eventIndex == 0, 5000);
		press(OK, OK);
		assertEquals(-1, GameCanvas.eventIndex);
		assertEquals(4, GameCanvas.playerX);
	}

	/** A download slower than the loading bar, and sprites whose data lies past 32 KB, still reach the map. */
	@Test
	public void slowDownloadOfLargeSprites() throws Exception {
		Chapters.serve(3, 2, 2, Chapters.stage(Chapters.room(5, 5), new int[0][], new int[0][], new int[0][],
				new int[0][][], "", new int[0][]));
		Chapters.padResource(3);
		// The event file is held back 12 s, longer than the loading bar. padResource has already
		// moved the sprites' data offsets past 32767.
		Chapters.slow("event3.png", 12000);
		Chapters.autosave(3);
		toMainMenu();
		press(DOWN, OK);
		waitForScreen(GAME, 5000);
		assertEquals(3, num("chapter"));
	}
}
