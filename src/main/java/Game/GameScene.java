/*
 * Runs one mission of a side-scrolling shooting game in which the player steers an aim point over
 * a parallax background while scripted recipes spawn actors, mostly just outside the screen edges.
 * loadStage must run first: it builds the sprites, background layers, empty actor list and music,
 * and leaves the scene in the stage intro. Each frame, update does one of three things: it drives
 * the pause menu, waits on an open dialog, or runs runScript, then updateGame, then every actor's
 * update. That order lets actors calling isShot see the hitPending flag updateGame set for the
 * frame. render draws the background, the actors and the HUD, or only the menu when it is open.
 * Play is a small state machine changed through setState, and the actor list, layer arrays and
 * screen bounds are static and shared.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
   /**
    * State codes held in state: setState runs each one's entry actions, and updateGame's switch
    * runs its per-frame logic.
    */
   private static final int STATE_PLAYING = 0;
   private static final int STATE_FIRING = 1;
   private static final int STATE_HIT = 2;
   private static final int STATE_LEVEL_CLEAR = 3;
   private static final int STATE_STAGE_INTRO = -1;
   private static final int STATE_PLAYER_DEAD = 4;
   private static final int STATE_GAME_OVER = 5;
   private static final int STATE_RAGE = 6;
   // Five ints per layer: type (0 = image, 1 = fill colour), image id or colour, overlap, parallax percent, scroll speed.
   private static final int[][] levelData = new int[][]{{1, 11388630, 0, 0, 0}, {1, 11388630, 0, 0, 0}, {1, 2190154, 0, 0, 0}, {1, 12045271, 0, 0, 0}, {0, 125, 0, 100, 0, 1, 4318975, 0, 0, 0}, {0, 124, 17, 100, 0, 1, 4318975, 0, 0, 0}};
   /**
    * Static per-layer arrays filled by loadLevelLayers, one entry per five-int group of the chosen
    * levelData row, shared by every GameScene.
    */
   private static Image[] layerImages = null;
   /**
    * Horizontal scroll of each layer in 8.8 fixed point; drawBackground moves it by layerSpeeds
    * each frame and uses only its whole-pixel part.
    */
   private static int[] layerOffsets = null;
   private static int[] layerSpeeds = null;
   /**
    * Screen y of each layer's bottom edge before the view's vertical offset; a fill layer uses the
    * next layer's value as its top.
    */
   private static int[] layerYs = null;
   /**
    * Parallax percent: at 100 a layer moves one pixel for each pixel of viewX.
    */
   private static int[] layerFactors = null;
   /**
    * Fill colour from the last type-1 layer of the row; 0 when the row has none.
    */
   private static int layerColor = 0;
   private Sprite hudSprite;
   /**
    * Frames in the current state: intro, hit, dead and clear count up from 0, while game over and
    * rage count down from 80.
    */
   private int stateTimer;
   private int frameCounter;
   private Sprite playerSprite;
   private int playerX;
   private int playerY;
   /**
    * Consecutive frames the aim point has moved, capped at 4; at 4 the step size doubles.
    */
   private int moveCount;
   /**
    * Set only on STATE_FIRING frames and cleared by the first isShot call that lands, so each
    * firing frame scores at most one hit.
    */
   private boolean hitPending;
   private Sprite overlaySprite;
   private int state;
   /**
    * Protection frames after a hit or a lost life; hitPlayer does nothing while this is above
    * zero, and drawHud skips the overlay on odd values.
    */
   private int cooldown = 0;
   /**
    * First overlay animation of the current group of three stages; setState adds 0, 1 or 2 to it.
    */
   private int overlayBase;
   /**
    * Recomputed at the end of each updateGame; while true the special key starts STATE_RAGE
    * instead of using air strikes or grenades.
    */
   private boolean rageReady;
   /**
    * Set true by updateGame and false by isShot whenever the aim point is over an actor, so
    * effects are hidden on frames spent aiming at something.
    */
   private boolean drawEffects;
   private Sprite[] effectSprites;
   /**
    * Two effect slots of four ints each: effect sprite index (-1 when empty), x, y and frame.
    */
   private int[] effectSlots = new int[8];
   /**
    * Frame counter used in FIRING and RAGE; an effect is placed every third frame.
    */
   private int beatTick;
   private int effectIndex;
   // Seven ints per spawn: tick, actor kind, subtype, height above the bottom, target offset, x offset, placement.
   private final int[] spawnRecipe1 = new int[]{0, 6, 0, 76, 0, 0, 0};
   private final int[] spawnRecipe2 = new int[]{0, 6, 0, 76, 0, 0, 1};
   /**
    * Example: target offset -40 with placement 0 ends up as screenWidth/2 - 40, because runScript
    * adds half the screen width.
    */
   private final int[] spawnRecipe3 = new int[]{0, 6, 0, 76, -40, 0, 0};
   private final int[] spawnRecipe4 = new int[]{0, 6, 0, 76, 40, 0, 1};
   private final int[] spawnRecipe5 = new int[]{0, 6, 3, 76, -40, 0, 0};
   private final int[] spawnRecipe6 = new int[]{0, 6, 3, 76, 40, 0, 1};
   /**
    * Three spawns at tick 0: x offsets 0, 20 and 40 stagger them further past the left edge, and
    * targets 0, -20 and -40 spread them apart.
    */
   private final int[] spawnRecipe7 = new int[]{0, 6, 0, 76, 0, 0, 0, 0, 6, 0, 76, -20, 20, 0, 0, 6, 0, 76, -40, 40, 0};
   private final int[] spawnRecipe8 = new int[]{0, 6, 0, 76, 0, 0, 1, 0, 6, 0, 76, 20, 20, 1, 0, 6, 0, 76, 40, 40, 1};
   /**
    * Negative kinds such as -3 spawn nothing in runScript but still take their seven-int slot; the
    * remaining entries wait until scriptDelay reaches 80.
    */
   private final int[] spawnRecipe9 = new int[]{0, -3, 1, 74, 0, 0, 2, 0, -3, 1, 74, 0, 40, 2, 80, 6, 0, 76, 0, 0, 0, 80, 6, 0, 76, -20, 20, 0, 80, 6, 0, 76, -40, 40, 0};
   private final int[] spawnRecipe10 = new int[]{0, -3, 1, 74, 0, 0, 2, 0, -3, 1, 74, 0, 40, 2, 0, 17, 0, 120, 0, 0, 0, 0, 6, 0, 76, 0, 0, 1, 0, 6, 0, 76, 20, 20, 1, 0, 6, 0, 76, 40, 40, 1};
   private final int[] spawnRecipe11 = new int[]{0, -1, 0, 40, 0, 0, 2, 80, 6, 0, 76, 0, 0, 0, 80, 6, 0, 76, -20, 20, 0, 80, 6, 0, 76, -40, 40, 0};
   private final int[] spawnRecipe12 = new int[]{0, -1, 0, 40, 0, 0, 2, 80, 6, 0, 76, 0, 0, 1, 80, 6, 0, 76, 20, 20, 1, 80, 6, 0, 76, 40, 40, 1};
   private final int[] spawnRecipe13 = new int[]{0, 6, 0, 76, 0, 0, 0, 0, 6, 0, 76, -20, 20, 0, 0, 6, 0, 76, -40, 40, 0, 0, 5, 2, 40, 0, 0, 0};
   private final int[] spawnRecipe14 = new int[]{0, 6, 0, 76, 0, 0, 1, 0, 6, 0, 76, 20, 20, 1, 0, 6, 0, 76, 40, 40, 1, 0, 5, 2, 40, 0, 20, 1};
   /**
    * Target is half the screen width, read at construction; placement 0 then adds another half, so
    * the target becomes the full width.
    */
   private final int[] spawnRecipe15 = new int[]{0, 16, 0, 76, GameCanvas.screenWidth >> 1, 0, 0};
   private final int[] spawnRecipe16 = new int[]{0, 17, 0, 120, 0, 0, 0, 0, 6, 0, 76, 0, 0, 0};
   private final int[] spawnRecipe17 = new int[]{0, -1, 0, 40, 0, 0, 0};
   private final int[] spawnRecipe18 = new int[]{0, 3, 16, 0, 40, 0, 3};
   private final int[] spawnRecipe19 = new int[]{0, 3, 17, 0, 40, 0, 3};
   private final int[] spawnRecipe20 = new int[]{0, 6, 0, 76, -20, 0, 0, 0, 6, 3, 76, -40, 20, 0, 20, 6, 0, 76, 20, 0, 1, 20, 6, 3, 76, 40, 20, 1, 30, 5, 2, 40, -40, 0, 0, 40, 5, 2, 40, 40, 0, 1};
   private final int[] spawnRecipe21 = new int[]{0, 16, 0, 76, GameCanvas.screenWidth >> 1, 0, 0, 80, 6, 0, 76, -20, 0, 0, 100, 5, 2, 40, 0, 0, 0, 190, 6, 0, 76, -40, 20, 0};
   private final int[] spawnRecipe22 = new int[]{0, 16, 0, 76, GameCanvas.screenWidth >> 1, 0, 0, 80, 6, 0, 76, -20, 0, 0, 190, 6, 0, 76, -40, 20, 0, 250, 5, 2, 40, 40, 0, 1, 300, 5, 2, 40, -40, 0, 0};
   private final int[] spawnRecipe23 = new int[]{0, 16, 0, 76, GameCanvas.screenWidth >> 1, 0, 0, 80, 6, 0, 76, -20, 0, 0, 190, 6, 0, 76, -40, 20, 0, 250, 5, 2, 40, 40, 0, 1, 300, 5, 2, 40, -40, 0, 0, 300, 17, 0, 120, 0, 0, 0};
   private final int[] spawnRecipe24 = new int[]{0, -1, 0, 40, 0, 0, 0, 200, 17, 0, 120, 0, 0, 0};
   private final int[] spawnRecipe25 = new int[]{0, -1, 0, 40, 0, 0, 0, 200, 17, 0, 120, 20, 0, 0, 400, 17, 0, 120, -20, 0, 0};
   private final int[] spawnRecipe26 = new int[]{0, -1, 1, 40, 0, 0, 0, 0, -1, 1, 86, 0, 0, 0};
   private final int[] spawnRecipe27 = new int[]{0, 6, 0, 86, 0, 0, 0, 20, 5, 0, 35, -40, 0, 0, 40, -2, 0, 125, 40, 0, 0};
   private final int[] spawnRecipe28 = new int[]{0, 6, 0, 86, 0, 0, 1, 20, 5, 0, 35, 40, 0, 1, 40, -2, 0, 125, -40, 0, 1};
   private final int[] spawnRecipe29 = new int[]{0, 6, 0, 86, -40, 0, 0, 20, -2, 0, 125, 40, 0, 1};
   private final int[] spawnRecipe30 = new int[]{0, 6, 0, 86, 40, 0, 1, 20, -2, 0, 125, -40, 0, 0};
   private final int[] spawnRecipe31 = new int[]{0, 6, 3, 86, -40, 0, 0, 0, 6, 3, 86, 40, 0, 1};
   private final int[] spawnRecipe32 = new int[]{0, 5, 0, 35, 40, 0, 0, 0, 6, 0, 86, 40, 0, 0, 0, -2, 0, 125, 40, 0, 0};
   private final int[] spawnRecipe33 = new int[]{0, 6, 0, 86, 0, 0, 0, 0, 6, 0, 86, -20, 20, 0, 0, 6, 0, 86, -40, 40, 0};
   private final int[] spawnRecipe34 = new int[]{0, 6, 0, 86, 0, 0, 1, 0, 6, 0, 86, 20, 20, 1, 0, 6, 0, 86, 40, 40, 1};
   private final int[] spawnRecipe35 = new int[]{0, -3, 0, 86, 0, 0, 2, 0, -3, 0, 86, 0, 40, 2, 80, 6, 0, 86, 0, 0, 0, 80, 6, 0, 86, -20, 20, 0, 80, 6, 0, 86, -40, 40, 0};
   private final int[] spawnRecipe36 = new int[]{0, -3, 0, 86, 0, 0, 2, 0, -3, 0, 86, 0, 40, 2, 0, 17, 0, 120, 0, 0, 0, 0, 6, 0, 86, 0, 0, 1, 0, 6, 0, 86, 20, 20, 1, 0, 6, 0, 86, 40, 40, 1};
   private final int[] spawnRecipe37 = new int[]{80, 6, 0, 86, 0, 0, 0, 80, 6, 0, 86, -20, 20, 0, 80, 6, 0, 86, -40, 40, 0};
   private final int[] spawnRecipe38 = new int[]{80, 6, 0, 86, 0, 0, 1, 80, 6, 0, 86, 20, 20, 1, 80, 6, 0, 86, 40, 40, 1};
   private final int[] spawnRecipe39 = new int[]{0, 5, 0, 35, 0, 0, 0, 0, 6, 0, 86, 0, 0, 0, 0, 6, 0, 86, -20, 20, 0, 0, 6, 0, 86, -40, 40, 0};
   private final int[] spawnRecipe40 = new int[]{0, 5, 0, 35, 0, 20, 1, 0, 6, 0, 86, 0, 0, 1, 0, 6, 0, 86, 20, 20, 1, 0, 6, 0, 86, 40, 40, 1};
   private final int[] spawnRecipe41 = new int[]{0, 16, 0, 86, GameCanvas.screenWidth, 0, 0};
   private final int[] spawnRecipe42 = new int[]{0, 17, 0, 120, 0, 0, 0, 0, 6, 0, 86, 0, 0, 0};
   private final int[] spawnRecipe43 = new int[]{0, -1, 0, 35, 0, 0, 0};
   private final int[] spawnRecipe44 = new int[]{0, 3, 0, 0, 35, 0, 3};
   private final int[] spawnRecipe45 = new int[]{0, 3, 1, 0, 35, 0, 3};
   private final int[] spawnRecipe46 = new int[]{0, -3, 0, 86, 0, 0, 2, 0, -3, 0, 86, 0, 40, 2, 0, -2, 0, 125, -40, 0, 0, 0, 6, 0, 86, 0, 0, 1, 0, 6, 0, 86, 20, 20, 1, 0, 6, 0, 86, 40, 40, 1};
   private final int[] spawnRecipe47 = new int[]{0, -2, 0, 125, -40, 0, 0, 0, 6, 0, 86, 0, 0, 0};
   private final int[] spawnRecipe48 = new int[]{0, 5, 0, 35, -40, 0, 0, 0, 5, 0, 35, 40, 0, 1, 20, 6, 0, 86, -20, 0, 0, 20, 6, 3, 86, -40, 20, 0, 30, 6, 0, 86, 20, 0, 1, 40, 6, 3, 86, 40, 20, 1};
   private final int[] spawnRecipe49 = new int[]{0, -1, 0, 75, 0, 0, 0};
   private final int[] spawnRecipe50 = new int[]{0, 6, 0, 86, 0, 0, 0, 20, 5, 0, 35, -40, 0, 0};
   private final int[] spawnRecipe51 = new int[]{0, 22, 0, 72, 0, 0, 0, 0, 17, 0, 110, 40, 0, 0, 60, -6, 0, 40, -40, 0, 0};
   private final int[] spawnRecipe52 = new int[]{0, 22, 0, 72, 0, 0, 1, 0, 17, 0, 110, -40, 0, 0, 100, -6, 0, 40, 40, 0, 1};
   private final int[] spawnRecipe53 = new int[]{0, 22, 0, 72, -40, 0, 0, 0, 17, 0, 110, 40, 0, 0, 80, 22, 0, 72, 40, 0, 1};
   private final int[] spawnRecipe54 = new int[]{0, 22, 0, 72, 40, 0, 1, 0, 17, 0, 110, -40, 0, 0, 80, 22, 0, 72, -40, 0, 0};
   private final int[] spawnRecipe55 = new int[]{0, 22, 3, 72, -40, 0, 0, 0, 22, 3, 72, 40, 0, 1};
   private final int[] spawnRecipe56 = new int[]{0, -6, 0, 40, 40, 0, 0, 0, 22, 0, 72, 40, 0, 0, 0, 17, 0, 110, 40, 0, 0};
   private final int[] spawnRecipe57 = new int[]{0, 22, 0, 72, 0, 0, 0, 0, 22, 0, 72, -20, 20, 0, 0, 22, 0, 72, -40, 40, 0};
   private final int[] spawnRecipe58 = new int[]{0, 22, 0, 72, 0, 0, 1, 0, 22, 0, 72, 20, 20, 1, 0, 22, 0, 72, 40, 40, 1};
   private final int[] spawnRecipe59 = new int[]{0, 1, 0, 72, 0, 0, 2, 0, -5, 0, 72, 0, 0, 2, 0, -5, 0, 72, 0, 40, 2, 0, 22, 0, 72, 0, 0, 0, 0, 22, 0, 72, -20, 20, 0, 0, 22, 0, 72, -40, 40, 0};
   private final int[] spawnRecipe60 = new int[]{0, -5, 0, 72, 0, 0, 2, 0, -5, 0, 72, 0, 40, 2, 0, 22, 0, 72, 0, 0, 1, 0, 22, 0, 72, 20, 20, 1, 0, 22, 0, 72, 40, 40, 1};
   private final int[] spawnRecipe61 = new int[]{0, 22, 0, 72, 0, 0, 0, 0, 22, 0, 72, -20, 20, 0, 0, 22, 0, 72, -40, 40, 0};
   private final int[] spawnRecipe62 = new int[]{0, 22, 0, 72, 0, 0, 1, 0, 22, 0, 72, 20, 20, 1, 0, 22, 0, 72, 40, 40, 1};
   private final int[] spawnRecipe63 = new int[]{0, -6, 0, 40, 0, 0, 0, 0, 22, 0, 72, 0, 0, 0, 0, 22, 0, 72, -20, 20, 0, 0, 22, 0, 72, -40, 40, 0};
   private final int[] spawnRecipe64 = new int[]{0, -6, 0, 40, 0, 20, 1, 0, 22, 0, 72, 0, 0, 1, 0, 22, 0, 72, 20, 20, 1, 0, 22, 0, 72, 40, 40, 1};
   private final int[] spawnRecipe65 = new int[]{0, 17, 0, 110, -40, 0, 0, 50, 17, 0, 110, 40, 0, 1, 120, 22, 0, 72, 0, 0, 0};
   private final int[] spawnRecipe66 = new int[]{0, -6, 3, 40, 40, 0, 1, 0, -1, 0, 72, 0, 0, 0, 60, 17, 0, 110, 40, 0, 0, 100, 22, 3, 72, 40, 0, 1};
   private final int[] spawnRecipe67 = new int[]{0, -1, 0, 40, 0, 0, 0, 60, 22, 3, 72, -40, 0, 0, 80, 22, 3, 72, 40, 0, 1, 100, 17, 0, 110, 40, 0, 0};
   private final int[] spawnRecipe68 = new int[]{0, 8, 0, 40, 0, 0, 0};
   private final int[] spawnRecipe69 = new int[]{0, 3, 0, 0, 40, 0, 3};
   private final int[] spawnRecipe70 = new int[]{0, 3, 1, 0, 40, 0, 3};
   /**
    * Indexed by loadScriptStep: stage-script entries map straight in for stages 0-2, with 26 added
    * for stages 3-5 and 50 for stages 6-8.
    */
   private final int[][] spawnRecipes = {spawnRecipe1, spawnRecipe2, spawnRecipe3, spawnRecipe4, spawnRecipe5, spawnRecipe6, spawnRecipe7, spawnRecipe8, spawnRecipe9, spawnRecipe10,
           spawnRecipe11, spawnRecipe12, spawnRecipe13, spawnRecipe14, spawnRecipe15, spawnRecipe16, spawnRecipe17, spawnRecipe18, spawnRecipe19, spawnRecipe20,
           spawnRecipe21, spawnRecipe22, spawnRecipe23, spawnRecipe24, spawnRecipe25, spawnRecipe26, spawnRecipe27, spawnRecipe28, spawnRecipe29, spawnRecipe30,
           spawnRecipe31, spawnRecipe32, spawnRecipe33, spawnRecipe34, spawnRecipe35, spawnRecipe36, spawnRecipe37, spawnRecipe38, spawnRecipe39, spawnRecipe40,
           spawnRecipe41, spawnRecipe42, spawnRecipe43, spawnRecipe44, spawnRecipe45, spawnRecipe46, spawnRecipe47, spawnRecipe48, spawnRecipe49, spawnRecipe50,
           spawnRecipe51, spawnRecipe52, spawnRecipe53, spawnRecipe54, spawnRecipe55, spawnRecipe56, spawnRecipe57, spawnRecipe58, spawnRecipe59, spawnRecipe60,
           spawnRecipe61, spawnRecipe62, spawnRecipe63, spawnRecipe64, spawnRecipe65, spawnRecipe66, spawnRecipe67, spawnRecipe68, spawnRecipe69, spawnRecipe70};
   // Per stage: entries with bit 0x8000 set are markers (0xC000 turns scrolling on), the rest index spawnRecipes.
   private final int[][] stageScripts = {
           {32768, 0, 1, 2, 3, 4, 5, 6, 7, 17, 15, 1, 12, 13, 0, 1, 15, 49152, 18, 8, 9, 10, 11, 17, 19, 9, 10, 8, 32768, 17, 15, 1, 12, 13, 0, 1, 15, 3, 17, 4, 5, 6, 7, 1, 2, 12, 49152, 18, 11, 19, 8, 9, 17, 10, 8, 19, 11},
           {49152, 17, 16, 32768, 14, 49152, 18, 23, 32768, 20, 49152, 17, 23, 32768, 21, 49152, 18, 24, 32768, 22},
           {49152, 25},
           {32768, 0, 1, 2, 3, 4, 17, 5, 6, 7, 20, 1, 17, 12, 13, 0, 1, 4, 49152, 18, 8, 19, 10, 11, 8, 19, 11, 10, 32768, 17, 20, 1, 12, 13, 0, 1, 4, 5, 17, 2, 3, 6, 7, 12, 13, 20, 49152, 18, 8, 19, 10, 11, 21, 10, 21, 19},
           {32768, 7, 15, 4, 12, 13, 6, 12, 13, 17, 7, 15, 13, 6, 7, 15, 4, 49152, 18, 10, 11, 9, 8, 21, 9, 11, 8, 32768, 17, 4, 6, 15, 7, 15, 4, 6, 7, 17, 13, 7, 15, 4, 6, 15, 7, 49152, 18, 10, 8, 21, 9, 11, 11, 9, 8},
           {32768, 22},
           {32768, 3, 4, 5, 0, 1, 15, 6, 7, 18, 14, 1, 0, 1, 2, 12, 13, 49152, 19, 10, 11, 8, 9, 11, 8, 10, 9, 32768, 18, 14, 1, 12, 13, 0, 1, 14, 3, 18, 4, 5, 6, 7, 16, 5, 3, 49152, 19, 9, 10, 11, 8, 10, 9, 11, 8},
           {32768, 0, 1, 2, 3, 4, 5, 6, 7, 18, 14, 1, 12, 13, 0, 1, 15, 49152, 19, 8, 9, 10, 11, 10, 9, 11, 8, 32768, 18, 14, 1, 12, 13, 0, 1, 14, 3, 18, 4, 5, 6, 7, 16, 14, 3, 49152, 19, 10, 11, 8, 9, 11, 10, 10, 11},
           {49152, 17}
   };
   /**
    * Recipe in play; -1 until the intro ends, which keeps runScript from spawning anything before
    * then.
    */
   public int scriptIndex = -1;
   /**
    * Offset of the next spawn entry inside the recipe, always a multiple of seven.
    */
   public int scriptStep;
   /**
    * Position in the stage's stageScripts row, markers included.
    */
   public int scriptPos;
   /**
    * Frames since the current recipe was loaded; an entry spawns on the frame its tick equals this
    * count.
    */
   public int scriptDelay;
   /**
    * Counted enemies of the current recipe; runScript moves to the next step only when this is
    * back to zero.
    */
   public int enemiesAlive;
   /**
    * False once every entry of the recipe has been spawned.
    */
   public boolean scriptActive;
   /**
    * While true, runScript advances scrollAccX each frame; stage-script markers switch it.
    */
   public boolean scrolling = true;
   /**
    * Maps a stage index to a levelData row and to a branch of updateGame's height bands.
    */
   private static int[] sceneryMap;
   /**
    * Scroll position of the screen centre in 8.8 fixed point; update derives viewX and viewY from
    * it.
    */
   private int scrollAccX;
   private int scrollAccY;
   /**
    * World x of the screen's left edge, added to screen coordinates by isShot and the spawner; -1
    * after resetScene until the first update, which render checks.
    */
   public int viewX;
   public int viewY;
   /**
    * Screen bounds copied by the constructor; screenW and screenH centre the view on the scroll
    * accumulators.
    */
   public static int screenY;
   public static int screenX;
   public static int screenW;
   public static int screenH;
   /**
    * Sentinel head of a circular, doubly linked actor list; when the list is empty, the head links
    * to itself.
    */
   public static Actor actorList;
   public boolean menuOpen;
   // The mission is cleared or lost: a resume does not restart its music.
   public boolean finished;
   /**
    * Dialog flag saved when the pause menu opens and restored on resume.
    */
   public boolean dialogWasOpen;
   /**
    * Values 0-3 select a pause-menu item; 80 and 81 show the wrapped text pages opened from items
    * 2 and 3.
    */
   private int menuCursor;
   /**
    * Soft-key icons saved on opening the menu so that resume can put them back.
    */
   private int savedLeftIcon;
   private int savedRightIcon;
   private String[] menuTexts;

   /**
    * Builds the layer arrays from levelData[level], starting at the screen bottom and stacking
    * each image layer above the previous one. A negative level yields no layers and leaves the
    * arrays from the last call in place, though layerColor is still reset.
    */
   private static void loadLevelLayers(int level) {
      int count = 0;
      if (level >= 0) {
         // Each layer takes five ints, so a ten-int row yields two layers.
         count = levelData[level].length / 5;
      }

      if (count > 0) {
         layerImages = new Image[count];
         layerOffsets = new int[count];
         layerYs = new int[count];
         layerSpeeds = new int[count];
         layerFactors = new int[count];
      }

      layerColor = 0;
      // Running bottom edge for the next image layer.
      int y = GameCanvas.screenHeight;

      for(int index = 0; index < count; ++index) {
         layerFactors[index] = levelData[level][index * 5 + 3];
         layerSpeeds[index] = levelData[level][index * 5 + 4];
         layerOffsets[index] = 0;
         layerYs[index] = y;
         layerImages[index] = null;
         switch(levelData[level][index * 5 + 0]) {
            case 0:
               int imageId;
               if ((imageId = levelData[level][index * 5 + 1]) != -1) {
                  layerImages[index] = GameCanvas.loadImage(imageId);
                  // The next layer's bottom is this image's top plus its overlap: a 60-pixel image
                  // with overlap 17 raises it by 43.
                  y -= layerImages[index].getHeight() - levelData[level][index * 5 + 2];
               }
               break;
            case 1:
               // Only the colour is kept; the layer's image stays null, which drawBackground
               // treats as a fill.
               layerColor = levelData[level][index * 5 + 1];
         }
      }

   }

   /**
    * Draws layers from last to first, so earlier table entries land on top, advancing each image
    * layer's scroll as it goes.
    */
   private void drawBackground(Graphics graphics) {
      if (layerImages == null) {
         return;
      }
      int count;
      for (int index = (count = layerImages.length) - 1; index >= 0; --index) {
         if (layerImages[index] != null) {
            int offset = 0;
            int sourceWidth = 0;
            int destY = 0;
            sourceWidth = layerImages[index].getWidth();
            // Subtracts the layer speed, then wraps the 8.8 offset back into range.
            layerOffsets[index] -= layerSpeeds[index];
            if (layerOffsets[index] < 0) {
               layerOffsets[index] += GameCanvas.screenWidth << 8;
            } else if (layerOffsets[index] > sourceWidth << 8) {
               layerOffsets[index] -= sourceWidth << 8;
            }
            // Equals -viewY while screenH matches the screen height, so layers rise as the view
            // moves down.
            destY = screenHeight() - (viewY + screenH);
            // Java's remainder keeps the dividend's sign, so a non-negative scroll starts in
            // (-width, 0]: viewX 250, factor 100 and a 176-pixel image give -74.
            offset = -(viewX * layerFactors[index] / 100 + (layerOffsets[index] >> 8)) % sourceWidth;
            // Tiles copies rightwards until the screen width is covered.
            while (offset < GameCanvas.screenWidth) {
               graphics.drawImage(layerImages[index], offset, layerYs[index] + destY, Graphics.BOTTOM | Graphics.LEFT);
               offset += sourceWidth;
            }
         } else if (layerColor != -1) {
            // A fill runs from the next layer's bottom edge to the screen bottom; in the last
            // position it has no next layer and paints the whole screen before the layers above it
            // are drawn.
            int nextY = index + 1 < count ? layerYs[index + 1] : 0;
            graphics.setColor(layerColor);
            graphics.fillRect(0, nextY, GameCanvas.screenWidth, GameCanvas.screenHeight - nextY);
         }
      }
   }

   /**
    * Creates the HUD, aim, overlay and effect sprites, centres the aim point and enters the stage
    * intro; it must run before any setState(STATE_PLAYING), which touches playerSprite.
    */
   private void initSprites() {
      hudSprite = new Sprite(108, 91);
      hudSprite.setAnimation(0);
      playerSprite = new Sprite(109, 92);
      playerSprite.setAnimation(0);
      overlaySprite = new Sprite(110, 93);

      playerX = GameCanvas.screenWidth >> 1;
      playerY = GameCanvas.screenHeight >> 1;
      moveCount = 0;
      // Integer division groups stages in threes: stage 4 gives 3 and stage 7 gives 6.
      overlayBase = GameCanvas.levelIndex / 3 * 3;
      // overlaySprite already exists here, so the intro's overlay animation is applied as well.
      setState(STATE_STAGE_INTRO);
      effectSprites = new Sprite[2];
      effectSprites[0] = new Sprite(119, 102);
      effectSprites[0].setAnimation(0);
      effectSprites[1] = new Sprite(120, 103);
      effectSprites[1].setAnimation(0);

      // Marks all eight ints empty; drawHud and updateGame test only the kind entry of each slot.
      for(int slot = 0; slot < this.effectSlots.length; ++slot) {
         this.effectSlots[slot] = -1;
      }

      this.effectIndex = 0;
      this.frameCounter = 0;
   }

   private void releaseSprites() {
      hudSprite = null;
      overlaySprite = null;
      playerSprite = null;
      effectSprites = null;
   }

   /**
    * Applies damage unless the player is already hit, dying, in game over or in rage, or still
    * within the post-hit cooldown.
    */
   public final void hitPlayer(int damage) {
      if (this.state == STATE_HIT || this.state == STATE_PLAYER_DEAD || this.state == STATE_GAME_OVER || this.state == STATE_RAGE) {
         return;
      } else if (this.cooldown <= 0) {
         GameCanvas.damage(damage);
         // Health at exactly 0 leads to STATE_PLAYER_DEAD; any other result gives the short hit
         // state.
         if (GameCanvas.health == 0) {
            setState(STATE_PLAYER_DEAD);
         } else {
            setState(STATE_HIT);
         }

      }
   }

   /**
    * Stores the new state and runs its entry actions, then picks the overlay animation if the
    * overlay sprite exists.
    */
   private void setState(int newState) {
      this.state = newState;
      switch(newState) {
      // Level clear also clears the cooldown so the overlay stops blinking, and it zeroes the
      // timer by falling into the next cases.
      case STATE_LEVEL_CLEAR:
         this.finished = true;
         this.cooldown = 0;
         // falls through
      case STATE_STAGE_INTRO:
      case STATE_HIT:
      case STATE_PLAYER_DEAD:
         this.stateTimer = 0;
         break;
      case STATE_PLAYING:
         this.playerSprite.setFrame(0);
         break;
      case STATE_FIRING:
         this.beatTick = 0;
         break;
      // updateGame counts this down before leaving the mission.
      case STATE_GAME_OVER:
         this.finished = true;
         this.stateTimer = 80;
         break;
      // Rage also counts down from 80, and beatTick restarts so effects come every third frame.
      case STATE_RAGE:
         this.beatTick = 0;
         this.stateTimer = 80;
      }

      // releaseSprites nulls the overlay; the state itself is applied all the same.
      if (this.overlaySprite == null) {
         return;
      }

      switch(newState) {
         case STATE_STAGE_INTRO:
         case STATE_PLAYING:
            this.overlaySprite.setAnimation(2 + this.overlayBase);
            this.overlaySprite.setFrame(0);
            break;
         case STATE_FIRING:
            this.overlaySprite.setAnimation(0 + this.overlayBase);
            break;
         case STATE_HIT:
            this.overlaySprite.setAnimation(2 + this.overlayBase);
            break;
         case STATE_LEVEL_CLEAR:
            this.overlaySprite.setAnimation(2 + this.overlayBase);
            this.overlaySprite.setFrame(0);
            break;
         case STATE_PLAYER_DEAD:
            // Dying uses the fixed animation 9 rather than the stage group; STATE_GAME_OVER has no
            // case here and keeps it.
            this.overlaySprite.setAnimation(9);
            break;
         case STATE_RAGE:
            this.overlaySprite.setAnimation(1 + this.overlayBase);
      }

   }

   /**
    * Per-frame player logic: advances the state machine, moves the aim point, handles the special
    * key, ages and places effects, and refreshes rageReady. update calls it after runScript and
    * before the actors update.
    */
   private void updateGame() {
      boolean movement = false;
      ++frameCounter;
      if (cooldown > 0) {
         --cooldown;
      }

      // Cleared every frame and set again only in STATE_FIRING, before any actor calls isShot.
      hitPending = false;
      switch(state) {
         case STATE_STAGE_INTRO:
            ++stateTimer;
            // After 40 intro frames the first script step loads and play starts.
            if (stateTimer == 40) {
               loadScriptStep();
               setState(STATE_PLAYING);
            }
            break;
         case STATE_PLAYING:
            movement = true;
            // Either fire key toggles between STATE_PLAYING and STATE_FIRING.
            if ((GameCanvas.pressedKeys & 0x810) != 0) {
               setState(STATE_FIRING);
            }
            break;
         case STATE_FIRING:
            movement = true;
            if (overlaySprite != null) {
               overlaySprite.update();
            }
            if ((GameCanvas.pressedKeys & 0x810) != 0) {
               setState(STATE_PLAYING);
            }
            hitPending = true;
            break;
         case STATE_HIT:
            movement = true;
            if (overlaySprite != null) {
               overlaySprite.update();
            }
            ++stateTimer;
            // The hit reaction lasts three frames, followed by 30 frames of cooldown.
            if (stateTimer == 3) {
               cooldown = 30;
               setState(STATE_PLAYING);
            }
            break;
         case STATE_LEVEL_CLEAR:
            ++stateTimer;
            if (stateTimer == 100) {
               // 100 frames after clearing, requests canvas state 6, the same request the cheat
               // key makes.
               GameCanvas.targetState = 6;
            }
            break;
         case STATE_PLAYER_DEAD:
            if (overlaySprite != null) {
               overlaySprite.update();
            }
            ++stateTimer;
            // At frame 9 the game either ends or a life is taken; at 18 play resumes with
            // cooldown. Game over changes the state, so frame 18 is then never reached.
            if (stateTimer == 18) {
               cooldown = 30;
               setState(STATE_PLAYING);
            } else if (stateTimer == 9) {
               if (GameCanvas.lives == 0) {
                  setState(STATE_GAME_OVER);
               } else {
                  GameCanvas.loseLife();
               }
            }
            break;
         case STATE_GAME_OVER:
            // The post-decrement tests the old value, so leaving takes 81 frames from the 80 set
            // by setState.
            if (stateTimer-- == 0) {
               GameCanvas.targetState = 2;
               GameCanvas.nextAction = 4;
            }
            break;
         case STATE_RAGE: {
            int screenHalfWidth;
            if (overlaySprite != null) {
               overlaySprite.update();
            }
            // Rage ends by recentring the aim point, emptying power and returning to STATE_FIRING.
            if (stateTimer-- == 0) {
               playerX = GameCanvas.screenWidth >> 1;
               playerY = GameCanvas.screenHeight >> 1;
               GameCanvas.power = 0;
               setState(STATE_FIRING);
            } else {
               // Every fourth frame the aim point jumps, and each actor in view, walked by prev
               // from the head, takes 3 damage.
               if ((frameCounter & 3) == 0) {
                  screenHalfWidth = GameCanvas.screenWidth >> 1;
                  // Both coordinates use half the screen width: with width 176 each is 44 plus
                  // randomInt(0, 88).
                  playerX = (screenHalfWidth >> 1) + GameCanvas.randomInt(0, screenHalfWidth);
                  playerY = (screenHalfWidth >> 1) + GameCanvas.randomInt(0, screenHalfWidth);
                  Actor actor = actorList.prev;
                  while (actor != actorList) {
                     if (actor.isInView()) {
                        actor.takeDamage(3);
                     }
                     actor = actor.prev;
                  }
               }
            }
         }
         break;
      }

      int oldX;
      int oldY;
      if (movement) {
         // The step is 2 pixels, or 4 once the aim point has moved on four frames in a row.
         int moveSpeed = 2 + (this.moveCount == 4 ? 2 : 0);
         oldX = playerX;
         // Left is tested before right, and up before down, so the first key of each pair wins.
         if ((GameCanvas.heldKeys & 2) != 0) {
            playerX -= moveSpeed;
         } else if ((GameCanvas.heldKeys & 4) != 0) {
            playerX += moveSpeed;
         }

         if (playerX < 0) {
            playerX = 0;
         }

         if (playerX >= GameCanvas.screenWidth) {
            playerX = GameCanvas.screenWidth - 1;
         }

         oldY = playerY;
         if ((GameCanvas.heldKeys & 1) != 0) {
            playerY -= moveSpeed;
         } else if ((GameCanvas.heldKeys & 8) != 0) {
            playerY += moveSpeed;
         }

         // Only in states that allow movement: with the cheat unlocked, key 0x40 requests the same
         // canvas state 6 as a level clear.
         if (GameCanvas.cheatUnlocked && (GameCanvas.pressedKeys & 0x40) != 0) {
            GameCanvas.targetState = 6;
         }

         if (playerY < 0) {
            playerY = 0;
         }

         if (playerY >= GameCanvas.screenHeight) {
            playerY = GameCanvas.screenHeight - 1;
         }

         // Standing still, or pushing against an edge, resets the run-up to full speed.
         if (oldX == playerX && oldY == playerY) {
            this.moveCount = 0;
         } else {
            ++this.moveCount;
            if (this.moveCount > 4) {
               this.moveCount = 4;
            }
         }
      }

      // Requires key 1024 alone in pressedKeys; the order of priority is rage, then an air strike,
      // then a grenade.
      if ((state == STATE_PLAYING || state == STATE_FIRING) && GameCanvas.pressedKeys == 1024) {
         Actor spawned;
         if (rageReady) {
            setState(STATE_RAGE);
         } else if (GameCanvas.airStrikes > 0) {
            // loadStage loads sprites 14 and 18 for every stage, which these spawnActor calls rely
            // on, since a missing entry returns null.
            spawned = spawnActor(18, true);
            // The air strike starts at the screen's horizontal centre a quarter of the way down,
            // with its target at the aim point's world y.
            spawned.target = viewY + playerY;
            spawned.setState(-1);
            spawned.setPosition(viewX + (GameCanvas.screenWidth >> 1), viewY + (GameCanvas.screenHeight >> 2));
            --GameCanvas.airStrikes;
         } else if (GameCanvas.grenades > 0) {
            // The grenade starts at the aim point's x and at mid-screen height, with its target at
            // the aim point's world y.
            spawned = spawnActor(14, true);
            spawned.subtype = 1;
            spawned.target = viewY + playerY;
            spawned.setState(-1);
            spawned.setPosition(viewX + playerX, viewY + (GameCanvas.screenHeight >> 1));
            --GameCanvas.grenades;
         }
      }

      // Each active effect shows frames 0 to 3 and is emptied when its frame reaches 4.
      for(int slot = 0; slot < 2; ++slot) {
         if (effectSlots[slot * 4] != -1) {
            ++effectSlots[slot * 4 + 3];
            if (effectSlots[slot * 4 + 3] == 4) {
               effectSlots[slot * 4 + 0] = -1;
               effectSlots[slot * 4 + 1] = -1;
               effectSlots[slot * 4 + 2] = -1;
               effectSlots[slot * 4 + 3] = 0;
            }
         }
      }

      int newFrame = 0;
      int newEffect = -1;
      // Height bands per scenery type: the higher the aim point, the larger newFrame; newEffect
      // picks effect sprite 0 or 1, or -1 for none.
      switch(sceneryMap[GameCanvas.levelIndex]) {
         case 0:
            newEffect = 1;
            // For scenery 0, playerY 70 above the bottom gives frame 1 and effect 0, and 100 above
            // gives frame 2 and no effect.
            if (playerY <= GameCanvas.screenHeight - 61) {
               ++newFrame;
               newEffect = 0;
            }
            if (playerY <= GameCanvas.screenHeight - 96) {
               ++newFrame;
               newEffect = -1;
            }
            break;
         case 1:
            newEffect = 1;
            if (playerY <= GameCanvas.screenHeight - 61) {
               ++newFrame;
               newEffect = 0;
            }
            if (playerY <= GameCanvas.screenHeight - 80) {
               ++newFrame;
               newEffect = 1;
            }
            if (playerY <= GameCanvas.screenHeight - 96) {
               newEffect = -1;
            }
            break;
         case 2:
            newEffect = 0;
            if (playerY <= GameCanvas.screenHeight - 64) {
               ++newFrame;
            }
            if (playerY <= GameCanvas.screenHeight - 90) {
               ++newFrame;
            }
            break;
         case 3:
            newEffect = 0;
            if (playerY <= GameCanvas.screenHeight - 64) {
               ++newFrame;
            }
            if (playerY <= GameCanvas.screenHeight - 97) {
               ++newFrame;
            }
            break;
         case 4:
         case 5:
            newEffect = 0;
            if (playerY <= GameCanvas.screenHeight - 70) {
               ++newFrame;
               newEffect = 0;
            }
            if (playerY <= GameCanvas.screenHeight - 109) {
               ++newFrame;
               newEffect = -1;
            }
      }

      if (newFrame != playerSprite.animationId) {
         playerSprite.setAnimation(newFrame);
      }

      // While firing or raging, every third frame stores an effect at the aim point in the next
      // slot, overwriting the older of the two.
      if (state == STATE_FIRING || state == STATE_RAGE) {
         ++beatTick;
         if (beatTick == 3) {
            beatTick = 0;
            if (newEffect != -1) {
               effectSlots[effectIndex * 4 + 0] = newEffect;
               effectSlots[effectIndex * 4 + 1] = playerX;
               effectSlots[effectIndex * 4 + 2] = playerY;
               effectSlots[effectIndex * 4 + 3] = 0;
               ++effectIndex;
               if (effectIndex == 2) {
                  effectIndex = 0;
               }
            }
         }
         playerSprite.update();
      }

      // Rage needs power at exactly 200 and health at 20 or less.
      rageReady = GameCanvas.power == 200 && GameCanvas.health <= 20;
      drawEffects = true;
   }

   /**
    * Tests whether the aim point, in world coordinates, lies inside the actor's current animation
    * box. It returns true at most once per firing frame because it consumes hitPending, and any
    * overlap, scoring or not, hides this frame's effects.
    */
   public final boolean isShot(Actor actor) {
      int px = playerX + viewX;
      int py = playerY + viewY;
      int minX = 0;
      int maxX = 0;
      int minY = 0;
      int maxY = 0;
      // Flag 1 mirrors the box about posX: with left -10 and right 20 at x 100, the box is 90..120
      // unmirrored and 81..111 mirrored.
      if ((actor.flags & 1) != 0) {
         minX = (actor.posX >> 8) - actor.animation.getRight() + 1;
         maxX = (actor.posX >> 8) - actor.animation.getLeft() + 1;
      } else {
         minX = (actor.posX >> 8) + actor.animation.getLeft();
         maxX = (actor.posX >> 8) + actor.animation.getRight();
      }

      // Positions are 8.8 fixed point; the shift keeps whole pixels.
      minY = (actor.posY >> 8) + actor.animation.getTop();
      maxY = (actor.posY >> 8) + actor.animation.getBottom();
      if (px <= maxX && px >= minX && py <= maxY && py >= minY) {
         drawEffects = false;
         if (!hitPending) {
            return false;
         } else {
            hitPending = false;
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Draws text centred on the screen's middle line, between two rows of edge tiles over a black
    * band.
    */
   private static void drawBanner(Graphics graphics, String text) {
      int height = GameCanvas.edgeTile.getHeight();
      int bandHeight = GameCanvas.font.lineHeight + height;
      // The band reaches bandHeight above and below the middle line, where the text baseline sits.
      int top = (GameCanvas.screenHeight >> 1) - bandHeight;
      graphics.setColor(0);
      // The black fill spans from halfway into the top tile row to halfway into the bottom one.
      graphics.fillRect(0, top + (height >> 1), GameCanvas.screenWidth, (bandHeight << 1) - height);

      int x;
      for (x = 0; x < GameCanvas.screenWidth; x += GameCanvas.edgeTile.getWidth()) {
         graphics.drawImage(GameCanvas.edgeTile, x, top, Graphics.LEFT | Graphics.TOP);
      }

      int textY = top + bandHeight;
      // Subtraction binds tighter than >>, so x is (screen width - text width) / 2.
      GameCanvas.font.drawText(graphics, text, GameCanvas.screenWidth - GameCanvas.font.measureWidth(text) >> 1, textY + (GameCanvas.font.baselineOffset >> 1));

      int bottom = textY + bandHeight;
      for (x = 0; x < GameCanvas.screenWidth; x += GameCanvas.edgeTile.getWidth()) {
         graphics.drawImage(GameCanvas.edgeTile, x, bottom, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   /**
    * Draws over the actors: the rage flash, hit border, effects, aim sprite and overlay, then the
    * HUD panel, gauges, counters, score and any state banner.
    */
   private void drawHud(Graphics graphics) {
      int value;
      int textY;
      int scoreX;
      // During rage, a red full-screen fill on every fourth frame hides the scene for that frame.
      if (state == STATE_RAGE && (frameCounter & 3) == 0) {
         graphics.setColor(16711680);
         graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

      // Three nested red rectangles frame the screen while STATE_HIT lasts.
      if (state == STATE_HIT) {
         graphics.setColor(16711680);
         graphics.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
         graphics.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
         graphics.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
      }

      if (drawEffects) {
         for(value = 0; value < 2; ++value) {
            // textY briefly holds the slot's effect sprite index before being reused for text.
            if ((textY = effectSlots[value * 4]) != -1) {
               effectSprites[textY].setFrame(effectSlots[value * 4 + 3]);
               effectSprites[textY].draw(graphics, effectSlots[value * 4 + 1], effectSlots[value * 4 + 2]);
            }
         }
      }

      // The aim sprite shows only in playing, firing, hit and rage.
      if (state != STATE_LEVEL_CLEAR && state != STATE_STAGE_INTRO && state != STATE_PLAYER_DEAD && state != STATE_GAME_OVER) {
         playerSprite.draw(graphics, playerX, playerY);
      }

      // Skipped on odd cooldown values, so the overlay blinks for the 30 frames after a hit.
      if (overlaySprite != null && (cooldown & 1) == 0) {
         overlaySprite.draw(graphics, 0, GameCanvas.screenHeight);
      }

      hudSprite.setAnimation(0);
      // Copies the 74x20 top-left region of the HUD image to the bottom-right corner.
      ImageUtil.drawSlice(graphics, hudSprite.image, 0, 0, 74, 20, 0, GameCanvas.screenWidth - 74, GameCanvas.screenHeight - 20, Graphics.TOP | Graphics.LEFT);
      // value and textY are reused as the anchor of the lives and health display, taken from the
      // HUD sprite's offsets.
      value = GameCanvas.screenWidth + hudSprite.offsetX;
      textY = GameCanvas.screenHeight + hudSprite.offsetY;
      // scoreX holds the HUD sprite's height here and lifts the gauge above the bottom edge.
      scoreX = hudSprite.height;
      if (rageReady) {
         hudSprite.setAnimation(5);
         hudSprite.setFrame(frameCounter & 1);
      } else {
         hudSprite.setAnimation(4);
         // power / 40 picks the gauge frame: power 120 shows frame 3.
         hudSprite.setFrame(GameCanvas.power / 40);
      }

      hudSprite.draw(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight - scoreX);
      hudSprite.setFlip(1);
      String text = new StringBuffer().append("X").append(GameCanvas.lives).toString();
      GameCanvas.smallFont.drawText(graphics, text, value + hudSprite.drawWidth, textY + (hudSprite.drawHeight + GameCanvas.smallFont.baselineOffset >> 1));
      if (GameCanvas.health > 0) {
         // The health bar width scales with health: a 60-pixel bar at health 45 draws 27 pixels.
         hudSprite.drawWidth = hudSprite.drawWidth * GameCanvas.health / 100;
         hudSprite.drawAt(graphics, value, textY);
      }

      boolean showValue = false;
      value = 0;
      // Weapon icon: the flashing rage icon, otherwise air strikes with their count while any are
      // left, otherwise grenades with their count.
      if (rageReady) {
         hudSprite.setAnimation(3);
         hudSprite.setFrame(frameCounter & 1);
      } else if (GameCanvas.airStrikes > 0) {
         hudSprite.setAnimation(2);
         value = GameCanvas.airStrikes;
         showValue = true;
      } else {
         hudSprite.setAnimation(1);
         value = GameCanvas.grenades;
         showValue = true;
         // Grenade mode also copies a 9x13 region of the HUD image to the top-left corner.
         ImageUtil.drawSlice(graphics, hudSprite.image, 93, 20, 9, 13, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      textY = hudSprite.height + GameCanvas.smallFont.baselineOffset >> 1;
      if (showValue) {
         GameCanvas.smallFont.drawText(graphics, new StringBuffer().append("X").append(value).toString(), hudSprite.width, textY);
      }

      String pad;
      // Zero-pads the score to five digits, so 42 becomes 00042; larger scores print unpadded.
      if (GameCanvas.score < 10) {
         pad = "0000";
      } else if (GameCanvas.score < 100) {
         pad = "000";
      } else if (GameCanvas.score < 1000) {
         pad = "00";
      } else if (GameCanvas.score < 10000) {
         pad = "0";
      } else {
         pad = "";
      }

      String scoreText = new StringBuffer().append(pad).append(GameCanvas.score).toString();
      GameCanvas.smallFont.drawText(graphics, scoreText, GameCanvas.screenWidth - GameCanvas.smallFont.measureWidth(scoreText), textY);
      // Banners: the clear text after 50 of its 100 frames, intro text that switches after 20
      // frames, and the game-over text for its whole countdown.
      if (state == STATE_LEVEL_CLEAR) {
         if (stateTimer > 50) {
            drawBanner(graphics, GameCanvas.loadString(34));
         }
      } else if (state == STATE_STAGE_INTRO) {
         if (stateTimer > 20) {
            drawBanner(graphics, GameCanvas.loadString(33));
         } else {
            drawBanner(graphics, GameCanvas.loadString(32));
         }
      } else if (state == STATE_GAME_OVER) {
         drawBanner(graphics, GameCanvas.loadString(23));
      }

   }

   /**
    * Rewinds the stage script, so the next loadScriptStep starts from the row's first entry.
    */
   private void resetScript() {
      scriptPos = 0;
   }

   /**
    * Reads the stage script from scriptPos, applying scroll markers until it meets a recipe
    * number, then maps that number into spawnRecipes and restarts the recipe counters. A recipe
    * number must follow every marker in a row, or the index runs past the row.
    */
   private void loadScriptStep() {
      int script;
      while(((script = stageScripts[GameCanvas.levelIndex][scriptPos]) & 32768) != 0) {
         // Only 0xC000 turns scrolling on; the plain 0x8000 marker turns it off.
         scrolling = script == 49152;
         ++scriptPos;
      }

      // Example: stage 4 entry 7 becomes index 33, which is spawnRecipe34.
      scriptIndex = stageScripts[GameCanvas.levelIndex][scriptPos];
      // Later stages use later ranges of spawnRecipes.
      if (GameCanvas.levelIndex >= 3) {
         scriptIndex += 26;
      }

      if (GameCanvas.levelIndex >= 6) {
         scriptIndex += 24;
      }

      // Starts the recipe at its first entry, with no enemies counted and the delay at tick 0.
      scriptStep = 0;
      enemiesAlive = 0;
      scriptActive = true;
      scriptDelay = 0;
   }

   /**
    * Per-frame spawner: scrolls when enabled and spawns every recipe entry due this frame. Once
    * the recipe is spent and its enemies are gone, it loads the next script step, or clears the
    * level at the end of the row.
    */
   private void runScript() {
      if (scrolling) {
         // In 8.8 fixed point, 128 is half a pixel per frame.
         scrollAccX += 128;
      }

      if (scriptIndex == -1) {
         return;
      } else {
         // Entries fire only when their tick equals scriptDelay, so ticks within a recipe must not
         // decrease; entries with the same tick spawn on the same frame.
         while(scriptActive && scriptDelay == spawnRecipes[scriptIndex][scriptStep]) {
            int actorId;
            // Negative kinds spawn nothing. For the rest, spawnActor must find a sprite entry,
            // because a null return would fail on the next line.
            if ((actorId = spawnRecipes[scriptIndex][scriptStep + 1]) >= 0) {
               Actor actor;
               (actor = spawnActor(actorId, false)).subtype = spawnRecipes[scriptIndex][scriptStep + 2];
               actor.target = spawnRecipes[scriptIndex][scriptStep + 4];
               // Placement: 0 enters past the left edge, 1 mirrored past the right edge, 2
               // unmirrored past the right edge, and 3 at the view's top, at its right edge while
               // scrolling and at its centre otherwise.
               switch(spawnRecipes[scriptIndex][scriptStep + 6]) {
                  // Mirrored spawns fall into case 2 and share its target and position.
                  case 1:
                     actor.flags |= 1;
                  case 2:
                     actor.target += GameCanvas.screenWidth >> 1;
                     // x is the screen's right edge plus the actor's width and the x offset; y is
                     // the stored height above the screen bottom.
                     actor.setPosition(viewX + GameCanvas.screenWidth + actor.animation.width + spawnRecipes[scriptIndex][scriptStep + 5], GameCanvas.screenHeight - spawnRecipes[scriptIndex][scriptStep + 3]);
                     break;
                  case 3:
                     // Placement 3 keeps the recipe's target unchanged and ignores the height and
                     // x offset.
                     if (scrolling) {
                        actor.setPosition(GameCanvas.levelScene.viewX + GameCanvas.screenWidth, GameCanvas.levelScene.viewY);
                     } else {
                        actor.setPosition(GameCanvas.levelScene.viewX + (GameCanvas.screenWidth >> 1), GameCanvas.levelScene.viewY);
                     }
                     break;
                  default:
                     // Targets become relative to the screen centre: offset -40 on a
                     // 176-pixel-wide screen gives 48.
                     actor.target += GameCanvas.screenWidth >> 1;
                     actor.setPosition(viewX - actor.animation.width - spawnRecipes[scriptIndex][scriptStep + 5], GameCanvas.screenHeight - spawnRecipes[scriptIndex][scriptStep + 3]);
               }

               actor.setState(-1);
               // The listed types count toward enemiesAlive and the stage tallies, as soldiers or
               // vehicles, and get flag 512.
               switch(actor.type) {
                  case -7:
                  case -6:
                  case -2:
                  case 5:
                  case 6:
                  case 22:
                     ++enemiesAlive;
                     ++GameCanvas.totalSoldiers;
                     actor.flags |= 512;
                     break;
                  case -5:
                  case -3:
                  case 8:
                  case 16:
                  case 17:
                     ++enemiesAlive;
                     ++GameCanvas.totalVehicles;
                     actor.flags |= 512;
               }
            }

            // Moves to the next seven-int entry; running off the end stops spawning for this
            // recipe.
            scriptStep += 7;
            if (scriptStep >= spawnRecipes[scriptIndex].length) {
               scriptActive = false;
            }
         }

         // Incremented after spawning, so the first pass handles tick 0.
         ++scriptDelay;
         // Without the level-clear test, a finished row would re-enter the clear state every frame
         // and its timer would never reach 100.
         if (!scriptActive && this.enemiesAlive == 0 && this.state != STATE_LEVEL_CLEAR) {
            ++scriptPos;
            if (scriptPos < stageScripts[GameCanvas.levelIndex].length) {
               loadScriptStep();
            } else {
               // Scrolling is forced on for the clear sequence.
               scrolling = true;
               setState(STATE_LEVEL_CLEAR);
            }

         }
      }
   }

   /**
    * Copies the screen bounds and places the scroll centre half a screen in, so the first update
    * yields viewX and viewY of 0.
    */
   public GameScene() {
      screenW = GameCanvas.screenWidth;
      screenH = GameCanvas.screenHeight;
      screenX = 0;
      screenY = 0;
      // For width 176: 176<<8>>1 is 22528, whose whole part 88 minus 88 gives viewX 0.
      scrollAccX = screenW << 8 >> 1;
      scrollAccY = screenH << 8 >> 1;
   }

   private static int screenHeight() {
      return GameCanvas.screenHeight;
   }

   /**
    * Stops and closes the music, cuts the links of the actor list's head, releases every loaded
    * resource sprite and then this scene's own sprites; loadStage must run again before the scene
    * updates.
    */
   public final void destroy() {
      GameCanvas.stopMusic();
      GameCanvas.closeMusic();
      Actor first = actorList;
      Actor last = actorList;
      actorList = null;
      // first and last are both the head, so these two lines clear its own next and prev.
      last.next = null;
      first.prev = null;

      for(int i = 0; i < Resources.sprites.length; ++i) {
         if (Resources.sprites[i] != null) {
            Resources.sprites[i].release();
         }
      }
      releaseSprites();
      System.gc();
   }

   /**
    * Inserts through the list head, using insertAfter or insertBefore as after selects.
    */
   private Actor spawnActor(int kind, boolean after) {
      return spawnActor(kind, actorList, after);
   }

   /**
    * Returns null, adding nothing, when kind is at or past Resources.spriteCount or has no sprite
    * entry; a negative kind fails on the array index.
    */
   private static Actor spawnActor(int kind, Actor list, boolean after) {
      if (kind >= Resources.spriteCount) {
         return null;
      } else if (Resources.sprites[kind] == null) {
         return null;
      } else {
         Actor actor = new Actor(kind);
         if (after) {
            list.insertAfter(actor);
         } else {
            list.insertBefore(actor);
         }

         return actor;
      }
   }

   /**
    * Prepares the scene for a new stage: marks the view unset, closes the menu, starts an empty
    * actor list and rewinds the script.
    */
   private void resetScene() {
      // -1 makes render skip drawing until update has computed the view.
      viewY = -1;
      viewX = -1;
      menuOpen = false;
      actorList = new Actor(-1);
      // The head links to itself, which every walk of the list treats as the end.
      actorList.prev = actorList.next = actorList;
      resetScript();
      for (Actor actor = actorList.next; actor != actorList; actor = actor.next) {
         actor.setState(-1);
      }

   }

   /**
    * Negative types are ignored, so the stage tables can list -1 and other negatives without
    * effect.
    */
   private static void loadSprite(int type) {
      if (type >= 0) {
         Resources.sprites[type].load();
      }
   }

   /**
    * Prepares the given stage in order: the scene sprites and intro state, background layers for
    * its scenery, the actor sprites its recipes use, the sprites every stage shares, a fresh scene
    * and tallies, then looping music.
    */
   public final void loadStage(int stage) {
      System.gc();
      initSprites();
      // The stage's scenery row, not the stage number itself, chooses the background.
      loadLevelLayers(sceneryMap[stage]);
      System.gc();
      switch(stage) {
         case 0:
            loadSprite(9);
            loadSprite(-1);
            loadSprite(17);
            loadSprite(5);
            loadSprite(6);
            loadSprite(-2);
            loadSprite(-3);
            break;
         case 1:
            loadSprite(9);
            loadSprite(1);
            loadSprite(-1);
            loadSprite(-1);
            loadSprite(17);
            loadSprite(5);
            loadSprite(6);
            loadSprite(16);
            break;
         case 2:
            loadSprite(-1);
            loadSprite(-1);
            loadSprite(-1);
            break;
         case 3:
         case 4:
            loadSprite(9);
            loadSprite(17);
            loadSprite(5);
            loadSprite(6);
            loadSprite(-2);
            loadSprite(-3);
            break;
         case 5:
            loadSprite(-1);
            loadSprite(-1);
            loadSprite(12);
            break;
         case 6:
         case 7:
            loadSprite(9);
            loadSprite(17);
            loadSprite(-6);
            loadSprite(22);
            loadSprite(-7);
            loadSprite(-1);
            loadSprite(-1);
            loadSprite(1);
            loadSprite(-5);
            break;
         case 8:
            loadSprite(1);
            loadSprite(12);
            loadSprite(8);
      }

      // Loaded for every stage, including the grenade (14) and air strike (18) kinds that
      // updateGame spawns.
      loadSprite(10);
      loadSprite(11);
      loadSprite(14);
      loadSprite(18);
      loadSprite(19);
      loadSprite(3);
      resetScene();
      // The tallies restart; runScript increments the totals as enemies spawn.
      GameCanvas.killedVehicles = 0;
      GameCanvas.totalVehicles = 0;
      GameCanvas.killedSoldiers = 0;
      GameCanvas.totalSoldiers = 0;
      GameCanvas.loadMusic(107);
      GameCanvas.playMusic(true);
      System.gc();
   }

   /**
    * Moves the pause-menu cursor with up and down, and handles confirm and back on the items and
    * on the two text pages.
    */
   private void handleMenuInput() {
      // The up and down keys, pressed alone, wrap around the four items; they are ignored on text
      // pages.
      if (menuCursor < 80) {
         if (GameCanvas.pressedKeys == 1) {
            --menuCursor;
            if (menuCursor < 0) {
               menuCursor = 3;
            }
         } else if (GameCanvas.pressedKeys == 8) {
            ++menuCursor;
            if (menuCursor > 3) {
               menuCursor = 0;
            }
         }
      }

      String text;
      // Any confirm key first resets the soft-key icons, then acts on the current item or page.
      if ((GameCanvas.pressedKeys & 0x830) != 0) {
         GameCanvas.leftIcon = 0;
         GameCanvas.rightIcon = -1;
         switch(menuCursor) {
            // Resume restores the saved icons and dialog flag and restarts the music.
            case 0:
               GameCanvas.leftIcon = savedLeftIcon;
               GameCanvas.rightIcon = savedRightIcon;
               GameCanvas.dialogOpen = dialogWasOpen;
               GameCanvas.playMusic(true);
               menuOpen = false;
               break;
            case 1:
               // Toggles sound and saves the setting at once.
               GameCanvas.setSoundEnabled(!GameCanvas.soundOn);
               GameCanvas.saveGame();
               break;
            case 2:
               text = GameCanvas.loadString(12);
               menuTexts = GameCanvas.font.wrapText(text, GameCanvas.screenWidth);
               GameCanvas.rightIcon = 4;
               // Wraps the page text to the screen width and switches to page 80; the right icon
               // becomes 4 while the page shows.
               menuCursor = 80;
               break;
            case 3:
               text = GameCanvas.loadString(26);
               menuTexts = GameCanvas.font.wrapText(text, GameCanvas.screenWidth);
               GameCanvas.rightIcon = 4;
               menuCursor = 81;
               break;
            // Confirm on page 80 leaves the mission with the same request as game over.
            case 80:
               GameCanvas.leftIcon = -1;
               GameCanvas.targetState = 2;
               GameCanvas.nextAction = 4;
               break;
            // Confirm on page 81 requests canvas state 8.
            case 81:
               GameCanvas.targetState = 8;
            default:
               break;
         }
      } else if ((GameCanvas.pressedKeys & 0x40) != 0) {
         GameCanvas.leftIcon = 0;
         GameCanvas.rightIcon = -1;
         switch(menuCursor) {
            case 80:
               menuCursor = 2;
               break;
            case 81:
               menuCursor = 3;
               break;
            default:
               break;
         }
      }

   }

   /**
    * Per-frame entry: drives the pause menu while it is open, and opens it on key 0x20 when the
    * left icon is 2. While a dialog is open, play stays frozen until a fire key closes it;
    * otherwise it runs the script, the player logic and each actor. Outside the menu, the view is
    * recomputed from the scroll centre.
    */
   public final void update() {
      if (menuOpen) {
         handleMenuInput();
      } else if (GameCanvas.leftIcon == 2 && (GameCanvas.pressedKeys & 0x20) != 0) {
         GameCanvas.stopMusic();
         menuOpen = true;
         menuCursor = 0;
         // Saves and hides the dialog so that resume can bring it back.
         dialogWasOpen = GameCanvas.dialogOpen;
         GameCanvas.dialogOpen = false;
         savedLeftIcon = GameCanvas.leftIcon;
         savedRightIcon = GameCanvas.rightIcon;
         GameCanvas.leftIcon = 0;
         GameCanvas.rightIcon = -1;
      } else {
         if (GameCanvas.dialogOpen) {
            if ((GameCanvas.pressedKeys & 0x810) != 0) {
               GameCanvas.dialogOpen = false;
            }
         } else {
            // runScript spawns before updateGame, and updateGame runs before the actors so that
            // hitPending is ready for their isShot calls.
            runScript();
            updateGame();
            Actor actor = actorList.next;
            while(actor != actorList) {
               actor.update();
               actor = actor.next;
            }
         }

         // Example: after 100 scrolling frames, scrollAccX has grown by 12800, so viewX is 50
         // pixels further right.
         viewX = (scrollAccX >> 8) - (screenW >> 1);
         viewY = (scrollAccY >> 8) - (screenH >> 1);
      }
   }

   /**
    * Clears the screen and draws either the four menu items, with the selected one on a red band,
    * or the current text page, both centred.
    */
   private void drawMenu(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int y;
      if (menuCursor < 80) {
         // Starting baseline that centres four lines vertically.
         y = GameCanvas.screenHeight - GameCanvas.font.lineHeight * 4 >> 1;
         int line = 0;

         String text = null;
         while(line < 4) {
            String music;
            switch(line) {
               case 0:
                  text = GameCanvas.loadString(27);
                  break;
               case 1:
                  // Builds the sound line from two strings and a space, followed by the string
                  // that soundOn chooses.
                  music = new StringBuffer().append(GameCanvas.loadString(28)).append(GameCanvas.loadString(30)).append(" ").toString();
                  if (GameCanvas.soundOn) {
                     text = new StringBuffer().append(music).append(GameCanvas.loadString(20)).toString();
                  } else {
                     text = new StringBuffer().append(music).append(GameCanvas.loadString(19)).toString();
                  }
                  break;
               case 2:
                  text = GameCanvas.loadString(17);
                  break;
               case 3:
                  text = GameCanvas.loadString(25);
            }

            if (line == menuCursor) {
               graphics.setColor(16711680);
               // The band starts baselineOffset above the baseline so that it covers the whole
               // line.
               graphics.fillRect(0, y - GameCanvas.font.baselineOffset, GameCanvas.screenWidth, GameCanvas.font.fontHeight);
            }

            GameCanvas.font.drawText(graphics, text, GameCanvas.screenWidth - GameCanvas.font.measureWidth(text) >> 1, y);
            y += GameCanvas.font.lineHeight;
            ++line;
         }
      } else {
         // Centres the wrapped page vertically in the same way as the item list.
         y = GameCanvas.screenHeight - GameCanvas.font.lineHeight * menuTexts.length >> 1;

         for(int line = 0; line < menuTexts.length; ++line) {
            GameCanvas.font.drawText(graphics, menuTexts[line], GameCanvas.screenWidth - GameCanvas.font.measureWidth(menuTexts[line]) >> 1, y);
            y += GameCanvas.font.lineHeight;
         }
      }

   }

   /**
    * Draws nothing until the view is set, only the menu when it is open, and otherwise the
    * background, actors and HUD within a full-screen clip.
    */
   public final void render(Graphics graphics) {
      if (viewX == -1) {
         return;
      } else if (menuOpen) {
         drawMenu(graphics);
      } else {
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         drawBackground(graphics);
         // Actors are drawn walking prev from the head, the reverse of update's order.
         Actor actor = actorList.prev;

         while(actor != actorList) {
            actor.render(graphics);
            actor = actor.prev;
         }

         drawHud(graphics);
      }
   }

   static {
      // Nine stages share six scenery rows: stages 1-2, 4-5 and 7-8 each share one.
      sceneryMap = new int[]{0, 1, 1, 2, 3, 3, 4, 5, 5};
   }
}
