/*
 * MIDlet entry point. On the first start it creates the GameCanvas, shows it and starts its frame
 * timer. Later starts and pauses are passed to the canvas's show and hide handlers, and exitApp
 * stops the timer before ending the app.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	public static Midlet instance = null;
	public GameCanvas canvas;

	public Midlet() {
		instance = this;
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exitApp() {
		if (canvas != null) {
			canvas.stopTimer();
		}
		canvas.self = null;
		canvas = null;
		instance = null;
		System.out.println("exit");

		notifyDestroyed();

	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void startApp() {

		Display d = Display.getDisplay(this);
		// No current displayable means this is the first launch; otherwise the app is resuming
		// from a pause.
		if (d.getCurrent() == null) {
			this.canvas = new GameCanvas(this);

			d.setCurrent(this.canvas);

			this.canvas.startTimer();
		} else {
			this.canvas.showNotify();
		}

	}

}
