/*
 * Follows the first run in order: intro, sound question, then pause and resume. Each method
 * continues the state the one before it left, so the names' a_, b_ and c_ prefixes fix their
 * order. AllTests runs this class first, so it sees the intro.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first run: the intro, the sound question; then pause and resume.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void a_theIntroPlaysAndFiveOnItsLastScreenOpensTheMenu() {
		Emulator.start();
		assertEquals("the intro", 2, GameCanvas.stage);

		// Four screens of 1.5 s and one of 5 s, then the last waits for 5.
		Emulator.sleep(12500);
		// The screens take 4 × 1.5 + 5 = 11 s, and the test waits 12.5 s. After that, stage is
		// still 2 and it waits for a key.
		assertEquals(2, GameCanvas.stage);
		assertEquals(1, GameCanvas.targetState);

		Emulator.press('5');
		Emulator.waitFor("the menu", 3000, () -> GameCanvas.stage == 3);
	}

	@Test
	public void b_theFirstRunAsksForSoundThenSavesTheAnswer() throws Exception {
		Emulator.waitFor("the question", 3000, () -> MenuScene.currentPage == 0);
		// Word 0 of the saved record is -1 until the question is answered.
		assertEquals(-1, Emulator.savedRecord()[0]);

		Emulator.press('8', '5');
		Emulator.waitFor("the main menu", 3000, () -> MenuScene.currentPage == 1);

		assertFalse(GameCanvas.soundOn);
		int[] saved = Emulator.savedRecord();
		assertEquals("language 0 in use", 0, saved[0]);
		assertEquals("sound off", 0, saved[1]);
	}

	@Test
	public void c_hidingTheGamePausesItWithItsTextAndFiveResumes() {
		GameScene scene = Emulator.newMission();

		Emulator.canvas.hideNotify();
		// The first sleep lets the pause take effect before the tick count is read, and the second
		// checks that the count stays unchanged.
		Emulator.sleep(200);
		int tick = scene.scriptDelay;
		Emulator.sleep(500);
		assertEquals("the mission stands still", tick, scene.scriptDelay);

		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Emulator.canvas.render(image.getGraphics());
		int[] pixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
		image.getRGB(pixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int black = 0;
		for (int i = 0; i < pixels.length; ++i) {
			black += (pixels[i] & 0xFFFFFF) == 0 ? 1 : 0;
		}
		// More than 90% black, but not all of it, means the pause text is drawn over a black
		// screen.
		assertTrue("a black screen, not the mission", black > pixels.length * 9 / 10);
		assertTrue("the pause text", black < pixels.length);

		Emulator.press('5');
		Emulator.sleep(300);
		assertTrue("the mission goes on", scene.scriptDelay > tick);
	}
}
