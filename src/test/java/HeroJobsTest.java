import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's own jobs: inventory, belt items, stat points, loot, containers and level-up. One
 * game runs through the tests in name order: town first, then stage 1 of chapter 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroJobsTest {

	/** Waits into the sleep after a painted frame, so the world can be set up between ticks. */
	static void calm() throws Exception {
		final int step = GameCanvas.tickCounter;
		Host.await("a painted frame", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.tickCounter != step && GameCanvas.tickCounter % 2 == 0;
			}
		});
		Thread.sleep(20);
	}

	static boolean listed(int entity) {
		GameLogic w = Host.world();
		for (int i = 0; i < w.unitCount; i++)
			if (w.entityIds[i] == entity)
				return true;
		return false;
	}

	static int count(int kind) {
		int n = 0;
		GameLogic w = Host.world();
		for (int i = 0; i < w.unitCount; i++)
			if (w.entityKinds[w.entityIds[i]] == kind)
				n++;
		return n;
	}

	/** Puts the hero where the game's touch test for floor items meets the item's corner. */
	static void standOn(int item) throws Exception {
		GameLogic w = Host.world();
		calm();
		int frame = w.getFrameIndex(0);
		w.setPlayerPosition(w.posX[item] + 5 - GameLogic.kindSprites[0].frameOffsetX[frame] - (GameLogic.kindSprites[0].widths[frame] >> 1),
				w.posY[item] - 5 - GameLogic.kindSprites[0].frameOffsetY[frame]);
		Host.ticks(2);
	}

	/** Stands the hero on an object and presses fire. */
	static void fireAt(int x, int y) throws Exception {
		calm();
		Host.world().setPlayerPosition(x, y);
		Host.ticks(2);
		Host.tap(-20);
	}

	/** Stands the hero on a floor item and picks it up with fire. */
	static void pickUp(int item) throws Exception {
		standOn(item);
		Host.tap(-20);
		assertTrue("picked up", Host.world().entityKinds[item] != 29);
	}

	@Test
	public void a_inventoryEquipsUnequipsAndDrops() throws Exception {
		Host.newGameInTown();
		GameLogic w = Host.world();
		assertEquals(1, w.slotData[1][0]);
		assertEquals(5, w.slotData[7][0]);
		assertEquals(4, w.slotData[5][0]);
		Host.tap(42);
		Host.until(9);
		assertTrue(GameCanvas.inBackpack);
		// Fire on the portal scroll, first in the backpack: it goes to the free belt slot 6.
		Host.tap(-20);
		assertEquals(5, w.slotData[6][0]);
		assertEquals(-1, w.slotData[7][0]);
		// Up into the equipment grid, to the armour slot, and fire takes the armour off.
		Host.tap(-1);
		Host.tap(-1);
		Host.tap(-1);
		Host.tap(-5);
		assertEquals(1, GameCanvas.listCursor);
		Host.tap(-20);
		assertEquals(-1, w.slotData[1][0]);
		assertEquals(1, w.slotData[7][0]);
		// Back down into the backpack, and '0' drops the armour on the floor.
		Host.tap(-6);
		Host.tap(-6);
		Host.tap(-6);
		assertTrue(GameCanvas.inBackpack);
		int floor = count(29);
		Host.tap(48);
		assertEquals(-1, w.slotData[7][0]);
		assertEquals(floor + 1, count(29));
		assertEquals(1, w.enemyLives[Host.find(29)]);
		Host.tap(42);
		Host.until(0);
	}

	@Test
	public void b_statsScreenSpendsAndRefundsPoints() throws Exception {
		GameLogic.statPoints = 5;
		int strength = GameLogic.statValues[0];
		int cost = Dungeon.canvas.statRaiseCost(strength, 0);
		Host.tap(35);
		Host.until(4);
		Host.tap(-5);
		assertEquals(strength + 1, GameLogic.statValues[0]);
		assertEquals(5 - cost, GameLogic.statPoints);
		Host.tap(-2);
		assertEquals(strength, GameLogic.statValues[0]);
		assertEquals(5, GameLogic.statPoints);
		// Only points spent on this visit come back.
		Host.tap(-2);
		assertEquals(strength, GameLogic.statValues[0]);
		Host.tap(35);
		Host.until(0);
	}

	@Test
	public void c_fireOnFloorItemsPicksThemUp() throws Exception {
		GameLogic w = Host.world();
		// The armour dropped in the inventory goes back into its free slot.
		pickUp(Host.find(29));
		assertEquals(1, w.slotData[1][0]);
		// Money dropped by the game's loot roll adds to the coins.
		calm();
		int amount;
		do {
			w.generateItem((byte) 0);
			amount = (w.itemBytes[1] & 0xFF) + ((w.itemBytes[3] & 0xFF) << 8);
		} while (w.itemBytes[0] != 9 || amount == 0);
		w.dropItem(0, false);
		int coins = GameLogic.coins;
		pickUp(Host.find(29));
		assertEquals(coins + amount, GameLogic.coins);
		// A quest item has no equipment slot and goes to the backpack.
		calm();
		w.generateItem((byte) 5);
		w.dropItem(0, false);
		pickUp(Host.find(29));
		assertEquals(8, w.slotData[7][0]);
		assertEquals(2, w.slotData[7][1]);
	}

	@Test
	public void d_containersDropLoot() throws Exception {
		GameLogic w = Host.world();
		// Leave town at its top edge onto the world map and enter level 1.
		GameCanvas.questFlags[0][0] = true;
		calm();
		w.setPlayerPosition(160, -30);
		Host.until(23);
		Host.tap(-20);
		Host.until(24);
		Host.tap(-20);
		Host.until(0);
		assertTrue(!GameLogic.inTown);
		assertEquals(0, count(29));
		// Stage 1 holds a chest (kind 24) with content 4: a quest item, once per level.
		int chest = Host.find(24);
		fireAt(w.posX[chest], w.posY[chest]);
		assertEquals(1, w.enemyPhase[chest]);
		assertEquals(1, count(29));
		assertEquals(8, w.enemyLives[Host.find(29)]);
		assertTrue(GameCanvas.stageChestLooted[GameCanvas.stage]);
		// A kind 25 object opens and drops random loot. Its frame starts 8 px down: the hero
		// touches it from the left.
		int box = Host.find(25);
		w.bitmapSlots[25][w.bitmapSlots[25][0] + 1] = 8;
		try {
			fireAt(w.posX[box] - w.readCollisionByte(0, w.getFrameIndex(0), 2), w.posY[box]);
		} finally {
			w.bitmapSlots[25][w.bitmapSlots[25][0] + 1] = 0;
		}
		assertEquals(1, w.baseFrame[box]);
		assertEquals(2, count(29));
		// A kind 26 object is pushed aside and drops random loot.
		int barrel = Host.find(26);
		int x = w.posX[barrel];
		fireAt(x, w.posY[barrel]);
		assertEquals(1, w.enemyPhase[barrel]);
		assertEquals(16, Math.abs(w.posX[barrel] - x));
		assertEquals(3, count(29));
		// Loot landing on loot moves a cell aside, to one the wall probe passes: right of the
		// first, the probe meets a wall, so the second goes left.
		int col = 1, row = 1;
		while (blocked(col, row + 1) || blocked(col + 1, row + 1) || blocked(col + 2, row + 1) || !blocked(col + 3, row + 1))
			if (++col == 60) {
				col = 1;
				row++;
			}
		calm();
		int frame = w.getFrameIndex(0);
		w.setPlayerPosition(col * 16 + 8 - GameLogic.kindSprites[0].frameOffsetX[frame] - (GameLogic.kindSprites[0].widths[frame] >> 1),
				row * 16 + 8 - GameLogic.kindSprites[0].frameOffsetY[frame] - (GameLogic.kindSprites[0].heights[frame] >> 1));
		w.generateItem((byte) 0);
		w.dropItem(0, false);
		int first = w.entityIds[w.unitCount - 1];
		assertEquals(64 * row + col, w.entityCellIndex[first]);
		w.generateItem((byte) 0);
		w.dropItem(0, false);
		assertEquals(64 * row + col - 1, w.entityCellIndex[w.entityIds[w.unitCount - 1]]);
	}

	static boolean blocked(int col, int row) {
		int type = MapView.getTileType(col * 16, row * 16);
		return type == 1 || type == 2;
	}

	@Test
	public void e_killXpReachingTheThresholdLevelsUp() throws Exception {
		GameLogic w = Host.world();
		int level = GameLogic.level;
		int points = GameLogic.statPoints;
		int enemy = Host.find(3);
		calm();
		w.setPlayerPosition(w.posX[enemy], w.posY[enemy] + 40);
		GameLogic.playerHp = 3;
		GameLogic.experiencePoints = w.experienceTable[level - 1] - 1;
		w.hitPoints[enemy] = 0;
		for (int tick = 0; tick < 20 && GameLogic.level == level; tick++)
			Host.ticks(1);
		assertTrue(!listed(enemy));
		assertTrue(GameLogic.experiencePoints >= w.experienceTable[level - 1]);
		assertEquals(level + 1, GameLogic.level);
		assertEquals(GameLogic.statValues[4], GameLogic.playerHp);
		assertEquals(points + 5, GameLogic.statPoints);
		assertTrue(w.levelUpPending);
	}

	@Test
	public void f_beltItemsHealAndTakeTheHeroToTown() throws Exception {
		GameLogic w = Host.world();
		assertEquals(4, w.slotData[5][0]);
		int uses = w.slotData[5][9];
		int heal = 30 * (w.slotData[5][1] + 1) * GameLogic.statValues[4] / 100;
		calm();
		GameLogic.playerHp = 2;
		Host.tap(-21);
		assertEquals(Math.min(2 + heal, GameLogic.statValues[4]), GameLogic.playerHp);
		assertEquals(uses - 1, w.slotData[5][9]);
		// The portal scroll put on the belt in the inventory takes the hero to town.
		assertEquals(5, w.slotData[6][0]);
		Host.tap(-22);
		assertTrue(GameLogic.inTown);
		assertEquals(-1, w.slotData[6][0]);
		assertTrue(Host.find(45) != -1);
		assertEquals(0, GameCanvas.screenId);
	}

	@Test
	public void g_anItemsSpeedupOutlastsTheWeapon() throws Exception {
		GameLogic w = Host.world();
		// A weapon of delay 7 and an amulet with effect 6 lie first in the backpack.
		calm();
		w.slotData[7] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 7, 0, 100 };
		w.slotData[8] = new byte[] { 2, 0, 0, 0, 1, 0, 0, 0, 0, 0 };
		w.activeEffects[8] = new byte[] { 6 };
		w.activeValues[8] = new byte[] { 1 };
		Host.tap(42);
		Host.until(9);
		assertTrue(GameCanvas.inBackpack);
		Host.tap(-20);
		assertEquals(7, GameLogic.animDelay);
		Host.tap(-20);
		assertEquals(2, w.slotData[2][0]);
		assertEquals(6, GameLogic.animDelay);
		// Taking the weapon off keeps the amulet's step; taking the amulet off ends it.
		Host.tap(-1);
		Host.tap(-1);
		Host.tap(-1);
		Host.tap(-20);
		assertEquals(-1, w.slotData[0][0]);
		assertEquals(GameLogic.DEFAULT_ANIM_DELAY - 1, GameLogic.animDelay);
		Host.tap(-5);
		Host.tap(-5);
		Host.tap(-20);
		assertEquals(-1, w.slotData[2][0]);
		assertEquals(GameLogic.DEFAULT_ANIM_DELAY, GameLogic.animDelay);
	}
}
