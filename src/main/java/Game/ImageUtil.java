package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
	// Draws the region (sx, sy, width, height) of the image.
	public static void drawSlice(Graphics graphics, Image image, int sx, int sy, int width, int height, int transform, int x, int y, int anchor) {
		graphics.drawRegion(image, sx, sy, width, height, transform, x, y, anchor);
	}
}
