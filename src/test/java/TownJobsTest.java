/*
 * Walks one new game through the town in tests that run in name order, each continuing from the
 * screen the last one left; for example, f starts on the smith's screen 16, where e ends. press
 * waits out the key debounce and then holds a key until a condition holds, and pressTo waits for a
 * screen. whilePaused changes the world only while the pause menu is open, and talkTo places the
 * hero at an NPC and fires. owned, filledSlots and holds inspect the 22 inventory slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town: its NPCs, their dialogs, the fountain and the stash, shops, trainer and alchemist. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownJobsTest {

	/** Like a tap once the last press is debounced, but held until the game has seen it. */
	static void press(int key, Host.Condition seen) throws Exception {
		// Waits for inputDelay to reach 0 first, so this press does not fall inside the debounce
		// of the previous one.
		Host.await("the key debounce", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.inputDelay == 0;
			}
		});
		Host.press(key, seen);
	}

	/** Presses a key until the game shows screen state. */
	static void pressTo(int key, final int state) throws Exception {
		press(key, new Host.Condition() {
			public boolean holds() {
				return GameCanvas.screenId == state;
			}
		});
	}

	/** Opens the pause menu ('0'), sets the world up while it stands still, and resumes ('0'). */
	static void whilePaused(Runnable setUp) throws Exception {
		pressTo(48, 3);
		setUp.run();
		pressTo(48, 0);
	}

	/** Puts the hero where a player would walk to talk to the NPC of this kind, and fires. */
	static void talkTo(final int kind, int state) throws Exception {
		final int npc = Host.find(kind);
		assertTrue("NPC " + kind + " in town", npc > 0);
		whilePaused(new Runnable() {
			public void run() {
				// Kind 49 is approached 20 units up and left of its position; every other kind
				// from its exact position.
				if (kind == 49)
					Host.world().setPlayerPosition(Host.world().posX[npc] - 20, Host.world().posY[npc] - 20);
				else
					Host.world().setPlayerPosition(Host.world().posX[npc], Host.world().posY[npc]);
			}
		});
		Host.await("the hero to touch NPC " + kind, new Host.Condition() {
			public boolean holds() {
				// Contact shows as selectedSlot equal to kind - 15 (kind 16 gives 1), or 99 for
				// kind 49.
				return Host.world().selectedSlot == (kind == 49 ? 99 : kind - 15);
			}
		});
		pressTo(-20, state);
	}

	/** Talks to the NPC and checks the dialog page it shows, then closes it with fire. */
	static void readPage(int kind, int page) throws Exception {
		talkTo(kind, 25);
		assertEquals(page, GameCanvas.controller.menuId);
		pressTo(-20, 0);
	}

	static int owned(int type, int sub) {
		int n = 0;
		// A slot counts byte 9 plus one, so a 2 there counts three items. Slots whose byte 0 is -1
		// are empty.
		for (int i = 0; i < 22; i++)
			if (Host.world().slotData[i][0] == type && Host.world().slotData[i][1] == sub)
				n += Host.world().slotData[i][9] + 1;
		return n;
	}

	static int filledSlots() {
		int n = 0;
		for (int i = 0; i < 22; i++)
			if (Host.world().slotData[i][0] != -1)
				n++;
		return n;
	}

	static boolean holds(byte[] item) {
		for (int i = 0; i < 22; i++)
			if (Arrays.equals(item, Host.world().slotData[i]))
				return true;
		return false;
	}

	/** Fire on the selected entry, left for "yes", fire again, which leads to screen state. */
	static void confirm(int state) throws Exception {
		// Screen 18 is the yes/no question; key -2 is held until yes is selected.
		pressTo(-20, 18);
		press(-2, new Host.Condition() {
			public boolean holds() {
				return GameCanvas.yesSelected;
			}
		});
		pressTo(-20, state);
	}

	@Test
	public void a_newGameStartsInTownWithItsPeople() throws Exception {
		Host.newGameInTown();
		assertEquals(0, GameCanvas.screenId);
		assertTrue(GameLogic.inTown);
		int[] kinds = { 15, 16, 17, 18, 19, 20, 21, 24, 49, 28 };
		for (int i = 0; i < kinds.length; i++)
			assertTrue("kind " + kinds[i], Host.find(kinds[i]) > 0);
		assertEquals("no alchemist before he is met", -1, Host.find(22));
	}

	@Test
	public void b_firstTalkGivesTheStartingWeaponAndFireCloses() throws Exception {
		assertEquals(-1, Host.world().slotData[0][0]);
		talkTo(15, 25);
		assertEquals(43, GameCanvas.controller.menuId);
		assertEquals(0, Host.world().slotData[0][0]);
		assertTrue(GameCanvas.questFlags[0][0]);
		pressTo(-20, 0);
		// A second talk shows dialog page 6 instead of the gift page 43.
		readPage(15, 6);
	}

	@Test
	public void c_theFountainHealsUpToMaxHp() throws Exception {
		final int fountain = Host.find(28);
		whilePaused(new Runnable() {
			public void run() {
				// Sets HP 2 below the maximum in statValues[4] and places the hero 10 units above
				// the fountain.
				GameLogic.playerHp = GameLogic.statValues[4] - 2;
				Host.world().setPlayerPosition(Host.world().posX[fountain], Host.world().posY[fountain] - 10);
			}
		});
		Host.await("healing to max HP", new Host.Condition() {
			public boolean holds() {
				return GameLogic.playerHp == GameLogic.statValues[4];
			}
		});
		assertTrue(Host.world().inHealingZone);
		// Ten more ticks keep HP at the maximum, so healing stops there.
		Host.ticks(10);
		assertEquals(GameLogic.statValues[4], GameLogic.playerHp);
	}

	@Test
	public void d_theStashTakesAnItem() throws Exception {
		talkTo(24, 10);
		final int mine = filledSlots();
		press(-5, new Host.Condition() {
			public boolean holds() {
				return !GameCanvas.leftListActive;
			}
		});
		// Taken as a copy because the slot row is emptied once the item moves to the stash.
		byte[] item = (byte[]) Host.world().slotData[GameCanvas.rightListScroll + GameCanvas.rightListCursor].clone();
		assertTrue(item[0] != -1);
		int coins = GameLogic.coins;
		press(-20, new Host.Condition() {
			public boolean holds() {
				return filledSlots() == mine - 1;
			}
		});
		assertEquals(item[0], GameCanvas.listItems[0][0]);
		assertEquals(item[1], GameCanvas.listItems[0][1]);
		assertEquals(coins, GameLogic.coins);
		pressTo(42, 0);
	}

	@Test
	public void e_theSmithSellsForMoneyAfterHisIntroduction() throws Exception {
		readPage(16, 53);
		// With no coins, the purchase ends on screen 22 and adds nothing; fire then returns to the
		// shop.
		GameLogic.coins = 0;
		talkTo(16, 16);
		byte[] item = (byte[]) GameCanvas.listItems[0].clone();
		int price = GameCanvas.itemPrice;
		assertTrue(price > 0);
		confirm(22);
		assertFalse(holds(item));
		pressTo(-20, 16);
		GameLogic.coins = price + 7;
		confirm(16);
		assertEquals(7, GameLogic.coins);
		assertTrue(holds(item));
	}

	@Test
	public void f_theSmithRechargesWeaponOrArmourOnHash() throws Exception {
		assertEquals(16, GameCanvas.screenId);
		GameLogic.coins = 100000;
		press(-5, new Host.Condition() {
			public boolean holds() {
				return !GameCanvas.leftListActive;
			}
		});
		// own is the live selected slot, not a copy, so its byte 9 can be watched going from 100
		// to 105.
		final byte[] own = GameCanvas.selectedItem;
		assertTrue("weapon or armour selected", own[0] == 0 || own[0] == 1);
		own[9] = 100;
		// Key 35 ('#') opens screen 33. Key -1 is held there until refillAmount is 5, and fire
		// then adds it: 100 + 5 = 105.
		pressTo(35, 33);
		press(-1, new Host.Condition() {
			public boolean holds() {
				return Dungeon.canvas.refillAmount == 5;
			}
		});
		press(-20, new Host.Condition() {
			public boolean holds() {
				return own[9] == 105;
			}
		});
		assertEquals(0, Dungeon.canvas.refillAmount);
		assertTrue(GameLogic.coins < 100000);
		pressTo(35, 16);
		pressTo(42, 0);
	}

	@Test
	public void g_theGrocerSellsPotionsThatStayInStock() throws Exception {
		GameLogic.coins = 100000;
		talkTo(17, 17);
		assertEquals(4, GameCanvas.listItems[0][0]);
		int potions = owned(4, 0);
		int price = GameCanvas.itemPrice;
		confirm(17);
		assertEquals(potions + 1, owned(4, 0));
		assertEquals(100000 - price, GameLogic.coins);
		assertEquals(4, GameCanvas.listItems[0][0]);
		pressTo(42, 0);
	}

	@Test
	public void h_theTrainerSellsOneStatPointForItsPriceAfterHisIntroduction() throws Exception {
		readPage(49, 40);
		int training = GameLogic.trainingLevel;
		int price = GameCanvas.trainingPrice();
		// With one coin short, key -21 reaches screen 31 and nothing is bought. With the price
		// plus 3, the same key buys one level and returns to the map with 3 coins left.
		GameLogic.coins = price - 1;
		talkTo(49, 30);
		pressTo(-21, 31);
		assertEquals(training, GameLogic.trainingLevel);
		pressTo(-21, 0);
		GameLogic.coins = price + 3;
		// The hero still stands at the trainer, so fire reopens screen 30 without calling talkTo.
		pressTo(-20, 30);
		pressTo(-21, 0);
		assertEquals(training + 1, GameLogic.trainingLevel);
		assertEquals(3, GameLogic.coins);
	}

	@Test
	public void i_theAlchemistMetOnceMixesTwoIngredientsIntoAPotion() throws Exception {
		// As if met in the dungeon: he says page 30 and leaves, and from then on lives in town.
		whilePaused(new Runnable() {
			public void run() {
				// Adds an alchemist at (100, 200); after page 30 he is gone from the map.
				Host.world().addEntity((byte) 22, (short) 100, (short) 200);
			}
		});
		readPage(22, 30);
		assertEquals(-1, Host.find(22));
		whilePaused(new Runnable() {
			public void run() {
				// Rebuilding the town brings him back, now showing page 31 and then the mixing
				// screen 32.
				Host.world().startNewGame(false);
			}
		});
		readPage(22, 31);
		talkTo(22, 32);
		final int sub = Dungeon.canvas.alchemyRow * 2;
		// Fills two consecutive slots, starting at the first free one at index 7 or above, with
		// ingredients of type 7 and sub-types sub and sub + 1.
		int free = 7;
		while (Host.world().slotData[free][0] != -1)
			free++;
		for (int k = 0; k < 2; k++) {
			Arrays.fill(Host.world().slotData[free + k], (byte) 0);
			Host.world().slotData[free + k][0] = 7;
			Host.world().slotData[free + k][1] = (byte) (sub + k);
		}
		// The potion is type 6 with sub-type (sub + 8) >> 1; for example, alchemyRow 1 gives sub 2
		// and sub-type 5.
		final int potions = owned(6, (sub + 8) >> 1);
		press(-20, new Host.Condition() {
			public boolean holds() {
				return owned(6, (sub + 8) >> 1) == potions + 1;
			}
		});
		// Both ingredients are used up.
		assertEquals(-1, Dungeon.canvas.indexOfEntry(7, sub));
		assertEquals(-1, Dungeon.canvas.indexOfEntry(7, sub + 1));
		pressTo(42, 0);
	}
}
