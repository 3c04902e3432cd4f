/*
 * Covers the main menu's items against the running game: new game resets the run, the sound line
 * toggles and saves, and Help opens a page. It also checks that a six-digit code unlocks the cheat
 * only on the About page.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {
	@Test
	public void newGameOpensTheFirstBriefing() {
		Emulator.toMainMenu();
		GameCanvas.score = 50;

		Emulator.press('5');
		Emulator.waitFor("the briefing", 5000, () -> GameCanvas.stage == 4);
		// New game starts at level 6 with the score cleared and 4 lives.
		assertEquals(6, GameCanvas.levelIndex);
		assertEquals(0, GameCanvas.score);
		assertEquals(4, GameCanvas.lives);
	}

	@Test
	public void withoutProgressTheSecondItemIsSoundWhichTogglesTheMusicAndIsSaved() throws Exception {
		GameCanvas.savedProgress = -1;
		GameCanvas.setSoundEnabled(false);
		Emulator.toMainMenu();

		// Player 0 is the menu music, so its state shows playMusic restarting it. A second confirm
		// works because the cursor stays on the sound line.
		Emulator.press('8', '5');
		assertTrue(GameCanvas.soundOn);
		assertEquals(1, Emulator.savedRecord()[1]);
		assertEquals(Player.STARTED, Sound.players[0].getState());

		Emulator.press('5');
		assertFalse(GameCanvas.soundOn);
		assertEquals(0, Emulator.savedRecord()[1]);
		assertNotEquals(Player.STARTED, Sound.players[0].getState());
		assertEquals(3, GameCanvas.stage);
	}

	@Test
	public void helpOpensItsPageAndBackCloses() {
		GameCanvas.savedProgress = -1;
		Emulator.toMainMenu();

		// Without Continue, two downs reach Help, which is page 7.
		Emulator.press('8', '8', '5');
		assertEquals(7, MenuScene.currentPage);
		assertTrue(GameCanvas.dialogOpen);

		Emulator.press(-4);
		assertEquals(1, MenuScene.currentPage);
		assertFalse(GameCanvas.dialogOpen);
	}

	@Test
	public void typing666999OnTheAboutPageUnlocksTheCheatThatEndsAMission() {
		GameCanvas.savedProgress = -1;
		GameCanvas.cheatUnlocked = false;
		Emulator.toMainMenu();

		Emulator.press('6', '6', '6', '9', '9', '9');
		assertFalse("only on the About page", GameCanvas.cheatUnlocked);

		// Three downs reach About, page 8, where the same digits now unlock the cheat.
		Emulator.press('8', '8', '8', '5');
		assertEquals(8, MenuScene.currentPage);
		Emulator.press('6', '6', '6', '9', '9', '9');
		assertTrue(GameCanvas.cheatUnlocked);
		Emulator.press(-4);

		Emulator.newMission();
		Emulator.press(-4);
		Emulator.waitFor("the mission-complete screen", 5000, () -> GameCanvas.levelIndex == 7);
		GameCanvas.cheatUnlocked = false;
	}
}
