import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the canvas current and runs its loading and frame loop on a thread of its own.
 */
public class MazeMidlet extends MIDlet {
	private PacmanCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause, so the game is made only once.
		if (canvas == null) {
			canvas = new PacmanCanvas(this);
			new Thread(canvas).start();
		}
		// This runs on every start, so the canvas shows again after a pause.
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
