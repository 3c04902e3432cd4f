/*
 * Runs a MIDP game as one canvas whose update and render calls branch on an integer state: 0 loads
 * shared assets, 1 plays the timed intro, 2 shows the menu, 3 and 4 run a level, 5 shows a
 * scripted story page, 6 shows the level tally, 7 shows the finish screen and 8 exits. Code
 * requests a change by setting targetState. The next update then releases the old state, builds
 * the new one and returns, so each switch takes a whole frame. Key events become bit masks, and
 * update copies them into pressedKeys once per frame. Player stats sit in static fields shared
 * with the menu and level scenes, and they are saved to one record store record in a fixed order.
 * A modal text dialog and two HUD corner icons are drawn over whichever state is active.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas {
	public static Rambo midlet;
	
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Bits of the keys now held down, set in keyDown and cleared in keyUp; the masks come from
	 * keyToMask, e.g. 1 up, 2 left, 4 right, 8 down, 16 fire.
	 */
	public static int heldKeys;
	/**
	 * Mask of the newest key press, valid for one update; it is copied from pendingKeys at the
	 * start of update.
	 */
	public static int pressedKeys;
	/**
	 * Last key-down mask that update has not yet seen; a second press before the next update
	 * overwrites the first.
	 */
	private static int pendingKeys;
	
	public static String[] promptLines;
	private static MenuScene menuScene;
	public static GameScene levelScene;

	public static TextLayout font;
	public static TextLayout smallFont;
	
	/**
	 * Menu and story pages repaint only while this is set, so anything that changes their content
	 * must set it.
	 */
	public static boolean needsRedraw = true;
	
	/**
	 * The value 1 sends the constructor to the intro and state 0 to the menu; any other value
	 * skips the intro and makes state 0 jump straight to this state.
	 */
	private static int startState = 1;
	public static int levelIndex;

	/**
	 * Tells the menu which action to start with when state 2 is entered; the boot state, the story
	 * scripts and the tally and finish screens set it just before switching to the menu.
	 */
	public static int nextAction = 2;
	/**
	 * -1 means no state has been built yet; the intro also sets it back to -1 to force state 1 to
	 * be rebuilt with the next image.
	 */
	private static int currentState = -1;
	public static int targetState;
	
	/**
	 * Saved together with savedLevel: state 6 sets it to 5 (the story state) while a next script
	 * remains, and a script that ends in the menu resets it to -1.
	 */
	public static int savedProgress = -1;
	public static int savedLevel;
	private static boolean paused;

	public static int lives;
	public static int health = 100;
	public static int score;
	
	public static int totalSoldiers;
	public static int killedSoldiers;

	public static int totalVehicles;
	public static int killedVehicles;

	public static int grenades;
	public static int airStrikes;
	public static int power;
	
	/**
	 * Icons for the tally rows: animation 0 goes with the soldier count and 1 with the vehicle
	 * count.
	 */
	public static Sprite tallyIcons;
	
	private static int scrollOffset;
	private static int linesPerPage;
	private static int stepIndex;
	
	private static Image dialogImage = null;
	private static Sprite currentMenuSprite;
	
	private static int lastImageId = -1;
	private static int lastSpriteId = -1;
	
	private static String[] pageLines;
	
	// Each step has 6 values: text id, image id, sprite id, sprite data id, next state, next state argument
	private static final int[][] sceneScripts = new int[][]{
		{
			35, -1, 89, 87, 
			-1, -1, 36, -1, 89, 87,
			-1, -1, 37, -1, 90, 88,
			-1, -1, 38, -1, 90, 88,
			-1, -1, 39, -1, 89, 87,
			-1, -1, 31, -1, -1, -1,
			-1, -1, 40, -1, 89, 87,
			-1, -1, 41, -1, 89, 87,
			-1, -1, 42, -1, 89, 87,
			-1, -1, 43, -1, 90, 88,
			4, 0,
		},{
			31, -1, -1, -1,
			-1, -1, 44, -1, 89, 87,
			-1, -1, 45, -1, 90, 88,
			
			4, 1,
		},{
			31, -1, -1, -1,
			-1, -1, 46, -1, 89, 87,
			-1, -1, 47, -1, 89, 87,
			-1, -1, 48, -1, 89, 87,
			-1, -1, 49, -1, 90, 88,
			
			4, 2,
		},{
			31, -1, -1, -1,
			-1, -1, 50, -1, 89, 87,
			-1, -1, 51, -1, 89, 87,
			-1, -1, 52, -1, 90, 88,
			
			4, 3,
		},{
			31, -1, -1, -1,
			-1, -1, 53, -1, 89, 87,
			-1, -1, 54, -1, 90, 88,
			
			4, 4,
		},{
			31, -1, -1, -1,
			
			4, 5,
		},{
			35, -1, 89, 87,
			-1, -1, 36, -1, 89, 87,
			-1, -1, 37, -1, 90, 88,
			-1, -1, 38, -1, 90, 88,
			-1, -1, 39, -1, 89, 87,
			-1, -1, 31, -1, -1, -1,
			
			4, 6,
		},{
			31, -1, -1, -1,
			-1, -1, 57, -1, 89, 87,
			-1, -1, 58, -1, 90, 88,
			
			4, 7,
		},{
			31, -1, -1, -1,
			-1, -1, 59, -1, 89, 87,
			-1, -1, 60, -1, 90, 88,
			
			4, 8,
		},{
			61, -1, 89, 87,
			-1, -1, 62, -1, 90, 88,
			-1, -1, 63, -1, 89, 87,
			-1, -1, 64, -1, 90, 88,
			-1, -1, 65, -1, 90, 88,
			-1, -1, 23, -1, -1, -1,
			
			2, 4,
		},
	};
	
	/**
	 * Read position in introScript; initIntro takes three values per image, so between images it
	 * is always a multiple of three.
	 */
	private int introIndex = 0;
	
	private Image introImage;
	
	/**
	 * When frameDelay is -1, this holds the time of the last prompt blink instead of a deadline.
	 */
	private long nextFrameTime = 0;
	private int frameDelay = 0;
	private int introColor = 0;
	
	// Triples of image id, background color, display time in ms (-1 waits for a key)
	private int[] introScript = new int[] {
			80,  16777215, 1500,
			81,  16777215, 1500, 
			82, 16777215, 1500,
			83, 16777215, 1500,
			84,  0, 5000,
			85,  0, -1
	};
	/**
	 * Flipped on each intro repaint while waiting for a key, so the prompt shows on every other
	 * 500 ms tick.
	 */
	public boolean blinkOn = true;
	
	public static boolean dialogOpen;
	
	public static Image borderTile;
	public static Image edgeTile;
	
	private static int dialogWidth;
	private static int dialogHeight;
	/**
	 * Rows of dialogLines shown at once; scrolling is possible only when the text has more lines
	 * than this.
	 */
	private static int dialogVisibleLines;
	
	private static int dialogScroll;
	private static String[] dialogLines;
	
	public static boolean soundOn = false;
	
	/**
	 * Handle returned by Sound.load; it is -1 until the first loadMusic, and closeMusic skips the
	 * close while it is -1.
	 */
	private static int musicId = -1;
	
	/**
	 * Key sequence typed on menu page 8 to set cheatUnlocked; cheatIndex counts how many leading
	 * keys have matched so far.
	 */
	private static final int[] cheatCode = new int[]{KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM9, KEY_NUM9, KEY_NUM9};
	private static int cheatIndex;
	public static boolean cheatUnlocked;
	
	public static Random random;
	/**
	 * Group number sent with every image and byte load. changeState sets it per state (1 boot, 2
	 * intro, 3 menu, 5 level) and restartScript uses 4; these are the same numbers later passed to
	 * Device.releaseStage.
	 */
	public static int stage;
	
	/**
	 * Stays -1 until a language is saved; until then loadTexts falls back to language 0 and state
	 * 0 opens the menu with action 2 instead of 3.
	 */
	public static int language = -1;
	
	public static Sprite hudIcons;
	
	/**
	 * Frame indices of hudIcons drawn in the bottom-left and bottom-right corners; -1 hides that
	 * corner.
	 */
	public static int leftIcon = -1;
	public static int rightIcon = -1;
	
	/**
	 * Sets up a new campaign and schedules story state 5 with script 6, whose last step starts
	 * playable level 6; the kill and total counters start at zero for the level code to fill in.
	 */
	public static void resetGame() {
		lives = 4;
		health = 100;

		killedVehicles = 0;
		totalVehicles = 0;
		
		killedSoldiers = 0;
		totalSoldiers = 0;
		
		score = 0;
		
		grenades = 4;
		airStrikes = 0;
		power = 0;

		targetState = 5;
		levelIndex = 6;
	}

	/**
	 * Caps lives at 4, the number a new game starts with.
	 */
	private static void addLife() {
		if (lives < 4) {
			++lives;
		}
	}

	/**
	 * Does nothing once lives reach 0; otherwise it spends one life and refills health to 100.
	 */
	public static void loseLife() {
		if (lives <= 0) {
			return;
		}

		--lives;
		resetHealth();
	}

	public static void resetHealth() {
		health = 100;
	}

	/**
	 * Clamps at 0, so health never goes negative: health 10 with damage 25 gives 0.
	 */
	public static void damage(int amount) {
		health -= amount;
		
		if (health < 0) {
			health = 0;
		}
	}
	
	
	/**
	 * Builds the page for the step that starts at dataIndex in the current script (offsets: 0
	 * text, 1 image, 2 sprite, 3 sprite data, 4 next state, 5 its argument). The sprite and image
	 * are rebuilt only when their ids differ from the previous step's, and image id -1 keeps the
	 * image already shown.
	 */
	private static void loadStep(int dataIndex) {
		int spriteId;
		if ((spriteId = sceneScripts[levelIndex][dataIndex + 2]) != lastSpriteId) {
			lastSpriteId = spriteId;
			
			if (spriteId == -1) {
				currentMenuSprite = null;
			} else {
				currentMenuSprite = new Sprite(spriteId, sceneScripts[levelIndex][dataIndex + 3]);
				currentMenuSprite.setAnimation(0);
			}
		}
		
		int imageId;
		if ( (imageId = sceneScripts[levelIndex][dataIndex + 1]) != -1) {
			if (imageId != lastImageId) {
				lastImageId = imageId;
				dialogImage = loadImage(imageId);
			}
		}
		
		int textId;
		String text = loadString(textId = sceneScripts[levelIndex][dataIndex + 0]);
		
		// Text 31 gets the story number appended from levelIndex, so script 7 adds " 02 -"; text
		// 23 goes on a new line between dashes.
		if (textId == 31) {
			text += new StringBuffer().append(" 0").append(levelIndex - 6 + 1).append(" -").toString();
		} else if (textId == 23) {
			text = new StringBuffer().append("\n- ").append(text).append(" -").toString();
		}
		
		// Width left for wrapped text: 20 px off the screen width, and when a sprite sits on the
		// left, its width plus a 2 px gap as well.
		int textWidth = screenWidth - 2 - 18;
		if (currentMenuSprite != null) {
			textWidth -= currentMenuSprite.width + 2;
		}
		
		pageLines = font.wrapText(text, textWidth);
		scrollOffset = 0;
		
		// Height not available to text: a 2 px margin, plus the image and one edge row above and
		// below it. E.g. height 208, no image and lineHeight 13 give (208 - 2) / 13 = 15 lines per
		// page.
		int rows = 2;
		if (dialogImage != null) {
			rows += (edgeTile.getHeight() << 1) + dialogImage.getHeight();
		}
		
		linesPerPage = (screenHeight - rows) / font.lineHeight;
		needsRedraw = true;
	}
	
	/**
	 * Enters state 5 at the first step of script levelIndex under stage 4, the group that
	 * clearStep releases; only the right HUD icon (frame 5) is shown.
	 */
	private static void restartScript() {
		stage = 4;
		stepIndex = 0;
		
		loadStep(stepIndex);
		
		leftIcon = -1;
		rightIcon = 5;
	}
	
	/**
	 * Drops every asset of the step and resets the last-id caches, so the next script reloads its
	 * sprite and image instead of matching old ids.
	 */
	private static void clearStep() {
		for (int i = 0; i < pageLines.length; ++i) {
			pageLines[i] = null;
		}
		
		pageLines = null;
		
		dialogImage = null;
		currentMenuSprite = null;
		
		lastSpriteId = -1;
		lastImageId = -1;
		
		Device.releaseStage(4);
	}
	
	/**
	 * Moves a story page on key 5, fire or the key mapped to 64. Extra wrapped lines are shown a
	 * page at a time first. On the last page the step's next state decides what follows: -1 goes
	 * to the step six values on, 4 starts the level given by the argument, and any other value
	 * saves and passes the argument to the menu as nextAction.
	 */
	private static void updateStep() {
		boolean animationDone = false;
		if (currentMenuSprite != null) {
			animationDone = currentMenuSprite.update();
			
			// Animation 1 plays once and then returns to the idle animation 0.
			if (currentMenuSprite.animationId == 1 && animationDone) {
				currentMenuSprite.setAnimation(0);
			}
		}
		
		if ((pressedKeys & (2048 | 64 | 16)) == 0) {
			return;
		}
		
		if (pageLines.length > linesPerPage && (scrollOffset + linesPerPage) < pageLines.length) {
			scrollOffset += linesPerPage;
			needsRedraw = true;
			
			return;
		}
		
		// Music is stopped and released whenever the last page of a step is left, including moves
		// to the next step of the same script.
		stopMusic();
		closeMusic();
		
		int nextState;
		if ( (nextState = sceneScripts[levelIndex][stepIndex + 4]) != -1) {
			targetState = nextState;
			
			if (nextState == 4) {
				// The right side is read through the old levelIndex before it is overwritten:
				// script 0 ends with 4, 0 and so starts level 0.
				levelIndex = sceneScripts[levelIndex][stepIndex + 5];
			} else {
				// A script that ends in the menu stores savedProgress as -1, replacing the 5 that
				// the tally screen stored.
				savedProgress = -1;
				saveGame();
				
				nextAction = sceneScripts[levelIndex][stepIndex + 5];
			}
			
			return;
		}
		
		stepIndex += 6;
		loadStep(stepIndex);
	}
	
	/**
	 * Paints the whole step: an optional image framed by rows of edge tiles, then the current page
	 * of text, beside the sprite if there is one and centred otherwise.
	 */
	private static void drawStep(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		int textY = 2;
		if (dialogImage != null) {
			textY = 2 + edgeTile.getHeight();
			
			graphics.drawImage(dialogImage, screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
			
			// Edge tiles are anchored VCENTER, so each row straddles the top or bottom border of
			// the image.
			for (int x = 0; x < screenWidth; x += edgeTile.getWidth()) {
				graphics.drawImage(edgeTile, x, textY, Graphics.VCENTER | Graphics.LEFT);
			}
			
			textY += dialogImage.getHeight();
			
			for (int x = 0; x < screenWidth; x += edgeTile.getWidth()) {
				graphics.drawImage(edgeTile, x, textY, Graphics.VCENTER | Graphics.LEFT);
			}
			
			// Text begins half an edge tile below the lower border row of the image.
			textY += edgeTile.getHeight() >> 1;
		} else if (linesPerPage > pageLines.length) {
			// Short text with no image is centred vertically: height 208 with 3 lines of 13 px
			// gives (208 - 39) >> 1 = 84, since >> binds more loosely than -.
			textY = screenHeight - pageLines.length * font.lineHeight >> 1;
		}
		
		if (currentMenuSprite != null) {
			// Text starts to the right of the sprite, past its width plus two 2 px gaps.
			font.drawLines(graphics, pageLines, scrollOffset, scrollOffset + linesPerPage, currentMenuSprite.width + 2 + 2, textY, Graphics.TOP | Graphics.LEFT);
			
			if (dialogImage == null) {
				textY = screenHeight - currentMenuSprite.height >> 1;
			} else {
				textY += 2;
			}
			
			// The sprite also advances here as well as in updateStep, but drawStep runs only on
			// frames where needsRedraw is set.
			currentMenuSprite.update();
			currentMenuSprite.draw(graphics, 2, textY);
		} else {
			font.drawLines(graphics, pageLines, scrollOffset, scrollOffset + linesPerPage, screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
		}

		// Cleared so the static page is not repainted until a key changes it.
		needsRedraw = false;
	}
	
	/**
	 * Takes the next triple of introScript: image, background colour and display time. A time of
	 * -1 turns nextFrameTime into the blink clock instead of a deadline.
	 */
	private void initIntro() {
		stage = 2;
		
		introImage = loadImage(introScript[introIndex++]);
		
		introColor = introScript[introIndex++];
		
		frameDelay = introScript[introIndex++];
		
		if (frameDelay == -1) {
			nextFrameTime = currentTime();
			return;
		}
		
		nextFrameTime = currentTime() + frameDelay;
	}
	
	/**
	 * Leaves the image when its time runs out, or when it waits for a key, only on key 5 pressed
	 * alone. If triples remain, it sets currentState to -1 so changeState skips the state 1
	 * teardown and runs initIntro again for the next image. After the sixth triple introIndex
	 * equals 18 and the boot state 0 follows.
	 */
	private void updateIntro() {
		if (frameDelay == -1) {
			if (pressedKeys != 2048) {
				return;
			}
		} else if (currentTime() < nextFrameTime) {
			return;
		}
		
		if (introIndex < introScript.length) {
			currentState = -1;
			targetState = 1;
		} else {
			targetState = 0;
		}
	}
	
	private void drawIntro(Graphics graphics) {
		// A timed image is repainted every frame, but an image that waits for a key is repainted
		// only once per 500 ms, and each pass toggles the prompt so it blinks.
		if (frameDelay != -1 || currentTime() - nextFrameTime > 500L) {
			graphics.setColor(introColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			int midY = screenHeight >> 1;
			
			if (introImage != null) {
				graphics.drawImage(introImage, screenWidth >> 1, midY, Graphics.VCENTER | Graphics.HCENTER);
			}
			
			if (frameDelay == -1) {
				if (blinkOn) {
					font.drawLines(graphics, promptLines, 0, promptLines.length, screenWidth >> 1, screenHeight - 25, Graphics.VCENTER | Graphics.HCENTER);
				}
				
				blinkOn = !blinkOn;
				nextFrameTime = currentTime();
			}
		}
	}
	
	/**
	 * Opens the modal box at the given size; lines are wrapped to fit inside the border tiles, and
	 * two rows are held back from the visible count. With autoSize the box shrinks to its text
	 * when that is smaller: 3 lines, lineHeight 12 and edge height 8 give (3 + 1) * 13 + 16 = 68
	 * px, and then every line is visible.
	 */
	public static void showDialog(String text, int width, int height, boolean autoSize) {
		dialogWidth = width;
		dialogHeight = height;
		
		dialogVisibleLines = ( (dialogHeight - (edgeTile.getHeight() << 1)) / (font.lineHeight + 1)) - 2;
		dialogLines = font.wrapText(text, dialogWidth - (borderTile.getWidth() << 1));
		dialogScroll = 0;
		
		int fitHeight;
		if (autoSize) {
			if ((fitHeight = ((dialogLines.length + 1) * (font.lineHeight + 1) + (edgeTile.getHeight() << 1))) < dialogHeight) {
				dialogHeight = fitHeight;
				dialogVisibleLines = dialogLines.length;
			}
		}
		
		dialogOpen = true;
	}
	
	/**
	 * Scrolls one line only when the pressed mask is exactly up (1) or down (8), keeping
	 * dialogScroll between 0 and the line count minus the visible rows; combined masks such as 1 |
	 * 2 do nothing.
	 */
	private static void scrollDialog() {
		if (dialogLines.length > dialogVisibleLines) {
			if (pressedKeys == 1 && dialogScroll > 0) {
				--dialogScroll;
			}
			
			if (pressedKeys == 8 && dialogScroll < dialogLines.length - dialogVisibleLines) {
				dialogScroll++;
			}
		}
	}
	
	private static void drawDialog(Graphics graphics) {
		drawFrame(graphics, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1);
		
		int midX = screenWidth >> 1;
		int midY = screenHeight >> 1;
		
		// Arrows appear only for text that can scroll; when both show they sit 6 px on either side
		// of centre, up on the left and down on the right.
		if (dialogLines.length > dialogVisibleLines) {
			int arrowY = (screenHeight + dialogHeight >> 1) - edgeTile.getHeight() - 1;
			int arrowX = screenWidth - hudIcons.width >> 1;
			
			boolean showUp = dialogScroll > 0;
			boolean showDown = dialogScroll < dialogLines.length - dialogVisibleLines;
			
			int arrowOffset = 0;
			if (showUp && showDown) {
				arrowOffset = 6;
			}
			
			if (showUp) {
				hudIcons.setFrame(3);
				hudIcons.draw(graphics, arrowX - arrowOffset, arrowY - hudIcons.height + 1);
			}
			
			if (showDown) {
				hudIcons.setFrame(2);
				hudIcons.draw(graphics, arrowX + arrowOffset, arrowY - hudIcons.height + 1);
			}
			
			font.drawLines(graphics, dialogLines, dialogScroll, dialogScroll + dialogVisibleLines, midX, midY, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			font.drawLines(graphics, dialogLines, dialogScroll, dialogScroll + dialogLines.length, midX, midY, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
	
	/**
	 * Makes sure record 1 exists, as an empty record on first run, because saveGame updates it in
	 * place with setRecord instead of adding it. Errors are swallowed.
	 */
	private static synchronized void createStore() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("game", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(null, 0, 0);
			}
			
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * True only when record 1 holds bytes; a missing store or any error gives false.
	 */
	private static synchronized boolean hasSaveData() {
		boolean result = false;
		
		try {
			RecordStore recordStore = RecordStore.openRecordStore("game", false);
			
			result = recordStore.getRecordSize(1) != 0;
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
		
		return result;
	}
	
	/**
	 * Writes ten ints to record 1. loadGame reads them back in the same order, so the two methods
	 * must change together. Failures are ignored and the old record stays as it was.
	 */
	public static synchronized void saveGame() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("game", false);
			
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			
			dataStream.writeInt(language);
			
			dataStream.writeInt(soundOn ? 1 : 0);
			dataStream.writeInt(savedProgress);
			dataStream.writeInt(savedLevel);
			
			dataStream.writeInt(lives);
			dataStream.writeInt(health);
			
			dataStream.writeInt(score);
			
			dataStream.writeInt(grenades);
			dataStream.writeInt(airStrikes);
			dataStream.writeInt(power);
			
			dataStream.flush();
			
			byte[] saveBytes = byteStream.toByteArray();
			
			recordStore.setRecord(1, saveBytes, 0, saveBytes.length);
			
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Restores the saved fields only when record 1 is not empty, raising lives to at least 2 and
	 * refilling health. It returns true in every case, even when nothing was loaded or an
	 * exception occurred.
	 */
	public static synchronized boolean loadGame() {
		try {
			// hasSaveData() closes the store: ask before opening it here.
			boolean saved = hasSaveData();
			RecordStore recordStore = RecordStore.openRecordStore("game", false);
			
			if (saved) {
				byte[] saveBytes = recordStore.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(saveBytes);
				DataInputStream dataStream = new DataInputStream(byteStream);
				
				language = dataStream.readInt();
				
				soundOn = (dataStream.readInt() == 1);
				savedProgress = dataStream.readInt();
				savedLevel = dataStream.readInt();
				
				lives = dataStream.readInt();
				health = dataStream.readInt();
				
				score = dataStream.readInt();
				
				grenades = dataStream.readInt();
				airStrikes = dataStream.readInt();
				power = dataStream.readInt();
				
				if (lives < 2) {
					lives = 2;
				}

				health = 100;
			}

			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}

		return true;
	}

	private static void initSound() {
		Sound.init(1);
		Sound.setVolume(50);
	}
	
	/**
	 * Replaces musicId with the new handle; the bytes are loaded under the current stage group.
	 */
	public static void loadMusic(int resourceId) {
		musicId = Sound.load(loadBytes(resourceId));
	}
	
	public static void closeMusic() {
		if (musicId != -1) {
			Sound.close(musicId);
		}
	}
	
	public static void playMusic(boolean loop) {
		Sound.play(musicId, loop);
	}
	
	public static void stopMusic() {
		Sound.stop(musicId);
	}
	
	/**
	 * Turning sound off stops the current track first; the choice is kept in soundOn, which
	 * saveGame stores.
	 */
	public static void setSoundEnabled(boolean enabled) {
		if (!enabled) {
			stopMusic();
		}
		
		Sound.setEnabled(enabled);
		soundOn = enabled;
	}
	

	/**
	 * Records the screen size and creates both fonts and the tally sprite. It then loads the
	 * settings and writes them straight back, so the record is not empty even on first run, and
	 * only then loads texts in the saved language. No state is built here; the first update runs
	 * changeState into the state chosen at the end.
	 */
	public GameCanvas(Rambo rambo) {
		super(rambo);
		
		setFullScreenMode(true);
		
		Device.init(0);
		
		midlet = rambo;
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		currentState = -1;
		random = new Random(currentTime());
		
		stage = 0;
		font = new TextLayout(70);
		smallFont = new TextLayout(71);
		
		tallyIcons = new Sprite(75, 72);
		
		createStore();
		loadGame();
		saveGame();
		
		loadTexts(language);
		resetCheat();
		
		if (startState == 1) {
			targetState = 1;
		} else {
			targetState = 0;
		}
	}
	
	private static void resetCheat() {
		cheatUnlocked = false;
		cheatIndex = 0;
	}

	/**
	 * Counts matching keys only on menu page 8 and only until the code is complete. A wrong key
	 * resets the count to 0, so after 6 6 9 the code must start again from the first 6.
	 */
	private static void checkCheat(int keyCode) {
		if (cheatUnlocked || currentState != 2 || MenuScene.currentPage != 8) {
			return;
		}
		
		if (keyCode == cheatCode[cheatIndex]) {
			++cheatIndex;
			if (cheatIndex == cheatCode.length) {
				cheatUnlocked = true;
			}
		} else {
			cheatIndex = 0;
		}
	}
	
	/**
	 * Returns a value from min to max inclusive: with min 3 and max 5, a draw of 10 gives 10 % 3 +
	 * 3 = 4.
	 */
	public static int randomInt(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}
	
	/**
	 * Switches states in three steps: release what the old state built, commit targetState, then
	 * build the new state. Keys are cleared afterwards so the press that caused the switch is not
	 * seen again by the new state.
	 */
	private void changeState() {
		switch (currentState) {
		case 0:
			break;
		case 1:
			introImage = null;
			Device.releaseStage(2);
			break;
		case 2:
			if (menuScene != null) {
				menuScene.dispose();
			}
			
			menuScene = null;
			Device.releaseStage(3);
			break;
			
		case 3:
		case 4:
			if (levelScene != null) {
				levelScene.destroy();
				levelScene = null;
			}
			
			// Level assets in stage 5 stay loaded when the level is restarted through state 3.
			if (targetState != 3) {
				Device.releaseStage(5);
			}
			break;
		case 5:
			clearStep();
			break;
		case 6:
		case 7:
			break;
		default:
			break;
		}
		
		System.gc();
		dialogOpen = false;
		
		currentState = targetState;
		
		switch (currentState) {
		case 0:
			initSound();
			
			// Loads the HUD sprite and the border and edge tiles that dialogs, story pages and the
			// tally screen draw with.
			stage = 1;
			initHud();
			borderTile = loadImage(78);
			edgeTile = loadImage(79);
			break;
			
		case 1:
			initIntro();
			break;
		case 2:
			stage = 3;
			menuScene = new MenuScene();
			menuScene.init();
			break;
		// State 3 rewrites itself to 4 and falls through, so a restart builds a fresh level
		// without releasing stage 5.
		case 3:
			currentState = 4;
			targetState = 4;
			
		case 4:
			leftIcon = 2;
			rightIcon = -1;
			
			stage = 5;
			
			levelScene = new GameScene();
			levelScene.loadStage(levelIndex);
			break;
		case 5:
			restartScript();
			break;
		case 6:
			// A level with every soldier and vehicle killed earns a bonus: an extra life after
			// levels 2, 5 and 8, and three air strikes after any other level. E.g. fully clearing
			// level 5 with 3 lives raises lives to 4.
			if (killedSoldiers == totalSoldiers && killedVehicles == totalVehicles) {
				switch (levelIndex) {
				case 2:
				case 5:
				case 8:
					addLife();
					break;
				default:
					airStrikes = 3;
					break;
				}
			}
			
			// levelIndex now names the next story script; savedProgress and savedLevel are updated
			// only while it is below 9.
			++levelIndex;
			if (levelIndex < 9) {
				savedProgress = 5;
				savedLevel = levelIndex;
			}
			
			saveGame();
			
			leftIcon = 0;
			rightIcon = 1;
			break;
		case 7:
			leftIcon = 0;
			rightIcon = -1;
			break;
		default:
			break;
		}
		
		clearKeys();
		System.gc();
		
		needsRedraw = true;
	}
	
	/**
	 * Runs one frame. A pending state change takes the whole frame. Otherwise the newest key press
	 * is put in pressedKeys, a paused game waits for key 5, and the current state is updated.
	 */
	public final void update() {
		if (targetState != currentState) {
			changeState();
			return;
		}
		
		pressedKeys = pendingKeys;
		
		if (paused) {
			if (pressedKeys != 2048) {
    			return;
    		}
			
			resumeGame();
		}
		
		if (dialogOpen) {
			scrollDialog();
		}
		
		switch (currentState) {
		case 0:
			// With startState 1, the boot state opens the menu with action 2 while no language is
			// saved and with action 3 once one is.
			if (startState == 1) {
				targetState = 2;
			} else {
				targetState = startState;
			}
			
			if (targetState == 2) {
				if (language == -1) {
					nextAction = 2;
				} else {
					nextAction = 3;
				}
			}
			break;
		case 1:
			updateIntro();
			break;
		case 2:
			if (menuScene != null) {
				menuScene.update();
			}
			break;
		case 4:
			if (levelScene == null) {
				break;
			}
			
			levelScene.update();
			break;
		case 5:
			updateStep();
			break;
		case 6:
			// Tally screen: key 5, fire or the key mapped to 32 continues into the next story
			// script, and the key mapped to 64 returns to the menu with action 4.
			if ((pressedKeys & (2048 | 32 | 16)) != 0) {
				targetState = 5;
			} else {
				if ((pressedKeys & 64) != 0) {
					targetState = 2;
					nextAction = 4;
				}
			}
			break;
		case 7:
			if ((pressedKeys & 32) != 0) {
				targetState = 2;
				nextAction = 4;
			}
			break;
		case 8:
			stopMusic();
			midlet.exit();
			break;
		}
		
		// pendingKeys is cleared only when no new key arrived during this update, so a press made
		// mid-frame is kept for the next one.
		if (pressedKeys == pendingKeys) {
			pendingKeys = 0;
		}
		
		System.gc();
	}
	
	/**
	 * Draws the current state, then the dialog and the HUD on top. While paused, only a black
	 * screen with the prompt lines is drawn.
	 */
	public final void render(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		if (paused) {
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			font.drawLines(graphics, promptLines, 0, promptLines.length, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		
		switch (currentState) {
		case 0:
			break;
		case 1:
			drawIntro(graphics);
			break;
		case 2:
			if (needsRedraw && menuScene != null) {
				menuScene.render(graphics);
			}
			break;
		case 4:
			if (levelScene != null) {
				levelScene.render(graphics);
			}
			break;
		case 5:
			if (needsRedraw) {
				drawStep(graphics);
			}
			break;
		case 6:
			String[] itemLines = new String[2];
			
			String footerText = "";
			String scoreText = new StringBuffer().append(loadString(66)).append(" ").append(score).toString();
			itemLines[0] = new StringBuffer().append(" ").append(killedSoldiers).append(" / ").append(totalSoldiers).toString();
			itemLines[1] = new StringBuffer().append(" ").append(killedVehicles).append(" / ").append(totalVehicles).toString();
			
			if (killedSoldiers == totalSoldiers && killedVehicles == totalVehicles) {
				footerText = new StringBuffer().append(loadString(67)).append("\n").toString();
				
				// levelIndex was already increased on entering state 6, so the level just finished
				// is levelIndex - 1, which matches the bonus chosen in changeState.
				switch (levelIndex - 1) {
				case 2:
				case 5:
				case 8:
					if (lives < 4) {
						footerText += loadString(69);
					}
					break;
				default:
					footerText += loadString(68);
					break;
				}
				
				footerText += "\n\n";
			}
			
			if (levelIndex < 9) {
				footerText += loadString(11);
			}
			
			String[] footerLines = font.wrapText(footerText, screenWidth);
			
			int headerHeight = font.baselineGap + (edgeTile.getHeight() >> 1);
			
			tallyIcons.setAnimation(0);
			// Two rows, each one edge tile plus one icon high: << binds more loosely than +, so
			// this is (edge + icon) * 2.
			int itemsHeight = edgeTile.getHeight() + tallyIcons.height << 1;
			int footerHeight = footerLines.length * font.lineHeight;
			
			// Centres the header, the icon rows and the footer vertically as one block.
			int y = screenHeight - headerHeight - itemsHeight - footerHeight >> 1;
			int lineY = y + headerHeight;
			int statsY = lineY + itemsHeight;
			
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			font.drawText(graphics, scoreText, screenWidth - font.measureWidth(scoreText) >> 1, y);
			
			for (int i = 0; i < screenWidth; i += edgeTile.getWidth()) {
				graphics.drawImage(edgeTile, i, lineY, Graphics.TOP | Graphics.LEFT);
			}
			
			int iconX = screenWidth >> 1;
			int iconY = lineY + edgeTile.getHeight();
			
			for (int i = 0; i < itemLines.length; ++i) {
				tallyIcons.setAnimation(i);
				iconY += tallyIcons.height;
				
				tallyIcons.draw(graphics, iconX, iconY);
				
				font.drawText(graphics, itemLines[i], iconX, iconY - font.baselineGap);
			}
			
			for (int i = 0; i < screenWidth; i += edgeTile.getWidth()) {
				graphics.drawImage(edgeTile, i, iconY, Graphics.TOP | Graphics.LEFT);
			}
			
			font.drawLines(graphics, footerLines, 0, footerLines.length, screenWidth >> 1, statsY, Graphics.TOP | Graphics.HCENTER);
			break;
		case 7:
			graphics.setColor(0);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			String finishText = loadString(23);
			
			int textX = screenWidth - font.measureWidth(finishText) >> 1;
			int textY = screenHeight >> 1;
			
			font.drawText(graphics, finishText, textX, textY);
			break;
			
		case 8:
			break;
		default:
			break;
		}
		
		if (dialogOpen) {
			drawDialog(graphics);
		}
		
		drawHud(graphics);
	}

	public static void vibrate() {
		Resources.vibrate(150, 1);
	}

	public static void stopVibrate() {
		Resources.stopVibrate();
	}
	
	private static void vibrateShort() {
		Resources.vibrate(150, 1);
	}
	
	public static void stopVibrateShort() {
		Resources.stopVibrate();
	}
	
	/**
	 * Maps a key code to the bit masks used across the game: digits 2, 4, 6 and 8 give directions,
	 * 1, 3, 7 and 9 give diagonal pairs, and other keys get bits of their own. Unlisted codes fall
	 * back to the platform game action, and anything unmapped or rejected by getGameAction gives
	 * 0.
	 */
	private int keyToMask(int keyCode) {
		try {
			switch (keyCode) {
			case KEY_NUM1:
				return 1 | 2;
			case KEY_NUM2:
				return 1;
			case KEY_NUM3:
				return 1 | 4;
			case KEY_NUM4:
				return 2;
			case KEY_NUM6:
				return 4;
			case KEY_NUM7:
				return 2 | 8;
			case KEY_NUM8:
				return 8;
			case KEY_NUM9:
				return 4 | 8;
			case KEY_NUM0:
				return 1024;
			case -1:
				return 32;
			case -4:
				return 64;
			case KEY_POUND:
				return 256;
			case KEY_NUM5:
				return 2048;
			case KEY_STAR:
				return 128;
			default:
				switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case LEFT:
					return 2;
				case RIGHT:
					return 4;
				case DOWN:
					return 8;
				case FIRE:
					return 16;
				}
			}
		} catch (Exception ex) {
		}
		
		return 0;
	}
	
	private static void clearKeys() {
		heldKeys = 0;
		pendingKeys = 0;
		pressedKeys = 0;
	}
	
	public final void keyDown(int keyCode) {
		// The cheat sees the raw key code before it is mapped.
		checkCheat(keyCode);
		
		int mask = keyToMask(keyCode);
		heldKeys |= mask;
		
		pendingKeys = mask;
	}

	public final void keyUp(int keyCode) {
		heldKeys &= ~keyToMask(keyCode);
	}
	
	/**
	 * Does nothing if already paused; clears keys so nothing pressed before the pause reaches the
	 * game after resume.
	 */
	private static void pauseGame() {
		if (paused) {
			return;
		}
		
		stopMusic();
		
		clearKeys();
		paused = true;
	}
	
	/**
	 * Restarts looped music only for the menu when its music was on, or for a level that has not
	 * finished.
	 */
	private static void resumeGame() {
		needsRedraw = true;
		
		clearKeys();
		
		if ( ( (currentState == 2 && menuScene != null && menuScene.musicPlaying) || (currentState == 4 && !levelScene.finished) )) {
			playMusic(true);
		}
		
		paused = false;
	}
	
	public final void onShow() {
		vibrateShort();
		System.gc();
	}

	public final void onHide() {
		// Hiding the canvas pauses only after the first state has been built.
		if (currentState != -1) {
			pauseGame();
		}
		
		System.gc();
	}
	
	/**
	 * Later layouts use the new size, but pages already wrapped keep their old widths until they
	 * are rebuilt.
	 */
	public final void onResize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}
	
	private static long currentTime() {
		return System.currentTimeMillis();
	}
	
	public static DataInputStream openDataStream(int resourceId) {
		return new DataInputStream(new ByteArrayInputStream(loadBytes(resourceId)));
	}
	
	/**
	 * Loads through Device under the current stage number, the same number passed to
	 * Device.releaseStage when the state is left.
	 */
	public static Image loadImage(int resourceId) {
		return Device.loadImage(resourceId, stage);
	}
	
	private static byte[] loadBytes(int resourceId) {
		return Device.loadBytes(resourceId, stage);
	}
	
	public static String loadString(int resourceId) {
		return Device.loadString(resourceId, 0);
	}
	
	/**
	 * Language -1 (none saved) loads language 0; the prompt is rewrapped to the screen width in
	 * the new language.
	 */
	public static void loadTexts(int language) {
		if (language == -1) {
			language = 0;
		}
		
		Device.loadTexts(language);
		promptLines = font.wrapText(loadString(24), screenWidth);
	}
	
	private static void initHud() {
		hudIcons = new Sprite(77, 76);
	}
	
	/**
	 * Each icon sits 1 px from the bottom edge and 1 px from its side of the screen.
	 */
	private static void drawHud(Graphics graphics) {
		if (leftIcon != -1) {
			hudIcons.setFrame(leftIcon);
			hudIcons.draw(graphics, 1, screenHeight - 1 - hudIcons.height);
		}
		
		if (rightIcon != -1) {
			hudIcons.setFrame(rightIcon);
			hudIcons.draw(graphics, screenWidth - 1 - hudIcons.width, screenHeight - 1 - hudIcons.height);
		}
	}
	
	/**
	 * Draws the dialog box at x, y: a black fill, columns of border tiles on both sides and rows
	 * of edge tiles at top and bottom, all clipped to the box; the full-screen clip is restored
	 * afterwards.
	 */
	private static void drawFrame(Graphics graphics, int x, int y) {
		int right = x + dialogWidth;
		int bottom = y + dialogHeight;
		
		graphics.setClip(x, y, dialogWidth, dialogHeight);
		
		graphics.setColor(0);
		graphics.fillRect(x, y, dialogWidth, dialogHeight);
		
		if (borderTile != null) {
			for (int by = y; by < bottom; by += borderTile.getHeight()) {
				graphics.drawImage(borderTile, x, by, 0);
				graphics.drawImage(borderTile, right - borderTile.getWidth(), by, 0);
			}
		}
		
		if (edgeTile != null) {
			for (int bx = x; bx < right; bx += edgeTile.getWidth()) {
				graphics.drawImage(edgeTile, bx, y, 0);
				graphics.drawImage(edgeTile, bx, bottom - edgeTile.getHeight(), 0);
			}
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
}
