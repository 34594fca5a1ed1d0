/*
 * Plays one saved game through five tests that must run in name order, each starting from the
 * screen and state the previous one left. In order: save into an empty slot, load it from the main
 * menu, use cheat codes to skip dungeon stages, kill the boss and check the score code, then
 * follow the credits. The helpers type, pauseEntry and decode handle keypad input and read the
 * code back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save, load, cheat codes, the end of the game and the credits, played through one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest {

	/** Types digits on the keypad as fast as the phone sends them. */
	static void type(String digits) throws Exception {
		// Each digit goes in as its character code, for example '3' as 51, and is pressed and
		// released in the same tick; one tick then runs after the whole sequence.
		for (int i = 0; i < digits.length(); i++) {
			Dungeon.canvas.keyPressed(digits.charAt(i));
			Dungeon.canvas.keyReleased(digits.charAt(i));
		}
		Host.ticks(1);
	}

	/** Opens the pause menu from the map (it keeps its last row) and picks an entry. */
	static void pauseEntry(int entry) throws Exception {
		// Key 48 is '0'. The menu reopens on its last row, so the loop steps with key -6 until the
		// wanted row is selected rather than counting steps.
		Host.tap(48);
		Host.until(3);
		assertEquals(4, GameCanvas.controller.menuId);
		while (GameCanvas.controller.selected != entry)
			Host.tap(-6);
		Host.tap(-20);
	}

	/** Reads one character of the score code back to its 6-bit value. */
	static int decode(String code, int i) {
		char c = code.charAt(i);
		// A-Z map to 0-25, a-z to 26-51, digits to 52-61, and '#' onward to 62 and up; for example
		// 'b' gives 27.
		int index = c >= 'a' ? c - 'a' + 26 : c >= 'A' ? c - 'A' : c >= '0' ? c - '0' + 52 : c - '#' + 62;
		// Characters 1 to 8 are XORed with the previous character's code mod 64, and the others
		// with 22. For example, 'b' after 'A' (65 mod 64 = 1) gives 27 ^ 1 = 26.
		return index ^ (i > 0 && i < 9 ? code.charAt(i - 1) % 64 : 22);
	}

	@Test
	public void a_saveOnAnEmptySlotWritesTheStoreAndReturnsToTheMap() throws Exception {
		Host.newGameInTown();
		GameLogic.level = 3;
		GameLogic.coins = 4321;
		pauseEntry(4);
		Host.until(14);
		assertEquals(-1, GameCanvas.slotLevels[0]);
		Host.tap(-2);
		Host.tap(-20);
		Host.until(0);
		assertTrue(Dungeon.canvas.gameSavedTimer > 0);
		RecordStore store = RecordStore.openRecordStore("save0", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The record is a fixed 16000 bytes. It starts with the class flag, the hero name in
		// modified UTF-8 and the level.
		assertEquals(16000, record.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		assertEquals(GameLogic.fighterClass, in.readBoolean());
		assertEquals("A", in.readUTF());
		assertEquals(3, in.readByte());
	}

	@Test
	public void b_loadFromTheMainMenuResumesTheSavedHero() throws Exception {
		pauseEntry(5);
		Host.until(29);
		Host.tap(-2);
		Host.tap(-20);
		Host.until(2);
		assertEquals(0, GameCanvas.controller.menuId);
		// These overwrite the level, coins and name before loading, so the asserts below pass only
		// if the load restores them.
		GameLogic.level = 1;
		GameLogic.coins = 0;
		GameCanvas.heroName = "";
		Host.tap(-6);
		Host.tap(-20);
		Host.until(15);
		assertEquals(3, GameCanvas.slotLevels[0]);
		assertEquals("A", GameCanvas.slotNames[0]);
		assertEquals(-1, GameCanvas.slotLevels[1]);
		Host.tap(-20);
		Host.until(0);
		assertEquals("A", GameCanvas.heroName);
		assertEquals(3, GameLogic.level);
		assertEquals(4321, GameLogic.coins);
		assertTrue(GameLogic.inTown);
	}

	@Test
	public void c_cheatCodesWorkAfterTheEnablingSequence() throws Exception {
		int coins = GameLogic.coins;
		type("3987266639");
		assertEquals(coins, GameLogic.coins);
		assertFalse(GameCanvas.cheatsEnabled);
		type("8377642334376");
		assertTrue(GameCanvas.cheatsEnabled);
		assertTrue(GameCanvas.cheatBannerTimer > 0);
		type("3987266639");
		assertEquals(coins + 100000, GameLogic.coins);
		// Into the dungeon the player's way (off the town edge, chapter 2, checkpoint level 7),
		// then the level code skips to the next level until the last.
		GameCanvas.questFlags[0][0] = true;
		GameCanvas.unlockedLevels[1][2] = true;
		GameCanvas.gameState.setPlayerPosition(160, -8);
		Host.press(-1, new Host.Condition() {
			public boolean holds() {
				return GameCanvas.screenId == 23;
			}
		});
		assertEquals(2, GameCanvas.chapter);
		Host.tap(-20);
		Host.until(24);
		Host.tap(-20);
		Host.until(0);
		assertEquals(7, GameCanvas.stage);
		// Each typing of the level code moves one stage on, from 7 to 8, 9 and 10.
		for (int stage = 8; stage <= 10; stage++) {
			type("3864366");
			Host.until(0);
			Host.ticks(1);
			assertEquals(stage, GameCanvas.stage);
		}
		assertFalse(GameLogic.inTown);
		assertTrue(GameCanvas.unlockedLevels[1][3]);
	}

	@Test
	public void d_killingTheFinalBossWinsWithTheScoreCode() throws Exception {
		GameLogic world = GameCanvas.gameState;
		int boss = -1;
		for (int i = 0; i < world.unitCount; i++)
			if (world.entityKinds[world.entityIds[i]] == 9)
				boss = world.entityIds[i];
		// The last entity of kind 9 is taken as the boss. It drops to 1 hit point and the hero
		// gets 1000, so one hit should end the fight.
		world.hitPoints[boss] = 1;
		GameLogic.playerHp = 1000;
		world.setPlayerPosition(world.posX[boss] - 24, world.posY[boss]);
		// Fire is tapped at most 40 times, so a missed hit fails the assert below instead of
		// looping forever.
		for (int k = 0; k < 40 && GameCanvas.screenId != 27; k++)
			Host.tap(-20);
		assertEquals(27, GameCanvas.screenId);
		Host.until(26);
		MenuScreen page = GameCanvas.controller;
		assertEquals(39, page.menuId);
		assertTrue(GameLogic.coins >= 104321);
		assertEquals(GameLogic.coins + GameCanvas.messages[91], page.labels[page.lineIndex - 3]);
		String code = page.labels[page.lineIndex - 1];
		assertEquals(10, code.length());
		int sum = 0;
		for (int i = 0; i < 9; i++)
			sum += decode(code, i);
		assertEquals(3, decode(code, 0));
		// Coins divided by 100 are kept as two 6-bit digits in characters 7 and 8. For example,
		// 104321 coins give 1043 = 16 * 64 + 19.
		assertEquals(GameLogic.coins / 100, decode(code, 7) * 64 + decode(code, 8));
		// The last character is a checksum: the sum of the first nine decoded values mod 64.
		assertEquals(sum % 64, decode(code, 9));
		assertFalse(GameCanvas.unlockedLevels[1][3]);
	}

	@Test
	public void e_creditsScrollAndReturnToTheMainMenu() throws Exception {
		Host.tap(-20);
		Host.until(34);
		assertEquals(71, GameCanvas.controller.menuId);
		int y = Dungeon.canvas.boxY;
		Host.ticks(2);
		// A larger boxY after two ticks shows that the credits are scrolling.
		assertTrue(Dungeon.canvas.boxY > y);
		Host.until(2);
		assertEquals(0, GameCanvas.controller.menuId);
	}
}
