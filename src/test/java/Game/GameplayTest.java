/*
 * Drives whole missions through the shared emulator, pressing keys and setting GameCanvas statics
 * directly to reach one situation quickly, then checks score, health, inventory, saving and scene
 * changes. Ticks are counted by the scene's scriptDelay, which stands still while the in-game menu
 * is open.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameplayTest {
	@Test
	public void enemiesComeInAndAShotKillsOneForPoints() {
		Emulator.newMission();
		Emulator.waitFor("a soldier", 3000, () -> Emulator.find(22) != null);

		// The first soldier comes in from the right and stops at x 128, his body 116 to 147 high;
		// the sight starts at (88, 110).
		Emulator.press('5');
		// These 12 and then 7 mission ticks are what carry the sight from its start onto the
		// stopped soldier. Changing either count can miss him.
		Emulator.hold('6', 12);
		Emulator.hold('8', 7);

		Emulator.waitFor("a kill", 10000, () -> GameCanvas.killedSoldiers > 0);
		assertTrue(GameCanvas.score > 0);
	}

	@Test
	public void thePlayersArmIsDrawnAtTheBottomLeft() {
		Emulator.newMission();
		// The canvas is stopped and given 200 ms so that no tick draws while the test renders its
		// own frame into an offscreen image.
		Emulator.canvas.stop();
		Emulator.sleep(200);
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Emulator.canvas.render(image.getGraphics());
		Emulator.canvas.start();

		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 20, GameCanvas.screenHeight - 30, 1, 1);
		// The alpha byte is masked off because getRGB returns ARGB.
		assertEquals(0xB0703C, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void aCrateDroppedWhileTheViewStandsStillLandsMidScreen() {
		GameScene scene = Emulator.newMission();
		// Forced scrolling runs until viewX is at least 10, so the check below can't pass with a
		// view still at 0.
		scene.scrolling = true;
		Emulator.waitFor("the view scrolls", 10000, () -> scene.viewX >= 10);
		Emulator.press(-1);
		Emulator.waitFor("the menu", 2000, () -> scene.menuOpen);

		// The view stops and the mission's crate (spawn recipe 69, placement 3) drops.
		scene.scrolling = false;
		scene.scriptIndex = 68;
		scene.scriptStep = 0;
		scene.scriptDelay = 0;
		scene.scriptActive = true;
		Emulator.press('5');
		Emulator.waitFor("the crate", 2000, () -> Emulator.find(3) != null);
		// posX is stored in 1/256 pixel, so it is shifted down by 8. For example, 30720 >> 8 is
		// 120.
		assertEquals(scene.viewX + (GameCanvas.screenWidth >> 1), Emulator.find(3).posX >> 8);
	}

	@Test
	public void aGrenadeFliesAndExplodes() {
		Emulator.newMission();
		int grenades = GameCanvas.grenades;

		// Type 14 must exist right after the press, and type 10 only appears later.
		Emulator.press('0');
		assertEquals(grenades - 1, GameCanvas.grenades);
		assertNotNull(Emulator.find(14));
		Emulator.waitFor("the explosion", 5000, () -> Emulator.find(10) != null);
	}

	@Test
	public void cratesRestoreHealthOrGiveUpToNineGrenades() {
		// Built outside any mission. Subtype 0 restores health, taking 30 to 100. Subtype 1 adds
		// three grenades, taking 2 to 5, but stops at 9.
		Actor crate = new Actor(3);
		GameCanvas.health = 30;
		crate.setState(3);
		assertEquals(100, GameCanvas.health);

		crate.subtype = 1;
		GameCanvas.grenades = 2;
		crate.setState(3);
		assertEquals(5, GameCanvas.grenades);
		GameCanvas.grenades = 8;
		crate.setState(3);
		assertEquals(9, GameCanvas.grenades);
	}

	@Test
	public void anAirStrikeHitsTheBossOfTheLastMission() {
		GameCanvas.savedProgress = 5;
		GameCanvas.savedLevel = 8;
		GameCanvas.saveGame();
		Emulator.toMainMenu();
		Emulator.press('8', '5');
		Emulator.pressUntil('5', "the last mission", 10000, () -> GameCanvas.levelScene != null);
		Emulator.waitFor("the boss", 20000, () -> Emulator.find(8) != null && (Emulator.find(8).flags & 0x100) != 0);
		Actor boss = Emulator.find(8);

		// The sight down to the boss's height, then the strike sweeps the screen there.
		Emulator.hold('8', 15);
		// Exactly one strike is given, so the count falling to 0 shows the press used it.
		GameCanvas.airStrikes = 1;
		Emulator.press('0');
		assertEquals(0, GameCanvas.airStrikes);
		Emulator.waitFor("the boss is hit", 5000, () -> boss.life < 50);
	}

	@Test
	public void enemyFireLowersHealthAndALifeIsLostAtZero() {
		Emulator.newMission();
		int lives = GameCanvas.lives;

		Emulator.waitFor("a hit", 20000, () -> GameCanvas.health < 100);
		// Health of 4 makes the next hit cost a life, after which health refills to 100.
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
		// Word 1 of the saved record holds the sound setting: 1 on, 0 off.
		assertEquals(sound ? 0 : 1, Emulator.savedRecord()[1]);
		Emulator.press('5');
		assertEquals(sound, GameCanvas.soundOn);
		// The tick count is unchanged, so the mission was paused while the menu stayed open.
		assertEquals("the mission waits", tick, scene.scriptDelay);

		Emulator.press('2', '5');
		Emulator.waitFor("the mission", 2000, () -> !scene.menuOpen);
		Emulator.waitFor("the mission goes on", 2000, () -> scene.scriptDelay > tick);

		// The third line of the in-game menu asks for confirmation first (right icon 4), and the
		// second '5' accepts.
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
		// The cheat key ends the mission at once. The record then names briefing 5 and mission 7
		// as the next step.
		Emulator.waitFor("the mission-complete screen", 5000, () -> GameCanvas.levelIndex == 7);
		GameCanvas.cheatUnlocked = false;

		int[] saved = Emulator.savedRecord();
		assertEquals("the next briefing", 5, saved[2]);
		assertEquals("the next mission", 7, saved[3]);

		Emulator.press(-4);
		Emulator.waitFor("the main menu", 5000, () -> GameCanvas.stage == 3 && MenuScene.currentPage == 1);
		// Both are zeroed, so the 7 checked below can't be left over from the finished mission.
		GameCanvas.savedLevel = 0;
		GameCanvas.levelIndex = 0;

		Emulator.press('8', '5');
		Emulator.waitFor("the briefing", 5000, () -> GameCanvas.stage == 4);
		assertEquals(7, GameCanvas.levelIndex);
	}
}
