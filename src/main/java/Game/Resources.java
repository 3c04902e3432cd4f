package Game;

import javax.microedition.lcdui.Display;

// The prototype sprite of each actor type (Actor copies it) and the phone's vibration.
public final class Resources {
	public static final int spriteCount = 23;
	public static final Sprite[] sprites = new Sprite[spriteCount];

	static {
		// Actor type n has image 130 + n and sprite data 160 + n.
		int[] types = new int[]{1, 3, 5, 6, 8, 9, 10, 11, 12, 14, 16, 17, 18, 19, 22};

		for (int i = 0; i < types.length; ++i) {
			sprites[types[i]] = new Sprite(130 + types[i], 160 + types[i]);
		}
	}

	public static void vibrate(int duration, int strength) {
		Display.getDisplay(GameCanvas.midlet).vibrate(duration);
	}

	public static void stopVibrate() {
		Display.getDisplay(GameCanvas.midlet).vibrate(0);
	}
}
