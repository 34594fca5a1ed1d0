import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test run the way MicroEmulator's headless host does
 * (default device, RMS in memory, the MIDlet taken from the class path), and waits on its state.
 */
public class Host {

	public interface Condition {
		boolean holds();
	}

	public static void await(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Starts Dungeon headless and waits until the title screen has finished loading. */
	public static synchronized void start() throws Exception {
		if (Dungeon.canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "Dungeon" });
		}
		await("the title screen", new Condition() {
			public boolean holds() {
				return Dungeon.canvas != null && GameCanvas.controller != null
						&& (GameCanvas.frameCounter != 11 || GameCanvas.selectedIndex == 90);
			}
		});
	}

	/** Presses and releases a key on the game's canvas, held until the game has seen it. */
	public static void press(final int key, Condition seen) throws Exception {
		Dungeon.canvas.keyPressed(key);
		await("key " + key + " to act", seen);
		Dungeon.canvas.keyReleased(key);
	}
}
