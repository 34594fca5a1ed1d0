import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Map;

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
						&& (GameCanvas.screenId != 11 || GameCanvas.loadProgress == 90);
			}
		});
	}

	/**
	 * Presses and releases a key on the game's canvas, held until the game has seen it; then lets
	 * that tick end, if the loop still runs, since a handler may act after it sets the state the
	 * condition sees.
	 */
	public static void press(final int key, Condition seen) throws Exception {
		keyDown(key);
		await("key " + key + " to act", seen);
		Dungeon.canvas.keyReleased(key);
		if (GameCanvas.timerRunning)
			ticks(1);
	}

	/** The thread that runs the game loop, once found. */
	static Thread loop;

	/**
	 * Presses a key as the game loop starts to sleep between frames (on the title it spins, so
	 * after a second it is pressed anyway). keyPressed sets keyHeld before lastAction, and a
	 * tick run between the two acts on the last key's action.
	 */
	public static void keyDown(int key) throws Exception {
		long end = System.currentTimeMillis() + 1000;
		boolean ran = false;
		while (System.currentTimeMillis() < end) {
			if (loop == null)
				for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					StackTraceElement[] st = (StackTraceElement[]) e.getValue();
					for (int i = 0; i < st.length; i++)
						if (st[i].getClassName().equals("GameCanvas") && st[i].getMethodName().equals("run"))
							loop = (Thread) e.getKey();
				}
			if (loop != null && loop.getState() != Thread.State.TIMED_WAITING)
				ran = true;
			else if (ran)
				break;
			Thread.sleep(1);
		}
		Dungeon.canvas.keyPressed(key);
	}

	/** The game's world. */
	public static GameLogic world() {
		return GameCanvas.gameState;
	}

	/** The first live unit of a kind, or -1. */
	public static int find(int kind) {
		GameLogic w = world();
		for (int i = 0; i < w.unitCount; i++)
			if (w.entityKinds[w.entityIds[i]] == kind)
				return w.entityIds[i];
		return -1;
	}

	/** Waits for n ticks of the game loop. */
	public static void ticks(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final int step = GameCanvas.tickCounter;
			await("a tick", new Condition() {
				public boolean holds() {
					return GameCanvas.tickCounter != step;
				}
			});
		}
	}

	/** Taps a key the way a player does: once the last press has been debounced, for one tick. */
	public static void tap(int key) throws Exception {
		await("the key debounce", new Condition() {
			public boolean holds() {
				return GameCanvas.inputDelay == 0;
			}
		});
		keyDown(key);
		ticks(1);
		// The loop runs its ticks in pairs, then sleeps: release in that sleep.
		Thread.sleep(30);
		Dungeon.canvas.keyReleased(key);
		ticks(2);
	}

	/** Waits until the game shows screen state. */
	public static void until(final int state) throws Exception {
		await("screen " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.screenId == state;
			}
		});
		ticks(1);
	}

	/** From the title: a new Normal game with the first class, a hero named A, in town. */
	public static void newGameInTown() throws Exception {
		start();
		press(-20, new Condition() {
			public boolean holds() {
				return GameCanvas.screenId == 2;
			}
		});
		tap(-20);
		tap(-20);
		until(12);
		tap(-20);
		until(5);
		tap(-20);
		until(6);
		tap(-20);
		tap(-1);
		tap(-2);
		tap(-20);
		until(4);
		tap(35);
		until(0);
	}
}
