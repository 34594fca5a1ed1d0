/*
 * Starts the headless game, then reads its resource banks, message table, menus and level data
 * through the game's own classes and checks the counts and limits the rest of the game relies on.
 * bank reads a fixed number of Sprite entries one after another from a single stream. The world
 * test sets the static chapter and stage fields and gives GameCanvas a fresh map view and music
 * player before building each of the twenty levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/** Reads the shipped data through the game's own readers. */
public class DataTest {

	/**
	 * Entries share one stream, so entry i starts where entry i - 1 stopped reading. The flag is
	 * true only for the last entry. Returns that last entry, or null when entries is 0.
	 */
	static Sprite bank(String name, int entries) throws Exception {
		InputStream in = DataTest.class.getResourceAsStream(name);
		Sprite s = null;
		for (int i = 0; i < entries; i++) {
			s = new Sprite(in, i == entries - 1);
			assertTrue(name + " entry " + i, s.frameCount >= 1);
			assertNotNull(name + " entry " + i, s.image);
		}
		return s;
	}

	@Test
	public void spriteBanksHoldTheEntriesTheLoadersRead() throws Exception {
		Host.start();
		bank("/gameobj.res", 15);
		bank("/gameobj2.res", 44);
		bank("/interface.res", 8);
		// Only the second of the two entries is kept, and its frames are the portraits measured
		// below.
		Sprite portraits = bank("/interface2.res", 2);
		int tallest = 0;
		for (int f = 0; f < portraits.frameCount; f++)
			tallest = Math.max(tallest, portraits.heights[f]);
		// The dialog panel draws them at y 147, above its first line of text.
		assertTrue("portrait height " + tallest, portraits.frameCount == 14 && tallest <= 20);
	}

	@Test
	public void stringsAndMenusAreThere() throws Exception {
		Host.start();
		assertNotNull(GameCanvas.messages[201]);
		MenuScreen menu = new MenuScreen(Dungeon.canvas);
		menu.setMenu(42);
		assertEquals(3, menu.itemCount);
		menu.setMenu(4);
		assertEquals(6, menu.itemCount);
	}

	@Test
	public void everyStageHasMonstersAndTheLastHoldsItsBoss() throws Exception {
		Host.start();
		GameLogic world = new GameLogic();
		GameCanvas.mapView = new MapView();
		GameCanvas.midiPlayer = new MidiPlayer();
		for (int chapter = 1; chapter <= 2; chapter++) {
			for (int stage = 1; stage <= 10; stage++) {
				GameCanvas.chapter = chapter;
				GameCanvas.stage = stage;
				GameCanvas.mapView.generateLevel(stage);
				world.loadLevel(stage, true);
				// Flattens chapter and stage into 0 to 19. For example, chapter 2 stage 3 gives 10
				// + 3 - 1 = 12.
				int index = (chapter - 1) * 10 + stage - 1;
				assertTrue("monsters on stage " + index, world.mapTypes[index] > 0);
				boolean boss = false;
				// A boss has kind 7 + chapter (kind 8 in chapter 1, kind 9 in chapter 2), and it
				// must appear on stage 10 and on no other stage.
				for (int i = 0; i < world.unitCount; i++)
					boss |= world.entityKinds[world.entityIds[i]] == 7 + chapter;
				assertEquals("boss on stage " + index, stage == 10, boss);
			}
		}
		// The experience table must rise strictly from entry to entry and end at
		// Integer.MAX_VALUE.
		for (int level = 1; level < world.experienceTable.length; level++)
			assertTrue(world.experienceTable[level] > world.experienceTable[level - 1]);
		assertEquals(Integer.MAX_VALUE, world.experienceTable[world.experienceTable.length - 1]);
	}
}
