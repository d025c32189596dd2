/*
 * Starts a new game with 150 gold, faces the merchant and runs through the five shops in order:
 * weapons, clothes, accessories, medicine, then selling. It then visits the game menu's status,
 * equipment, items and skills pages. The gold checks are running totals from the listed prices. A
 * second test checks where the list cursor lands after lists get shorter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Investigating the merchant opens the shops; the game menu. */
public class ShopTest extends GameHarness {

	@Test
	public void shopsThenGameMenu() throws Exception {
		toMainMenu();
		newGame();
		skipOpening();
		step(UP);
		press(LEFT); // facing the merchant
		// investigating his tile opens the weapon shop
		press(OK);
		assertEquals(9, num("menuState"));
		assertEquals(0, num("menuCursor"));

		// buy within the gold
		press(OK); // 木劍, 35
		// 150 - 35 = 115. Buying 鐵劍 for 60 then leaves 55, less than 150, so the dagger is
		// refused.
		assertEquals(115, num("gold"));
		assertEquals(1, items()[1]);
		press(DOWN, OK); // 鐵劍, 60
		assertEquals(55, num("gold"));
		press(DOWN, OK); // 白銀匕首, 150: refused
		assertEquals(55, num("gold"));
		assertEquals(0, items()[3]);
		press(RIGHT); // shows the item
		assertEquals(10, num("menuState"));
		assertEquals(3, num("infoItem"));
		press(OK);
		assertEquals(9, num("menuState"));

		// leaving each shop opens the next: clothes, accessories, medicine, then selling
		press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
		assertEquals(3, num("menuCursor"));
		press(OK); // 止血草, 20
		assertEquals(35, num("gold"));
		assertEquals(2, items()[20]);
		press(RIGHT_SOFT);
		assertEquals(4, num("menuCursor"));
		press(OK); // sells 木劍 for half its price
		// Selling pays half the price, rounded down: 35 / 2 = 17.
		assertEquals(35 + 17, num("gold"));
		assertEquals(0, items()[1]);
		press(RIGHT_SOFT);
		assertEquals(0, num("menuState"));
		assertEquals(-1, GameCanvas.eventIndex);

		// status of each member
		press(RIGHT_SOFT, OK);
		assertEquals(3, num("menuState"));
		press(RIGHT);
		assertEquals(1, num("menuCursor")); // 依麗娜
		press(RIGHT_SOFT, DOWN, OK); // equipment
		assertEquals(3, num("menuState"));
		assertEquals(2, num("menuCursor"));
		press(RIGHT_SOFT);

		// items: equip the bought 鐵劍 on 雷特
		press(DOWN, OK);
		assertEquals(4, num("menuState"));
		press(OK, OK);
		assertEquals(2, ((byte[]) get("equipped"))[0]);
		assertEquals(0, items()[2]);
		short attack = stats()[5];
		press(RIGHT_SOFT, UP, UP, OK);
		assertEquals(3, num("menuState"));
		assertEquals(0, num("menuCursor"));
		// With 鐵劍 equipped, effectiveStat(5) is the base attack plus 5.
		assertEquals(attack + 5, invokeEffectiveStat(5));
		press(RIGHT_SOFT);

		// items: 止血草 used on 依麗娜, whose HP stays at its maximum
		press(DOWN, DOWN, OK, RIGHT, RIGHT, RIGHT);
		// Three RIGHTs move the item tabs from 0 to 3, where 止血草 is listed.
		assertEquals(3, Menu.selected);
		press(OK, DOWN, OK);
		assertEquals(1, items()[20]);
		// The item is spent although 依麗娜's stats 11 and 12 stay equal.
		assertEquals(stats()[11], stats()[12]);
		press(RIGHT_SOFT, RIGHT_SOFT);

		// skills: 依麗娜's 神光 outside battle costs her 5 MP
		press(DOWN, OK);
		assertEquals(6, num("menuState"));
		press(RIGHT);
		assertEquals(10, num("selectedItem"));
		press(OK);
		assertEquals(7, num("menuState"));
		press(DOWN, OK);
		assertEquals(6, num("menuState"));
		// One cast takes her MP from 60 to 55.
		assertEquals(55, stats()[14]);
	}

	/** The list cursor stays on lists that get shorter: the last item sold, another item tab. */
	@Test
	public void cursorStaysOnShorterLists() throws Exception {
		toMainMenu();
		newGame();
		skipOpening();
		step(UP);
		press(LEFT, OK, OK, DOWN, OK); // 木劍 and 鐵劍
		press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, OK); // 小興奮丸
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, OK); // sells it, the last in the list
		assertEquals(0, items()[24]);
		press(RIGHT);
		// With the last entry sold, the cursor moves up to the new last entry, 止血草.
		assertEquals(20, num("infoItem")); // 止血草, now the last
		press(OK, RIGHT_SOFT);
		// items: from 鐵劍, second of the weapons, to the medicine, where 止血草 is alone
		press(RIGHT_SOFT, DOWN, DOWN, OK, DOWN, RIGHT, RIGHT, RIGHT, OK);
		assertEquals(5, num("menuState"));
		// The cursor, left on 鐵劍 at position 1, lands on 止血草 when the tab changes to the medicine,
		// where 止血草 is the only item.
		assertEquals(20, num("selectedItem"));
		press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT); // back to the map
	}

	/**
	 * Calls GameCanvas's private effectiveStat with the given stat index and returns the result as
	 * an int.
	 */
	static int invokeEffectiveStat(int index) throws Exception {
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("effectiveStat", int.class);
		m.setAccessible(true);
		return ((Number) m.invoke(canvas, index)).intValue();
	}
}
