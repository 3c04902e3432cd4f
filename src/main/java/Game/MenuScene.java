/*
 * Runs the main menu as a small page machine. init shows either the first run's sound question or
 * the main list. update moves a wrapping cursor over labels and acts when a key in mask 0x830 is
 * pressed. render draws the labels centred, with the cursor's line on a red bar. dispose stops the
 * menu music. On the main page, items runs parallel to labels and maps each line to an action.
 * Help and About show a dialog until it is closed, then rebuild the main list.
 */
package Game;

import javax.microedition.lcdui.Graphics;

// The main menu (GameCanvas state 2): the first run's sound question, the menu, its help and about pages.
public final class MenuScene {
	private static final int PAGE_SOUND_QUESTION = 0;
	private static final int PAGE_MAIN = 1;
	private static final int PAGE_HELP = 7;
	private static final int PAGE_ABOUT = 8;

	private static final int ITEM_NEW_GAME = 0;
	private static final int ITEM_CONTINUE = 1;
	private static final int ITEM_SOUND = 2;
	private static final int ITEM_HELP = 3;
	private static final int ITEM_ABOUT = 4;
	private static final int ITEM_EXIT = 5;
	// Text id of each item's label (the sound item is built like the in-game menu's).
	private static final int[] itemTexts = new int[]{13, 27, -1, 14, 15, 25};

	private static final int MENU_MUSIC = 106;

	/**
	 * Static, so other code can read which page is up. Only the four page constants are ever
	 * stored here.
	 */
	public static int currentPage;
	public boolean musicPlaying;

	private String[] labels;
	private int[] items;
	/**
	 * The lowest line the cursor may reach. It is 1 on the sound question, so that page's first
	 * label is shown but can't be chosen.
	 */
	private int firstItem;
	private int cursor;

	public final void init() {
		cursor = 0;

		if (GameCanvas.nextAction == 2) {
			currentPage = PAGE_SOUND_QUESTION;
			labels = new String[]{GameCanvas.loadString(21), GameCanvas.loadString(22), GameCanvas.loadString(29)};
			firstItem = 1;
			cursor = 1;

			GameCanvas.leftIcon = 0;
			GameCanvas.rightIcon = -1;
			GameCanvas.needsRedraw = true;
			return;
		}

		if (GameCanvas.nextAction == 3) {
			// Re-applies the stored sound setting before playMusic checks soundOn.
			GameCanvas.setSoundEnabled(GameCanvas.soundOn);
		}

		showMain();
		playMusic();
	}

	private void showMain() {
		currentPage = PAGE_MAIN;

		if (GameCanvas.savedProgress != -1) {
			items = new int[]{ITEM_NEW_GAME, ITEM_CONTINUE, ITEM_SOUND, ITEM_HELP, ITEM_ABOUT, ITEM_EXIT};
		} else {
			items = new int[]{ITEM_NEW_GAME, ITEM_SOUND, ITEM_HELP, ITEM_ABOUT, ITEM_EXIT};
		}

		labels = new String[items.length];
		for (int i = 0; i < items.length; ++i) {
			if (items[i] == ITEM_SOUND) {
				String sound = new StringBuffer().append(GameCanvas.loadString(28)).append(GameCanvas.loadString(30)).append(" ").toString();
				labels[i] = sound + GameCanvas.loadString(GameCanvas.soundOn ? 20 : 19);
			} else {
				labels[i] = GameCanvas.loadString(itemTexts[items[i]]);
			}
		}

		firstItem = 0;
		GameCanvas.leftIcon = 0;
		GameCanvas.rightIcon = -1;
		GameCanvas.needsRedraw = true;
	}

	private void playMusic() {
		if (GameCanvas.soundOn && !musicPlaying) {
			GameCanvas.loadMusic(MENU_MUSIC);
			GameCanvas.playMusic(true);
			musicPlaying = true;
		}
	}

	private void showPage(int page, int textId) {
		currentPage = page;
		GameCanvas.showDialog(GameCanvas.loadString(textId), GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 40, true);
		GameCanvas.rightIcon = 4;
	}

	public final void update() {
		int keys = GameCanvas.pressedKeys;

		if (currentPage == PAGE_HELP || currentPage == PAGE_ABOUT) {
			// Returns before the cursor code, so the main list keeps the line that Help or About
			// was chosen from.
			if ((keys & (0x830 | 0x40)) != 0) {
				GameCanvas.dialogOpen = false;
				showMain();
			}
			return;
		}

		if (keys == 1) {
			--cursor;
			if (cursor < firstItem) {
				cursor = labels.length - 1;
			}
			GameCanvas.needsRedraw = true;
		} else if (keys == 8) {
			++cursor;
			if (cursor >= labels.length) {
				cursor = firstItem;
			}
			GameCanvas.needsRedraw = true;
		}

		if ((keys & 0x830) == 0) {
			return;
		}

		if (currentPage == PAGE_SOUND_QUESTION) {
			GameCanvas.setSoundEnabled(cursor == 1);
			GameCanvas.language = 0;
			GameCanvas.saveGame();

			cursor = 0;
			showMain();
			playMusic();
			return;
		}

		switch (items[cursor]) {
		case ITEM_NEW_GAME:
			GameCanvas.resetGame();
			break;
		case ITEM_CONTINUE:
			GameCanvas.loadGame();
			GameCanvas.levelIndex = GameCanvas.savedLevel;
			GameCanvas.targetState = GameCanvas.savedProgress;
			break;
		case ITEM_SOUND:
			GameCanvas.setSoundEnabled(!GameCanvas.soundOn);
			GameCanvas.saveGame();
			// Cleared so that playMusic starts the menu tune again when sound was just turned on.
			// When sound was turned off, playMusic does nothing.
			musicPlaying = false;
			playMusic();
			// Rebuilds the labels so the sound line shows the new state. The cursor stays on that
			// line, so a second confirm toggles sound back.
			showMain();
			break;
		case ITEM_HELP:
			showPage(PAGE_HELP, 16);
			break;
		case ITEM_ABOUT:
			showPage(PAGE_ABOUT, 18);
			break;
		case ITEM_EXIT:
			GameCanvas.targetState = 8;
			break;
		}
	}

	public final void render(Graphics graphics) {
		TextLayout font = GameCanvas.font;

		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Centres the block vertically, since the subtraction binds before >>. For example, a
		// 200-high screen with 20-high lines and 6 labels starts at y 40.
		int y = GameCanvas.screenHeight - font.lineHeight * labels.length >> 1;
		for (int line = 0; line < labels.length; ++line) {
			if (line == cursor) {
				graphics.setColor(16711680);
				graphics.fillRect(0, y - font.baselineOffset, GameCanvas.screenWidth, font.fontHeight);
			}

			font.drawText(graphics, labels[line], GameCanvas.screenWidth - font.measureWidth(labels[line]) >> 1, y);
			y += font.lineHeight;
		}

		GameCanvas.needsRedraw = false;
	}

	/**
	 * Clears musicPlaying so the next init's playMusic starts the tune again.
	 */
	public final void dispose() {
		GameCanvas.stopMusic();
		GameCanvas.closeMusic();
		musicPlaying = false;
	}
}
