/*
 * MIDlet entry point whose first startApp builds a full-screen GameCanvas, makes it current and
 * starts its game thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Dungeon extends MIDlet {

	public static GameCanvas canvas = null;

	private static Dungeon instance = null;

	public Dungeon() {

	}

	public void startApp() {
		// When startApp runs again, such as on resume, this check keeps a second canvas and thread
		// from being made.
		if (instance == null) {

			instance = this;

			canvas = new GameCanvas(this);
			canvas.setFullScreenMode(true);
			Display.getDisplay(instance).setCurrent(canvas);
			canvas.startGameThread();

		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean flag) {

	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
