/*
 * Checks the Sprite class against real resources: animation stepping and its end report, the drawn
 * region against the collision box, frame fields read from sprite data, and copy and release
 * behaviour. It only needs the emulator started.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	@BeforeClass
	public static void device() {
		Emulator.start();
	}

	@Test
	public void anEndingAnimationReportsItOnceThenLoopsOrHoldsItsLastFrame() {
		Sprite soldier = Resources.sprites[22].copy();
		soldier.setAnimation(5);
		int last = soldier.frameCount - 1;

		// The first last-1 calls step forward and return false. The call made on the last frame
		// returns true and wraps to frame 0.
		for (int i = 0; i < last; ++i) {
			assertFalse(soldier.update());
		}
		assertEquals(last, soldier.frame);
		assertTrue(soldier.update());
		assertEquals(0, soldier.frame);
		assertFalse(soldier.update());

		soldier.looping = false;
		soldier.setFrame(last);
		// With looping off, the report still comes but the frame stays on the last one.
		assertTrue(soldier.update());
		assertEquals(last, soldier.frame);
	}

	@Test
	public void aSpriteIsDrawnInTheBoxThatActorsCollideWithMirroredOrNot() {
		Sprite soldier = Resources.sprites[22].copy();
		int x = 60;
		int y = 80;

		// Actor.overlaps: mirrored, the box runs from x - right + 1 to x - left + 1.
		soldier.transform = 2;
		int[] box = drawnBox(soldier, x, y);
		assertEquals(x - soldier.getRight() + 1, box[0]);
		assertEquals(x - soldier.getLeft() + 1, box[1]);
		assertEquals(y + soldier.getTop(), box[2]);
		assertEquals(y + soldier.getBottom(), box[3]);

		soldier.transform = 0;
		box = drawnBox(soldier, x, y);
		assertEquals(x + soldier.getLeft(), box[0]);
		assertEquals(x + soldier.getRight(), box[1]);
	}

	/**
	 * Returns {minX, maxX, minY, maxY} of every non-white pixel on a fresh mutable image, which
	 * starts white. The start values are inverted, so a blank drawing returns {120, -1, 120, -1}.
	 */
	private static int[] drawnBox(Sprite sprite, int x, int y) {
		int width = 120;
		int height = 120;
		Image image = Image.createImage(width, height);
		sprite.draw(image.getGraphics(), x, y);

		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int[] box = new int[]{width, -1, height, -1};
		for (int i = 0; i < pixels.length; ++i) {
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				box[0] = Math.min(box[0], i % width);
				box[1] = Math.max(box[1], i % width);
				box[2] = Math.min(box[2], i / width);
				box[3] = Math.max(box[3], i / width);
			}
		}
		return box;
	}

	@Test
	public void theFrameFieldsFollowTheAnimationAndFrame() {
		// The expected numbers are the fields stored in resource 91 for animations 4 and 0.
		Sprite hud = new Sprite(108, 91);

		hud.setAnimation(4);
		hud.setFrame(3);
		assertEquals(4, hud.animationId);
		assertEquals(3, hud.frame);
		assertEquals(6, hud.frameCount);
		assertEquals(40, hud.width);
		assertEquals(-64, hud.offsetX);

		hud.setAnimation(0);
		assertEquals(0, hud.frame);
		assertEquals(1, hud.frameCount);
		assertEquals(60, hud.width);
		assertEquals(6, hud.height);
		assertEquals(-66, hud.offsetX);
		assertEquals(-16, hud.offsetY);
	}

	@Test
	public void aReleasedSpriteLoadsAgainAndACopyKeepsItsOwnAnimation() {
		Sprite explosion = new Sprite(140, 170);
		Sprite copy = explosion.copy();
		// The copy shares frame data but keeps its own animation, so it is still on animation 0.
		explosion.setAnimation(2);
		assertEquals(0, copy.animationId);

		explosion.release();
		assertNull(explosion.image);
		explosion.load();
		assertNotNull(explosion.image);
		explosion.setAnimation(3);
		assertEquals(6, explosion.frameCount);
	}
}
