package Game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animated sprite: frames are regions of one image, placed relative to an anchor point.
// Data resource, big-endian (DataInputStream):
//   unsigned byte   animation count
//   per animation:  unsigned byte frame count
//     per frame:    8 shorts: x, y, w, h (the region of the image),
//                   offsetX, offsetY (top-left relative to the anchor),
//                   attachX, attachY (a point relative to the anchor)
public final class Sprite {
	private final int imageId;
	private final int dataId;
	private short[][][] frames;

	public Image image;

	public int animationId;
	public int frame;
	public int frameCount;

	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int attachX;
	public int attachY;

	// 0, or 2 = mirrored
	public int transform;
	// true: the animation loops; false: it stops on its last frame
	public boolean looping = true;

	public int drawWidth;
	public int drawHeight;

	/**
	 * Loads, then selects animation 0 at frame 0, so the frame fields are valid from the start.
	 */
	public Sprite(int imageId, int dataId) {
		this.imageId = imageId;
		this.dataId = dataId;

		load();
		setAnimation(0);
	}

	public final void load() {
		// Each part is loaded only if it is missing. After release() this restores both; otherwise
		// it does nothing.
		if (image == null) {
			image = GameCanvas.loadImage(imageId);
		}

		if (frames != null) {
			return;
		}

		// A read error anywhere leaves frames null, which drops any partial table.
		try {
			DataInputStream data = GameCanvas.openDataStream(dataId);
			frames = new short[data.readUnsignedByte()][][];

			for (int a = 0; a < frames.length; ++a) {
				frames[a] = new short[data.readUnsignedByte()][8];

				for (int f = 0; f < frames[a].length; ++f) {
					for (int v = 0; v < 8; ++v) {
						frames[a][f][v] = data.readShort();
					}
				}
			}
		} catch (Exception ex) {
			frames = null;
		}
	}

	/**
	 * Copies made earlier keep their own references to the image and frames.
	 */
	public final void release() {
		image = null;
		frames = null;
	}

	/**
	 * The copy shares the image and the frame arrays without reading them again, but its animation
	 * state is its own.
	 */
	public final Sprite copy() {
		Sprite sprite = new Sprite(imageId, dataId, image, frames);
		sprite.setAnimation(0);

		return sprite;
	}

	private Sprite(int imageId, int dataId, Image image, short[][][] frames) {
		this.imageId = imageId;
		this.dataId = dataId;
		this.image = image;
		this.frames = frames;
	}

	public final void setAnimation(int animation) {
		animationId = animation;
		frameCount = frames[animation].length;
		setFrame(0);
	}

	public final void setFrame(int index) {
		frame = index;

		short[] values = frames[animationId][index];
		width = values[2];
		height = values[3];
		offsetX = values[4];
		offsetY = values[5];
		attachX = values[6];
		attachY = values[7];
	}

	// One frame a call; true when the animation has just shown its last frame.
	public final boolean update() {
		if (frame < frameCount - 1) {
			setFrame(frame + 1);
			return false;
		}

		// Without looping the frame stays on the last one, and every later call returns true.
		if (looping) {
			setFrame(0);
		}

		return true;
	}

	public final void draw(Graphics graphics, int x, int y) {
		short[] values = frames[animationId][frame];

		// Mirrored, the region lands so the box runs from x - right + 1 to x - left + 1. Example:
		// x 60, offsetX -10, width 20 gives left 52 and right 71.
		if (transform == 2) {
			graphics.drawRegion(image, values[0], values[1], width, height, 2, x - offsetX - width + 2, y + offsetY, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawRegion(image, values[0], values[1], width, height, 0, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int getLeft() {
		return offsetX;
	}

	/**
	 * Right and bottom are inclusive: the last pixel column and row.
	 */
	public final int getRight() {
		return offsetX + width - 1;
	}

	public final int getTop() {
		return offsetY;
	}

	public final int getBottom() {
		return offsetY + height - 1;
	}

	/**
	 * This copies the current frame size. drawAt keeps using it after frame changes until setFlip
	 * is called again.
	 */
	public final void setFlip(int flip) {
		transform = flip;
		drawWidth = width;
		drawHeight = height;
	}

	public final void drawAt(Graphics graphics, int x, int y) {
		// Both are 0 until setFlip runs, so drawAt draws nothing before then. It ignores transform
		// and offsets.
		if (drawWidth <= 0 || drawHeight <= 0) {
			return;
		}

		short[] values = frames[animationId][frame];
		graphics.drawRegion(image, values[0], values[1], drawWidth, drawHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
