/*
 * Plays chapter 0's battles through key presses and checks the results in the canvas's stats and
 * item arrays: item use, healing, magic and MP, rewards, and levelling. encounter walks until a
 * random battle starts, and win keeps choosing the first command until the battle phase reaches 4.
 * Both helpers are also used by SaveTest and ChapterTest.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Chapter 0: random encounters and battles. */
public class BattleTest extends GameHarness {

	/** Walks up and down until a random battle starts. */
	static void encounter() throws Exception {
		// Alternating down and up keeps the party on two tiles. The 60 steps bound the wait, after
		// which the assertion fails if no battle came.
		for (int i = 0; i < 60 && screen() != BATTLE; i++)
			press(i % 2 == 0 ? DOWN : UP);
		assertEquals(BATTLE, screen());
		int enemy = num("enemyId");
		assertTrue(enemy == 1 || enemy == 2);
	}

	/** Attacks until the battle is won. */
	static void win() throws Exception {
		while (num("battlePhase") != 4) {
			// LEFT brings the battle cursor back to command 0 before each OK, so every turn of the
			// loop attacks.
			while (num("battleMenuIndex") != 0)
				press(LEFT);
			press(OK);
		}
		assertEquals(0, num("battleOutcome"));
	}

	@Test
	public void encounterEscapeItemHealingAndVictory() throws Exception {
		toMainMenu();
		newGame();
		skipOpening();
		// a random battle; escape leaves it
		encounter();
		escape();

		encounter();
		int gold = num("gold");
		int enemy = num("enemyId");
		// 雷特 uses 止血草 on himself; right shows the item first
		press(DOWN, OK);
		assertEquals(2, num("battlePhase"));
		press(RIGHT);
		assertEquals(GAME, screen());
		assertEquals(20, num("infoItem"));
		press(OK);
		assertEquals(BATTLE, screen());
		press(OK, OK);
		assertEquals(0, items()[20]);
		assertEquals(1, num("activeChar"));
		// 依麗娜 casts 神光, picking herself as its target
		press(RIGHT, OK, OK);
		assertEquals(3, num("battlePhase"));
		press(RIGHT);
		assertEquals(1, num("battleSlot"));
		press(OK);
		assertEquals(55, stats()[14]);
		// 雷特's items are spent: right shows no item
		press(DOWN, OK, RIGHT);
		assertEquals(BATTLE, screen());
		press(RIGHT_SOFT, UP);
		// won by attacks: experience and gold as the code counts them
		win();
		// Expected experience per enemy id, with index 0 unused: enemy 1 gives 4 to each member
		// and enemy 2 gives 6.
		short[] exp = { 0, 4, 6 };
		assertEquals(exp[enemy], stats()[30]);
		assertEquals(exp[enemy], stats()[31]);
		// Gold grows by an integer quotient: 660 / 320 = 2 for enemy 1 and 984 / 320 = 3 for enemy
		// 2.
		assertEquals(gold + (enemy == 1 ? 660 : 984) / 320, num("gold"));
		press(OK);
		assertEquals(GAME, screen());
	}

	@Test
	public void magicRefusedForWantOfMp() throws Exception {
		toMainMenu();
		newGame();
		skipOpening();
		// 依麗娜 spends her MP on 神光 outside battle, until it is refused there too
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, OK, RIGHT);
		// One cast costs 5 MP (60 goes down to 55 in the other tests), so 12 casts spend all 60.
		// The next OK is then refused and menuState stays at 6.
		for (int i = 0; i < 12; i++)
			press(OK, OK);
		assertEquals(0, stats()[14]);
		press(OK);
		assertEquals(6, num("menuState"));
		press(RIGHT_SOFT, RIGHT_SOFT);

		encounter();
		press(DOWN, OK, OK, OK); // 雷特's turn: 止血草
		press(RIGHT, OK, OK);
		// In battle the refusal shows as magicInsufficient and returns to phase 1; one OK clears
		// it.
		assertTrue((Boolean) get("magicInsufficient"));
		assertEquals(1, num("battlePhase"));
		press(OK);
		assertFalse((Boolean) get("magicInsufficient"));
		press(RIGHT_SOFT);
		escape();
	}

	@Test
	public void levelUp() throws Exception {
		toMainMenu();
		newGame();
		skipOpening();
		// at 21 experience 雷特 levels up: stats grow and HP and MP refill
		while (stats()[0] == 1) {
			encounter();
			win();
			press(OK);
		}
		assertEquals(2, stats()[0]);
		assertEquals("雷特升級", ((String[]) get("resultLines"))[1]);
		assertTrue(stats()[1] > 50);
		// After the level up, stats 1 and 2 must be equal.
		assertEquals(stats()[1], stats()[2]);
		assertTrue(stats()[5] > 95);
	}
}
