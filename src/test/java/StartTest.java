/*
 * Starts the game on screen 11, and checks that fire leads to screen 2 with main menu 0, six
 * entries and music track 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void aKeyOnTheTitleOpensTheMainMenu() throws Exception {
		Host.start();
		assertEquals(11, GameCanvas.screenId);
		Host.press(-20, new Host.Condition() {
			public boolean holds() {
				return GameCanvas.screenId == 2;
			}
		});
		assertEquals(0, GameCanvas.controller.menuId);
		assertEquals(6, GameCanvas.controller.itemCount);
		assertEquals(0, GameLogic.musicTrack);
	}
}
