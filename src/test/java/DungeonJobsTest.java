/*
 * Drives one shared game through dungeon play by pressing keys on the canvas and waiting on the
 * game's static state. The helpers place the hero or a target so that each job triggers within a
 * few ticks. Each test starts where the one before it ended: a starts a new game in town, b leaves
 * for stage 1, d takes the stairs to stage 3 and back to 2, e uses stage 2's traps, f and g go to
 * the boss on stage 10, and h kills the hero there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs of the dungeon: walking, the world map, combat, stairs, traps, the chapter-1 boss and
 * death. The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DungeonJobsTest {

	/** Holds a key down until the condition holds, then releases it. */
	static void hold(int key, String what, Host.Condition c) throws Exception {
		// The key goes down during the loop's sleep, through Host.keyDown. The finally releases it
		// even when the wait times out, so a stuck key cannot carry into later tests.
		Host.keyDown(key);
		try {
			Host.await(what, c);
		} finally {
			Dungeon.canvas.keyReleased(key);
		}
	}

	/** Whether a unit is still in the world (a freed slot may be taken by another kind). */
	static boolean alive(int unit, int kind) {
		GameLogic w = Host.world();
		// Returns at the first listed match, so a slot that was reused by a different kind reads
		// as gone.
		for (int i = 0; i < w.unitCount; i++)
			if (w.entityIds[i] == unit)
				return w.entityKinds[unit] == kind;
		return false;
	}

	/** Moves a unit so that its box is centred on the reach of the hero's weapon. */
	static void putInReach(int unit) {
		GameLogic w = Host.world();
		// The reach box is chosen by slotData[0][1] and the hero's facing. Bytes 0 and 2 bound it
		// in x, and bytes 1 and 3 bound it in y.
		byte[] reach = w.hitboxes[w.slotData[0][1]][w.entityFacing[0]];
		int kind = w.entityKinds[unit];
		int frame = w.getFrameIndex(unit);
		// Aligns the two box centres. With a reach of x 10..30 and a unit box of x 2..14, the unit
		// goes to heroX + 20 - 8 = heroX + 12. The >> 1 applies after the addition, so it halves
		// the sum.
		w.posX[unit] = w.posX[0] + (reach[0] + reach[2] >> 1)
				- (w.readCollisionByte(kind, frame, 0) + w.readCollisionByte(kind, frame, 2) >> 1);
		w.posY[unit] = w.posY[0] + (reach[1] + reach[3] >> 1)
				- (w.readCollisionByte(kind, frame, 1) + w.readCollisionByte(kind, frame, 3) >> 1);
	}

	/** Swings at a unit kept in reach until it is gone. */
	static void strike(int unit, int kind) throws Exception {
		// At most ten swings. The unit is placed again before each swing because it may have moved
		// since the last one.
		for (int n = 0; n < 10 && alive(unit, kind); n++) {
			putInReach(unit);
			Host.tap(-20);
			Host.ticks(12);
		}
	}

	/**
	 * Places the hero facing up, centred on the 16-pixel column at x, with its frame top at y
	 * (the up-stairs test) or, for feet, its frame bottom at y (the exit test).
	 */
	static void stand(int x, int y, boolean feet) {
		GameLogic w = Host.world();
		// Facing is set before getFrameIndex, so the offsets used below belong to that frame.
		w.entityFacing[0] = 2;
		int frame = w.getFrameIndex(0);
		Sprite hero = GameLogic.kindSprites[0];
		// The column centre is x + 8; the frame's left offset and half its width are taken off it.
		// For example, x 160, offset 2 and width 20 give 160 + 8 - 2 - 10 = 156.
		w.setPlayerPosition(x + 8 - hero.frameOffsetX[frame] - (hero.widths[frame] >> 1),
				y - hero.frameOffsetY[frame] - (feet ? hero.heights[frame] : 0));
	}

	/** Holds up until the game shows the given stage. */
	static void upTo(final int stage) throws Exception {
		hold(-1, "stage " + stage, new Host.Condition() {
			public boolean holds() {
				// Screen 0 is also required, so the wait ends only once the new stage is shown.
				return GameCanvas.stage == stage && GameCanvas.screenId == 0;
			}
		});
		Host.ticks(1);
	}

	/** Closes the page shown in state 25 (its first tick only paints it). */
	static void closePage() throws Exception {
		// Two ticks: the first only paints the page, and the tap on the second closes it.
		Host.ticks(2);
		Host.tap(-20);
		Host.until(0);
	}

	@Test
	public void a_holdingADirectionWalksTheHeroAndScrollsTheView() throws Exception {
		Host.newGameInTown();
		final GameLogic w = Host.world();
		// Ten ticks let the new town settle before the start x is read.
		Host.ticks(10);
		final int x = w.posX[0];
		int scroll = GameCanvas.mapView.scrollX;
		// Waits for more than 20 pixels of walking, then two ticks for the view's scroll to
		// follow.
		hold(-5, "the hero to walk right", new Host.Condition() {
			public boolean holds() {
				return w.posX[0] > x + 20;
			}
		});
		Host.ticks(2);
		assertTrue("the view follows", GameCanvas.mapView.scrollX > scroll);
		// Six ticks after the release must leave x unchanged.
		int stop = w.posX[0];
		Host.ticks(6);
		assertEquals("releasing the key stops the hero", stop, w.posX[0]);
		// At the map's left edge the view stops on its first column.
		w.setPlayerPosition(20, w.posY[0]);
		// Walks left past x -20, beyond the map edge; the view must then sit on tile column 0.
		hold(-2, "the hero to walk off the left edge", new Host.Condition() {
			public boolean holds() {
				return w.posX[0] < -20;
			}
		});
		Host.ticks(2);
		assertEquals(0, MapView.mapTileX);
	}

	@Test
	public void b_afterTheFirstTalkTheTownEdgeLeadsOverTheWorldMapIntoALevel() throws Exception {
		final GameLogic w = Host.world();
		// Before questFlags[0][0] is set, standing at the top edge at y -24 must keep the game on
		// screen 0.
		w.setPlayerPosition(160, -24);
		Host.ticks(3);
		assertEquals("no way out before the first talk", 0, GameCanvas.screenId);
		// Fire at 90,50 starts the first talk: page 43 in state 25, which sets the first quest
		// flag.
		w.setPlayerPosition(90, 50);
		Host.ticks(2);
		Host.tap(-20);
		assertEquals(25, GameCanvas.screenId);
		assertEquals(43, GameCanvas.controller.menuId);
		assertTrue(GameCanvas.questFlags[0][0]);
		closePage();
		// After the talk, holding up from y -14 reaches the world map (state 23), with track 2
		// playing and chapter 1 set.
		w.setPlayerPosition(160, -14);
		hold(-1, "the world map", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.screenId == 23;
			}
		});
		Host.ticks(1);
		assertEquals(2, MidiPlayer.currentTrack);
		assertEquals(1, GameCanvas.chapter);
		// Fire on the map gives state 24, and fire again enters stage 1 at its start x with a kind
		// 3 enemy present.
		Host.tap(-20);
		assertEquals(24, GameCanvas.screenId);
		Host.tap(-20);
		Host.until(0);
		assertFalse(GameLogic.inTown);
		assertEquals(1, GameCanvas.stage);
		assertEquals(MapView.startX, w.posX[0]);
		assertTrue(Host.find(3) != -1);
	}

	@Test
	public void c_fireStrikesAnEnemyInReachAndClassBShoots() throws Exception {
		GameLogic w = Host.world();
		w.entityFacing[0] = 1;
		int enemy = Host.find(3);
		strike(enemy, 3);
		assertFalse("the enemy dies", alive(enemy, 3));

		// With fighterClass false the same fire key shoots. The target is moved 40 pixels beyond
		// the reach so that only a shot (kind 31) can hurt it. The finally restores the class for
		// the later tests.
		GameLogic.fighterClass = false;
		try {
			final int target = Host.find(3);
			putInReach(target);
			w.posX[target] += 40;
			final int hp = w.hitPoints[target];
			Host.tap(-20);
			Host.await("a shot", new Host.Condition() {
				public boolean holds() {
					return Host.find(31) != -1;
				}
			});
			// A hit may kill the target outright, so either the unit being gone or lower hit
			// points counts.
			Host.await("the shot to hit", new Host.Condition() {
				public boolean holds() {
					return !alive(target, 3) || Host.world().hitPoints[target] < hp;
				}
			});
		} finally {
			GameLogic.fighterClass = true;
		}
	}

	@Test
	public void d_exitStairsLeadDownAndUpStairsBack() throws Exception {
		GameLogic w = Host.world();
		// Feet 18 below the exit's y, then holding up: stage 1 to 2, and again from 2 to 3.
		stand(MapView.exitX, MapView.exitY + 18, true);
		upTo(2);
		stand(MapView.exitX, MapView.exitY + 18, true);
		upTo(3);
		// Arriving through the exit puts the hero 3 + 45 below the up-stairs' y and sets
		// enterAtStart.
		assertEquals("placed below the up-stairs", MapView.startY + 3 + 45, w.posY[0]);
		assertTrue(w.enterAtStart);
		// Frame top 6 below startY, then up: back to stage 2, placed at the exit's y + 12, with
		// enterAtStart cleared.
		stand(MapView.startX, MapView.startY + 6, false);
		upTo(2);
		assertFalse(GameLogic.inTown);
		assertFalse(w.enterAtStart);
		assertEquals("placed at the exit", MapView.exitY + 2 + 10, w.posY[0]);
	}

	@Test
	public void e_aSpikeTrapDrainsHp() throws Exception {
		GameLogic w = Host.world();
		int trap = Host.find(43);
		assertTrue("level 2 has spike traps", trap != -1);
		// Removes every unit of kinds 1 to 13, repeating until find returns -1 for each kind, so
		// only the trap can lower hp.
		for (int kind = 1; kind <= 13; kind++)
			while (Host.find(kind) != -1)
				w.removeByType(kind);
		GameLogic.playerHp = GameLogic.statValues[4];
		final int hp = GameLogic.playerHp;
		int frame = w.getFrameIndex(0);
		// Centres the hero's box on the trap's cell (posX + 8) and puts the bottom of the box at
		// the trap's y + 3.
		w.setPlayerPosition(w.posX[trap] + 8 - (w.readCollisionByte(0, frame, 0) + w.readCollisionByte(0, frame, 2) >> 1),
				w.posY[trap] + 8 - 5 - w.readCollisionByte(0, frame, 3));
		Host.await("the trap to bite", new Host.Condition() {
			public boolean holds() {
				return GameLogic.playerHp < hp;
			}
		});
		// The loss must be a multiple of 3, however many bites landed before the check.
		assertEquals(0, (hp - GameLogic.playerHp) % 3);
	}

	@Test
	public void f_nearTheBossItsPageAndMusicStart() throws Exception {
		GameLogic w = Host.world();
		// From stage 9 with enterAtStart, advanceStage and state 7 lead to stage 10, whose
		// checkpoint page 41 comes first.
		GameCanvas.stage = 9;
		w.enterAtStart = true;
		w.advanceStage();
		GameCanvas.screenId = 7;
		Host.until(25);
		assertEquals("checkpoint page", 41, GameCanvas.controller.menuId);
		closePage();
		assertEquals(10, GameCanvas.stage);
		int boss = Host.find(8);
		// Standing 40 pixels left of the boss (kind 8) opens page 37, and two ticks later track 3
		// plays.
		w.setPlayerPosition(w.posX[boss] - 40, w.posY[boss]);
		Host.until(25);
		assertEquals(37, GameCanvas.controller.menuId);
		Host.ticks(2);
		assertEquals(3, MidiPlayer.currentTrack);
	}

	@Test
	public void g_killingBoss8UnlocksChapter2() throws Exception {
		GameLogic w = Host.world();
		// Closes the boss page that the previous test left open.
		closePage();
		assertFalse(GameCanvas.unlockedLevels[1][0]);
		int boss = Host.find(8);
		// The boss has 1 hp left, and godMode stays on only while strike runs.
		w.hitPoints[boss] = 1;
		GameCanvas.godMode = true;
		try {
			w.entityFacing[0] = 1;
			strike(boss, 8);
		} finally {
			GameCanvas.godMode = false;
		}
		assertFalse("the boss dies", alive(boss, 8));
		// The kill must open chapter 2's first level and add an exit portal of kind 45.
		assertTrue("chapter 2 level 1 is open", GameCanvas.unlockedLevels[1][0]);
		assertTrue("an exit portal opens", Host.find(45) != -1);
	}

	@Test
	public void h_deathReturnsToTownWithFullHp() throws Exception {
		// Zero hp must pass through state 8 to the town at full hp, and empty the snapshot slot at
		// index (stage - 1) % 3. For example, stage 10 gives (10 - 1) % 3 = 0.
		GameLogic.playerHp = 0;
		Host.until(8);
		Host.await("the town", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.screenId == 0 && GameLogic.inTown;
			}
		});
		assertEquals(GameLogic.statValues[4], GameLogic.playerHp);
		assertEquals("the level snapshot is dropped", 0, Host.world().savedUnitCounts[(GameCanvas.stage - 1) % 3]);
	}
}
