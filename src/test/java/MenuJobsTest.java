/*
 * Walks one game from the title's main menu through each menu page to the town, then the pause
 * menu and finally Exit, reading the MenuScreen held in GameCanvas.controller after each key. Each
 * test begins where the previous one ended and asserts that screen before acting. b, c and d
 * return to the main menu; e to i go through new-game setup into town; j and k use the pause menu
 * and quit to the title; z destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu jobs a player meets from the title to the town and back: main menu, sound, help,
 * about, difficulty, intro, class, name, starting stats, pause menu, quit to title and exit. The
 * tests share one game and run in name order; the exit test ends the game and comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	static MenuScreen menu() {
		return GameCanvas.controller;
	}

	/** Moves the menu cursor to an entry the short way round, one key press per row. */
	static void pick(int entry) throws Exception {
		// Picks the key from the signed distance. With six items and the cursor on 0, entry 5
		// gives 5 > 3, so -1, which wraps up from the top; entry 2 gives -6, stepping down. After
		// at most ten taps the assert reports where the cursor stopped.
		int key = entry - menu().selected > menu().itemCount / 2 ? -1 : -6;
		for (int i = 0; i < 10 && menu().selected != entry; i++)
			Host.tap(key);
		assertEquals(entry, menu().selected);
	}

	/** Opens main menu entry from the main menu. */
	static void openMain(int entry) throws Exception {
		// Only valid on the main menu (state 2, menu 0); the tap fires the picked entry.
		assertEquals(2, GameCanvas.screenId);
		assertEquals(0, menu().menuId);
		pick(entry);
		Host.tap(-20);
	}

	/** The byte the game stored in RMS "BQsett". */
	static int storedSound() throws Exception {
		// Opening with false throws when the game has not yet created the store. The flag is the
		// first byte of record 1.
		RecordStore store = RecordStore.openRecordStore("BQsett", false);
		try {
			return store.getRecord(1)[0];
		} finally {
			// Closes the store even when getRecord throws.
			store.closeRecordStore();
		}
	}

	@Test
	public void a_mainMenuMovesAndWraps() throws Exception {
		Host.start();
		// press holds fire until state 2 is reached, rather than for a fixed number of ticks.
		Host.press(-20, new Host.Condition() {
			public boolean holds() {
				return GameCanvas.screenId == 2;
			}
		});
		assertEquals(0, menu().menuId);
		assertEquals(6, menu().itemCount);
		assertEquals(0, menu().selected);
		Host.tap(-1);
		assertEquals("up from the top wraps to Exit", 5, menu().selected);
		Host.tap(-6);
		assertEquals("down from Exit wraps to the top", 0, menu().selected);
		// Key 56 also moves the cursor down, from 0 to 1.
		Host.tap(56);
		assertEquals(1, menu().selected);
		Host.tap(-1);
		assertEquals(0, menu().selected);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void b_soundTogglesAndIsSavedAndReadBack() throws Exception {
		assertTrue(GameCanvas.settingFlags[0]);
		openMain(2);
		assertEquals("sound on page", 1, menu().menuId);
		// Fire turns sound off: page 45, music stopped (track -1), and 0 stored. Setting the flag
		// back to true and then loading shows the stored byte is read back, not just kept in
		// memory.
		Host.tap(-20);
		assertEquals("sound off page", 45, menu().menuId);
		assertFalse(GameCanvas.settingFlags[0]);
		assertEquals(-1, MidiPlayer.currentTrack);
		assertEquals(0, storedSound());
		GameCanvas.settingFlags[0] = true;
		Dungeon.canvas.loadSettings();
		assertFalse("loadSettings reads the stored off", GameCanvas.settingFlags[0]);

		// Fire again turns sound on and stores 1; two ticks later the title track 0 plays again.
		Host.tap(-20);
		assertEquals(1, menu().menuId);
		assertTrue(GameCanvas.settingFlags[0]);
		Host.ticks(2);
		assertEquals("title music again", 0, MidiPlayer.currentTrack);
		assertEquals(1, storedSound());
		GameCanvas.settingFlags[0] = false;
		Dungeon.canvas.loadSettings();
		assertTrue("loadSettings reads the stored on", GameCanvas.settingFlags[0]);

		// -22 backs out to the main menu.
		Host.tap(-22);
		assertEquals(0, menu().menuId);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void c_helpTopicOpensItsTextAndBackReturns() throws Exception {
		openMain(3);
		assertEquals("help index", 2, menu().menuId);
		assertEquals(4, menu().itemCount);
		// One step down selects the second topic, and its label is read from labels[2]. The text
		// page opened by fire must carry that label as its title in labels[0].
		Host.tap(-6);
		String topic = menu().labels[2];
		assertNotNull(topic);
		Host.tap(-20);
		assertEquals("second topic's text", 73, menu().menuId);
		assertEquals("text page", 2, menu().layout);
		assertEquals("titled with the topic", topic, menu().labels[0]);
		assertTrue(menu().itemCount > 0);
		assertNotNull(menu().labels[1]);
		// Each -22 goes back one level: from the text to the topics, then to the main menu.
		Host.tap(-22);
		assertEquals("back to the topics", 2, menu().menuId);
		Host.tap(-22);
		assertEquals("back to the main menu", 0, menu().menuId);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void d_aboutShowsItsPageAndBackReturns() throws Exception {
		openMain(4);
		assertEquals("about page", 3, menu().menuId);
		assertTrue(menu().itemCount > 0);
		assertNotNull(menu().labels[1]);
		Host.tap(-22);
		assertEquals(0, menu().menuId);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void e_newGameAsksTheDifficultyAndSetsIt() throws Exception {
		openMain(0);
		assertEquals("difficulty page", 42, menu().menuId);
		assertEquals(3, menu().itemCount);
		assertEquals("Normal is preselected", 1, menu().selected);
		// Normal is row 1 of three; one step down and fire sets difficulty 2, and state 12
		// follows.
		Host.tap(-6);
		Host.tap(-20);
		Host.until(12);
		assertEquals(2, GameLogic.difficulty);
	}

	@Test
	public void f_introStoryPagesAndFireGoesOn() throws Exception {
		Host.until(12);
		assertEquals("intro text", 5, menu().menuId);
		assertNotNull(menu().labels[1]);
		// lineIndex holds the story's line count. It must fit in two pages of four lines, so the
		// page offset boxY only takes the values 0 and 4.
		int lines = menu().lineIndex;
		assertTrue("the story is longer than a page: " + lines, lines > 4 && lines <= 8);
		Host.tap(-6);
		assertEquals("down pages by four lines", 4, Dungeon.canvas.boxY);
		Host.tap(-6);
		assertEquals("not past the last page", 4, Dungeon.canvas.boxY);
		Host.tap(-1);
		assertEquals(0, Dungeon.canvas.boxY);
		Host.tap(-20);
		Host.until(5);
	}

	@Test
	public void g_classChoiceTakesEitherClass() throws Exception {
		Host.until(5);
		// -2 and -5 switch between the classes. After fire, only the staff art is loaded and the
		// sword image stays null.
		Host.tap(-2);
		assertTrue("left is the sword class", GameLogic.fighterClass);
		Host.tap(-5);
		assertFalse("right is the staff class", GameLogic.fighterClass);
		Host.tap(-20);
		Host.until(6);
		assertFalse(GameLogic.fighterClass);
		assertNotNull("staff class art", GameCanvas.gameState.staffImage);
		assertEquals(null, GameCanvas.gameState.swordImage);
	}

	@Test
	public void h_nameEntryTypesDeletesAndNeedsALetter() throws Exception {
		Host.until(6);
		assertEquals("", GameCanvas.heroName);
		Host.tap(-1);
		Host.tap(-2);
		// Cell 27 of a seven-wide grid is row 3, column 6. Fire there is the OK that refuses an
		// empty name.
		assertEquals(27, Dungeon.canvas.cursorRow * 7 + Dungeon.canvas.cursorCol);
		Host.tap(-20);
		Host.ticks(2);
		assertEquals("OK with no name stays", 6, GameCanvas.screenId);
		// The two fires after these moves type the two letters that make "FG".
		Host.tap(-6);
		Host.tap(-2);
		Host.tap(-20);
		Host.tap(-5);
		Host.tap(-20);
		assertEquals("FG", GameCanvas.heroName);
		// Up and left reaches the cell that deletes the last letter; right and fire from there is
		// OK, which keeps "F" and goes to state 4.
		Host.tap(-1);
		Host.tap(-2);
		Host.tap(-20);
		assertEquals("<- deletes", "F", GameCanvas.heroName);
		Host.tap(-5);
		Host.tap(-20);
		Host.until(4);
		assertEquals("F", GameCanvas.heroName);
	}

	@Test
	public void i_startingStatsRerollAndHashEntersTown() throws Exception {
		Host.until(4);
		// firstRun stays true until this first entry into town.
		assertTrue(GameCanvas.firstRun);
		String first = stats();
		boolean changed = false;
		// Rolls can repeat, so fire is tried up to ten times for a change.
		for (int i = 0; i < 10 && !changed; i++) {
			Host.tap(-20);
			changed = !stats().equals(first);
		}
		assertTrue("fire rerolls the stats", changed);
		int sum = 0;
		for (int i = 0; i < 4; i++) {
			assertTrue(GameLogic.statValues[i] >= 6 && GameLogic.statValues[i] <= 10);
			sum += GameLogic.statValues[i];
		}
		// Five stats at a base of 6 each plus 10 points make 40, with HP stored doubled. For
		// example, 8, 6, 7, 9 and HP 20 give 30 + 10 = 40.
		assertEquals("6 each plus 10 points, HP doubled", 40, sum + GameLogic.statValues[4] / 2);
		assertEquals(GameLogic.statValues[4], GameLogic.playerHp);
		Host.tap(35);
		Host.until(0);
		assertTrue("in town", GameLogic.inTown);
		assertFalse(GameCanvas.firstRun);
	}

	/**
	 * Joins all five stats into one string, so any reroll change shows as a string inequality.
	 */
	static String stats() {
		String s = "";
		for (int i = 0; i < 5; i++)
			s += GameLogic.statValues[i] + ",";
		return s;
	}

	@Test
	public void j_zeroOpensThePauseMenuAndContinueResumes() throws Exception {
		Host.until(0);
		// Key 48 opens the pause menu (state 3, menu 4, six items). Fire on the first row resumes,
		// and so does 48 pressed again.
		Host.tap(48);
		Host.until(3);
		assertEquals("pause menu", 4, menu().menuId);
		assertEquals(6, menu().itemCount);
		Host.tap(-20);
		Host.until(0);
		Host.tap(48);
		Host.until(3);
		Host.tap(48);
		Host.until(0);
	}

	@Test
	public void k_quitAsksAndYesGoesToTheTitleMenu() throws Exception {
		Host.until(0);
		Host.tap(48);
		Host.until(3);
		// Up from the first row wraps to Quit, row 5.
		Host.tap(-1);
		assertEquals("Quit", 5, menu().selected);
		// The confirm page (state 29) starts on No, and fire there returns to the pause menu. The
		// second time, -2 selects Yes, and fire goes to the title's main menu.
		Host.tap(-20);
		Host.until(29);
		assertFalse("No preselected", GameCanvas.yesSelected);
		Host.tap(-20);
		Host.until(3);
		Host.tap(-20);
		Host.until(29);
		Host.tap(-2);
		assertTrue(GameCanvas.yesSelected);
		Host.tap(-20);
		Host.until(2);
		assertEquals("main menu", 0, menu().menuId);
	}

	/** Last: Exit ends the game loop and the MIDlet; MicroEmulator then shows its launcher. */
	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		Host.until(2);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Dungeon);
		// Exit is row 5. press waits until timerRunning is false, so the loop has already stopped,
		// and press then skips its extra tick.
		pick(5);
		Host.press(-20, new Host.Condition() {
			public boolean holds() {
				return !GameCanvas.timerRunning;
			}
		});
		Host.await("the MIDlet to be destroyed", new Host.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof Dungeon);
			}
		});
		// If the counter has not moved after 400 ms, the loop has stopped.
		int step = GameCanvas.tickCounter;
		Thread.sleep(400);
		assertEquals("no more ticks", step, GameCanvas.tickCounter);
	}
}
