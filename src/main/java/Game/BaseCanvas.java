/*
 * Subclasses supply update, render and the input and visibility hooks. start launches one thread
 * that ticks run until stop clears running. paint copies the shared off-screen image, and
 * sizeChanged drops that image so the next tick rebuilds it at the new size.
 */
package Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Runs the game loop: about 15 ticks a second, each an update() and a render() into an
// off-screen image that paint() shows. The image keeps its picture between ticks.
public abstract class BaseCanvas extends Canvas implements Runnable {
	private static final int TICK_MS = 66;

	private volatile boolean running;
	private Image screen;

	public BaseCanvas(Rambo rambo) {
	}

	public abstract void update();

	public abstract void render(Graphics graphics);

	public abstract void keyDown(int keyCode);

	public abstract void keyUp(int keyCode);

	public abstract void onShow();

	public abstract void onHide();

	public abstract void onResize(int width, int height);

	/**
	 * Synchronized together with the running check, so two calls to start cannot both spawn a loop
	 * thread.
	 */
	public final synchronized void start() {
		if (running) {
			return;
		}

		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		running = false;
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();

			update();

			// The field is read into a local because sizeChanged can null it from the UI thread in
			// the middle of a tick.
			Image image = screen;
			if (image == null) {
				screen = image = Image.createImage(getWidth(), getHeight());
			}

			// Checked again because update may have called stop.
			if (running) {
				render(image.getGraphics());
				repaint();
				serviceRepaints();
			}

			// If a tick took 20 ms, the thread sleeps 46 ms. If it took 80 ms, wait is -14 and the
			// thread sleeps 1 ms, so it always yields.
			long wait = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected final void paint(Graphics graphics) {
		if (screen != null) {
			graphics.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void keyPressed(int keyCode) {
		keyDown(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		keyUp(keyCode);
	}

	protected final void showNotify() {
		onShow();
	}

	protected final void hideNotify() {
		onHide();
	}

	protected final void sizeChanged(int width, int height) {
		// Nulling the image makes run create a new one sized to the new canvas on its next tick.
		screen = null;
		onResize(width, height);
	}
}
