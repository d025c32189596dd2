/*
 * Walks chapter 0's first map from a new game. It covers the loading screen, the first-entry event
 * and its effects, steps that move the player and the view, blocked tiles, and the exit that
 * returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Chapter 0: new game, the opening event, walking, the chapter's end. */
public class MapTest extends GameHarness {

	@Test
	public void newGameOpeningWalkAndChapterEnd() throws Exception {
		toMainMenu();
		// the loading screen, then the map
		press(OK);
		// The loading screen must show right after OK, before the map is read.
		assertEquals(LOADING, screen());
		waitForScreen(GAME, 20000);
		TileMap map = map();
		assertEquals(8, map.width);
		assertEquals(3, GameCanvas.playerX);
		assertEquals(3, GameCanvas.playerY);

		// on first entry 雷特 speaks two pages, then the rest of the event runs
		waitFor("the first entry", () -> GameCanvas.eventIndex == 0, 5000);
		assertEquals(0, GameCanvas.subIndex);
		press(OK);
		assertEquals(1, GameCanvas.subIndex);
		press(OK);
		assertEquals(-1, GameCanvas.eventIndex);
		assertEquals("尋找出路", get("questName"));
		assertEquals(2, num("partySize"));
		assertEquals(1, ((byte[]) get("unlockedFlags"))[10]);
		assertEquals(1, items()[20]);

		// walking; the view follows and the screen is cached through DirectGraphics
		step(UP);
		assertEquals(2, GameCanvas.playerY);
		assertEquals(3, map.viewX);
		assertEquals(2, map.viewY);
		assertNotNull(TileMap.pixelBuffer);
		boolean drawn = false;
		// Any non-zero pixel shows that the cached screen was drawn.
		for (short pixel : TileMap.pixelBuffer)
			drawn |= pixel != 0;
		assertTrue(drawn);
		step(LEFT);
		assertEquals(3, GameCanvas.playerX); // the merchant's tile blocks
		// Facing 0 after the blocked LEFT shows the turn happened without the move.
		assertEquals(0, GameCanvas.facing);
		step(UP);
		step(UP);
		assertEquals(1, GameCanvas.playerY); // so does the wall

		// the way out at the map's edge ends chapter 0: back to the main menu
		step(DOWN);
		step(DOWN);
		step(DOWN);
		boolean battle = false;
		// From (3, 4), four steps right reach the exit at x 7. Only the last step's battle result
		// is kept, because a battle there holds the exit's event until the next key.
		for (int i = 0; i < 4; i++)
			battle = step(RIGHT);
		if (battle) // a battle on the way in: the exit's event runs on the next key
			press(OK);
		assertEquals(7, GameCanvas.playerX);
		assertEquals(4, GameCanvas.playerY);
		assertEquals(START, screen());
	}
}
