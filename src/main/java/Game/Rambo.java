/*
 * On first start, the MIDlet creates one GameCanvas, shows it and starts its tick loop. destroyApp
 * stops that loop, and exit also tells the platform to end.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Rambo extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}

		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
