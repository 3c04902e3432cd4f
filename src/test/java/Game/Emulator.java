package Game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Test helper: the real MIDlet, started once headless in this JVM, driven through its canvas.
final class Emulator {
	/**
	 * One canvas serves every test class in the suite.
	 */
	static GameCanvas canvas;

	static synchronized GameCanvas start() {
		if (canvas == null) {
			// Record stores live in memory, so each JVM run begins without a save and asks the
			// first-run question.
			Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Game.Rambo"});
			waitFor("the canvas is shown", 20000, () -> GameCanvas.midlet != null
					&& Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof GameCanvas);
			canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
		}
		return canvas;
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	// A press the game sees once: held over two ticks.
	static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			canvas.keyPressed(keyCode);
			sleep(150);
			canvas.keyReleased(keyCode);
			sleep(50);
		}
	}

	static void pressUntil(int keyCode, String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		// Each press takes about 200 ms, so the timeout bounds the number of presses.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			press(keyCode);
		}
	}

	// Holds a key for the given number of mission ticks.
	static void hold(int keyCode, int ticks) {
		// scriptDelay serves as the tick count, so a mission must be running.
		int start = GameCanvas.levelScene.scriptDelay;
		canvas.keyPressed(keyCode);
		waitFor("ticks pass", 5000, () -> GameCanvas.levelScene.scriptDelay >= start + ticks);
		canvas.keyReleased(keyCode);
		sleep(150);
	}

	// Past the intro, then a fresh main menu: through the closing screen (state 7), whose left soft key opens it.
	static void toMainMenu() {
		start();
		pressUntil('5', "the intro is over", 20000, () -> GameCanvas.hudIcons != null);
		// Forcing the closing screen reaches the menu from any state. There, the left soft key
		// (-1) opens it.
		GameCanvas.targetState = 7;
		pressUntil(-1, "the closing screen is left", 5000, () -> GameCanvas.targetState == 2);
		// Gives the menu time to init before its page is checked.
		sleep(200);
		waitFor("the main menu", 5000, () -> MenuScene.currentPage == 1 && GameCanvas.stage == 3);
	}

	// New game from the main menu, through the first briefing, until the stage intro is over.
	static GameScene newMission() {
		toMainMenu();
		press('5');
		waitFor("the briefing", 5000, () -> GameCanvas.stage == 4);
		pressUntil('5', "the mission", 10000, () -> GameCanvas.levelScene != null);
		waitFor("the mission's script", 10000, () -> GameCanvas.levelScene.scriptIndex != -1);
		return GameCanvas.levelScene;
	}

	// The first actor of a type in the running mission, or null.
	static Actor find(int type) {
		// actorList is the sentinel of a circular list, so the walk stops on returning to it.
		for (Actor actor = GameScene.actorList.next; actor != GameScene.actorList; actor = actor.next) {
			if (actor.type == type) {
				return actor;
			}
		}
		return null;
	}

	// The saved game, as the record store "game" holds it.
	static int[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("game", false);
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();

		// Record 1 holds ten ints. The tests read 0 as language, 1 as sound, 2 as briefing and 3
		// as mission.
		int[] values = new int[10];
		for (int i = 0; i < values.length; ++i) {
			values[i] = data.readInt();
		}
		return values;
	}
}
