package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameplayTest {
	@Test
	public void enemiesComeInAndAShotKillsOneForPoints() {
		Emulator.newMission();
		Emulator.waitFor("a soldier", 3000, () -> Emulator.count(22) > 0);

		// The first soldier comes in from the right and stops at x 128, his body 116 to 147 high;
		// the sight starts at (88, 110).
		Emulator.press('5');
		Emulator.hold('6', 12);
		Emulator.hold('8', 7);

		Emulator.waitFor("a kill", 10000, () -> GameCanvas.collectedA > 0);
		assertTrue(GameCanvas.score > 0);
	}

	@Test
	public void enemyFireLowersHealthAndALifeIsLostAtZero() {
		Emulator.newMission();
		int lives = GameCanvas.lives;

		Emulator.waitFor("a hit", 20000, () -> GameCanvas.health < 100);
		GameCanvas.health = 4;
		Emulator.waitFor("a life lost", 20000, () -> GameCanvas.lives == lives - 1);
		assertEquals(100, GameCanvas.health);
	}

	@Test
	public void losingTheLastLifeEndsTheMissionInTheMainMenu() {
		GameScene scene = Emulator.newMission();
		GameCanvas.lives = 0;
		GameCanvas.health = 4;

		Emulator.waitFor("game over", 20000, () -> scene.finished);
		Emulator.waitFor("the main menu", 10000, () -> GameCanvas.stage == 3 && MenuScene.currentPage == 1);
	}

	@Test
	public void theInGameMenuContinuesTogglesSoundAndLeavesForTheMainMenu() throws Exception {
		GameScene scene = Emulator.newMission();
		boolean sound = GameCanvas.soundOn;

		Emulator.press(-1);
		Emulator.waitFor("the menu", 2000, () -> scene.menuOpen);
		int tick = scene.scriptDelay;
		Emulator.press('8', '5');
		assertEquals(!sound, GameCanvas.soundOn);
		assertEquals(sound ? 0 : 1, Emulator.savedRecord()[1]);
		Emulator.press('5');
		assertEquals(sound, GameCanvas.soundOn);
		assertEquals("the mission waits", tick, scene.scriptDelay);

		Emulator.press('2', '5');
		Emulator.waitFor("the mission", 2000, () -> !scene.menuOpen);
		Emulator.waitFor("the mission goes on", 2000, () -> scene.scriptDelay > tick);

		Emulator.press(-1, '8', '8', '5');
		assertEquals("asks first", 4, GameCanvas.rightIcon);
		Emulator.press('5');
		Emulator.waitFor("the main menu", 5000, () -> GameCanvas.stage == 3 && MenuScene.currentPage == 1);
	}

	@Test
	public void aClearedMissionSavesProgressThatContinueRestores() throws Exception {
		Emulator.newMission();
		GameCanvas.cheatUnlocked = true;
		Emulator.press(-4);
		Emulator.waitFor("the mission-complete screen", 5000, () -> GameCanvas.levelIndex == 7);
		GameCanvas.cheatUnlocked = false;

		int[] saved = Emulator.savedRecord();
		assertEquals("the next briefing", 5, saved[2]);
		assertEquals("the next mission", 7, saved[3]);

		Emulator.press(-4);
		Emulator.waitFor("the main menu", 5000, () -> GameCanvas.stage == 3 && MenuScene.currentPage == 1);
		GameCanvas.savedLevel = 0;
		GameCanvas.levelIndex = 0;

		Emulator.press('8', '5');
		Emulator.waitFor("the briefing", 5000, () -> GameCanvas.stage == 4);
		assertEquals(7, GameCanvas.levelIndex);
	}
}
