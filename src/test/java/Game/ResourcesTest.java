/*
 * Checks loading below the game: images cached per stage until that stage is released, text for
 * language -1, and music that plays only while sound is on. It runs from the main menu, so the
 * game's resources are already up.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
	@BeforeClass
	public static void menu() {
		Emulator.toMainMenu();
	}

	@Test
	public void aStagesResourcesLoadAgainAfterItIsReleased() {
		// A second load with nothing released returns the same Image instance.
		Image first = Device.loadImage(80, 2);
		assertSame(first, Device.loadImage(80, 2));

		Device.releaseStage(2);
		Image again = Device.loadImage(80, 2);
		assertNotNull(again);
		assertNotSame(first, again);
	}

	@Test
	public void languageMinusOneReadsAsEnglishWithItsLineBreaks() {
		GameCanvas.loadTexts(-1);

		assertEquals("Press 5", GameCanvas.promptLines[0]);
		assertTrue(GameCanvas.loadString(18).indexOf('\n') > 0);
	}

	@Test
	public void musicPlaysOnlyWhileSoundIsOnAndAStopBeforeAnyLoadIsIgnored() {
		// Called with -1 before any music is loaded, and the test only expects this not to fail.
		Sound.stop(-1);
		Sound.close(-1);

		GameCanvas.setSoundEnabled(false);
		GameCanvas.loadMusic(107);
		Player player = Sound.players[0];
		GameCanvas.playMusic(true);
		assertNotEquals(Player.STARTED, player.getState());

		GameCanvas.setSoundEnabled(true);
		GameCanvas.playMusic(true);
		assertEquals(Player.STARTED, player.getState());

		GameCanvas.setSoundEnabled(false);
		// Turning sound off also stops a player that is already playing.
		assertNotEquals(Player.STARTED, player.getState());
		GameCanvas.closeMusic();
	}
}
