/*
 * Runs the game's screen flow and its play loop. updateFrame calls the update method for the
 * current screen, and a nonzero result names the next screen: leaveScreen releases the old one at
 * once, and the following call runs enterScreen for the new one. paint draws by the same screen
 * number, and the message and pause overlays take precedence. Level bytes are read once from a
 * resource into levelData, then replayed per level into tiles, markers, scenes, scripted input
 * events and formations. Each play frame feeds actions to the player, scrolls the camera, runs
 * formations, flushes queued additions and removals, tests collisions and updates objects, and
 * paintWorld eases the camera and draws.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Nearly every field is static, so one set of game state is shared by all code here, and the
 * public static helpers such as removeObject, spawnTemplate and addScore reach it without an
 * instance.
 */
public final class GameScreen extends Engine {
	/**
	 * Opened and closed inside loadLevelData; readByte, readShort, readHeader and readObject read
	 * from it, so they work only while that method has it open.
	 */
	protected static DataInputStream dataStream;
	// Action bits fed to the player by the scripted scene events
	static final int[] actionKeys = { 16, 4, 8, 1, 2 };
	/**
	 * Lower world bounds per axis; setWorldSize adds worldMargin to these to get cameraMin.
	 */
	public static final int[] worldMin = { 0, -1000000, 0 };
	public static final int[] worldMargin = { 0, 0, 0 };
	/**
	 * Replaced per level by setWorldSize for the first two axes only, because levelSize holds two
	 * entries.
	 */
	public static int[] worldMax = { 2220000, 10000000, 100 };
	public static int[] cameraMin = { 0, 0, 0 };
	/**
	 * Copied from worldMax at class load; setWorldSize later sets it to the level size minus
	 * worldMargin.
	 */
	public static int[] cameraMax = { worldMax[0], worldMax[1], worldMax[2] };
	public static int viewDepth = 20;
	public static int[] viewSize = new int[3];
	/**
	 * World units per screen pixel on each axis; toScreenX divides by it, so with 12656 a point
	 * 126560 units right of the camera lands 10 pixels in. readHeader replaces the first two
	 * entries.
	 */
	public static int[] scale = { 12656, 13846, 1 };
	/**
	 * paintWorld moves this three quarters of the way to scale each paint: with scale 12656 and
	 * eased 12000 the next value is 12492.
	 */
	public static int[] easedScale = { scale[0], scale[1], scale[2] };
	/**
	 * Camera position in world units; setCamera can write it directly, and paintWorld also moves
	 * it a quarter of the way toward targetCameraPos on every paint.
	 */
	public static int[] cameraPos = { 0, 0, 0 };
	/**
	 * Written by every setCamera call, including target-only ones, so vertical tracking of the
	 * player reaches the screen gradually through paintWorld's easing.
	 */
	public static int[] targetCameraPos = new int[3];
	/**
	 * Filled by readHeader with pathCount rows of pathResolution entries, each byte multiplied by
	 * 10000.
	 */
	public static int[][] pathTable;
	public static Hero player;
	public static int primaryWidth;
	public static int secondaryWidth;
	public static Random RNG = new Random();
	/**
	 * Highest level shown as unlocked in the level list; updateGameState raises it when a run
	 * reaches a new level.
	 */
	public static byte unlockedLevel = 1;
	/**
	 * Highest unlocked difficulty, from 0 to 2; selectedDifficulty is the one chosen for the
	 * current run and lastDifficulty the one used by the previous run.
	 */
	public static byte difficulty = 0;
	public static byte selectedDifficulty;
	public static byte lastDifficulty;
	/**
	 * Number of levels in the current run; difficulty 0 sets it to 0, so finishing level 0 ends
	 * the run.
	 */
	public static byte runLevelCount;
	public static boolean nextGame = false;
	public static byte currentLevel;
	protected static byte levelCount;
	protected static GameObject[] objectTemplates;
	protected static long[] sceneDurations;
	protected static Formation[][] sceneFormations;
	protected static boolean[] scenePlayable;
	/**
	 * The event arrays are indexed by scene and then event: start offset in milliseconds, action
	 * code, and hold duration in milliseconds.
	 */
	protected static long[][] eventTimes;
	protected static int[][] eventActions;
	protected static long[][] eventDurations;
	public static int animTimer = 0;
	public static int stripeHeight;
	/**
	 * RGB triples cycled by the victory screen's stripes; animTimer selects the first stripe.
	 */
	public static int[][] stripeColors = { { 255, 255, 255 }, { 194, 255, 255 }, { 137, 255, 255 },
			{ 137, 233, 255 }, { 137, 214, 255 }, { 137, 192, 255 }, { 137, 170, 255 }, { 137, 148, 255 } };
	public static byte flyFrame;
	public static long lastFlyTime;
	/**
	 * Offsets added to sprite 42 to choose the victory animation frame; the index advances every
	 * 125 ms and wraps at the array length.
	 */
	public static byte[] flyFrames = { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 4, 5, 5, 6, 7, 7, 4, 5, 5, 6, 7,
			7, 4, 3, 8, 9, 9, 10, 11, 11, 8 };
	public static byte idleFrame = 12;
	public static int currentScene;
	/**
	 * Index of the next scripted event in currentScene; processEvents advances it.
	 */
	protected static int eventIndex;
	/**
	 * Time from which the current event's start offset is measured; it moves to the end of each
	 * finished event.
	 */
	protected static long eventStartTime;
	protected static long sceneStartTime;
	/**
	 * True while the current scene is not playable; startScene clears it first and, if it was set,
	 * restores the score and lives saved at the previous scene start, so gains or losses during a
	 * cutscene are undone.
	 */
	public static boolean cutscene = true;
	/**
	 * Snapshots taken by startScene at every scene start and restored when a cutscene scene is
	 * left.
	 */
	public static int savedScore;
	public static byte savedLives = 4;
	protected static String levelTitle;
	protected static boolean levelComplete = false;
	public static boolean levelEndFlag = false;
	public static long stateStartTime;
	public static byte currentState;
	public static byte nextGameState;
	public static boolean stateChanged = true;
	public static boolean gameOver = true;
	public static boolean skipLevel = false;
	public static int gameOverY;
	/**
	 * gameOverY in 16.16 fixed point, used as the start height of each bounce arc.
	 */
	public static int gameOverFixedY;
	/**
	 * Arc time in tenths, advanced by 9 per 50 ms tick; bounceVelocity is the fixed-point start
	 * velocity of the arc.
	 */
	public static int bounceTime;
	public static int bounceVelocity;
	public static int gameOverHeight;
	public static boolean bouncing;
	public static long lastBounceTime;
	public static String[] levelTitleLines = null;
	public static String[] victoryLines = null;
	public static boolean scrollStarted = false;
	/**
	 * Read cursor into levelData; loadLevel sets it to the level's offset before readLevel
	 * consumes values.
	 */
	protected static int levelDataPos = 0;
	protected static String[] levelNames;
	protected static int[] levelOffsets;
	protected static int[] levelData;
	/**
	 * Pool of idle Projectiles; obtainProjectile moves one to usedObjects, and deactivate or
	 * resetSpawned moves it back.
	 */
	public static Vector freeObjects = new Vector<>();
	public static Vector usedObjects = new Vector<>();
	protected static Vector activeObjects = new Vector<>();
	/**
	 * Enemies placed by spawnTemplate; resetSpawned marks them inactive when a level loads.
	 */
	public static Vector spawnedEnemies = new Vector<>();
	public static int scrollSpeed;
	public static int speedPercent;
	/**
	 * Level width and height in world units, set by readLevel and passed to setWorldSize.
	 */
	protected static int[] levelSize = new int[2];
	protected static int baseScrollSpeed;
	protected static int markerSprite;
	public static int[] markerX;
	public static int[] markerY;
	public static int[][] pathX;
	public static int[][] pathY;
	public static byte lives;
	public static String gameOverText;
	public static int score;
	/**
	 * Three draw lists; each active object sits in the list for its getLayer value, and paintWorld
	 * draws them in index order.
	 */
	public static Vector[] layers = new Vector[3];
	public static int tileHeight;
	public static int tileWidth;
	public static int tileRows;
	public static int tileColumns;
	/**
	 * Indexed [column][row]; each value is an image id loaded by readLevel and unloaded when the
	 * next level is read.
	 */
	public static int[][] tileMap;
	/**
	 * Localized string id shown in the bottom message bar, or -1 for no message.
	 */
	public static int messageIndex;
	public static int scrollX;
	public static int scrollStep;
	/**
	 * Index of the first marker whose x is not left of the camera; updateWorld advances it, and
	 * loadLevel resets it to 0.
	 */
	public static int firstMarker;
	/**
	 * When true, setCamera skips clamping to the camera bounds; the player sets it each playing
	 * frame through isCameraUnbounded.
	 */
	public static boolean cameraUnbounded;
	public static boolean auxFlag;
	/**
	 * Pixel shift of the menu background tiles, cycling from 0 to the tile width minus one.
	 */
	public static int bgOffset;
	public static int pathScale;
	public static int pathResolution;
	public static int pathCount;
	public static byte transitionStep;
	public static boolean isAnimating;
	public static int animOffsetX;
	public static int arrowSpriteId;
	public static int buttonWidth;
	/**
	 * Objects queued by spawn and removeObject; processObjects applies both lists and then empties
	 * them.
	 */
	protected static Vector pendingRemovals;
	protected static Vector pendingAdditions;
	/**
	 * -1 means no action this frame; updatePlay consumes both and resets them to -1.
	 */
	protected static int pressedAction;
	protected static int releasedAction;
	/**
	 * Indexed by action bit values, so 32 entries cover every bit value used in actionKeys.
	 */
	public static boolean[] actionStates;
	public static long messageDuration;
	public static boolean scrollBlocked;
	/**
	 * Horizontal pixel offset of the message text; messageScrollRemainder holds the leftover in
	 * thousandths of a pixel between frames.
	 */
	public static int messageScroll;
	public static long messageScrollRemainder;
	/**
	 * Scratch list for paintWorld: objects that changed layer during the current pass.
	 */
	protected static Vector layerChanges;
	public static int messageWidth;
	public static int messageX;

	static {
		// One Vector per draw layer, created before any object can be added to a layer.
		for (int i = 0; i < 3; i++) {
			layers[i] = new Vector<>();
		}
		messageIndex = -1;
		scrollX = 0;
		scrollStep = 0;
		cameraUnbounded = true;
		auxFlag = false;
		bgOffset = 0;
		transitionStep = 0;
		isAnimating = false;
		pendingRemovals = new Vector<>();
		pendingAdditions = new Vector<>();
		actionStates = new boolean[32];
		messageDuration = 0L;
		scrollBlocked = false;
		messageScroll = 0;
		messageScrollRemainder = 0L;
		layerChanges = new Vector<>();
		messageWidth = 0;
	}

	public GameScreen(FFCReloaded _midlet) {
		super(_midlet);

		// Seed the RNG with the current system time
		RNG.setSeed(System.currentTimeMillis());
		// Reads all level data and fills the projectile pool before any screen runs.
		initGameObjects();
	}

	private static void initGameObjects() {
		loadLevelData();
		// The pool holds a fixed 50; when it is empty obtainProjectile returns null and spawn
		// ignores the null.
		for (int i = 0; i < 50; i++)
			freeObjects.addElement(new Projectile());
	}

	public final void run() {
		super.run();
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(FFCReloaded.menuFont);
		// The message overlay, then the pause overlay, replace all screen drawing while they are
		// active.
		if (messageMode) {
			FFCReloaded.drawBackground(graphics, 0, 0, 0);
			FFCReloaded.drawShadowedText(graphics, messageText, 0, 0, 255, 255, 255, 0);
		} else if (isPaused) {
			String pauseText = FFCReloaded.localize(FFCReloaded.pauseLabels);
			FFCReloaded.drawBackground(graphics, 0, 0, 0);
			FFCReloaded.drawCenteredText(graphics, pauseText,
					centerY - FFCReloaded.fontHeight(FFCReloaded.menuFont) / 2, 255, 255, 255, 0);
		} else {
			// While a screen change is pending, no screen content is drawn, so a screen is not
			// painted before enterScreen has set it up.
			if (!restartScreen && pendingScreen == 0) {
				switch (currentScreen) {
				case 1:
					this.paintIntro(graphics);
					break;
				case 2:
					this.paintMenu(graphics);
					break;
				case 3:
					this.paintGame(graphics);
					break;
				case 5:
					drawInfoScreen(graphics);
					break;
				default:
					break;
				}
			}
			if (showProgress) {
				FFCReloaded.setGraphicsColor(graphics, 4356608);
				graphics.fillRect(progressX, progressY, progressWidth, 3);
				FFCReloaded.setGraphicsColor(graphics, 13442308);
				int fill;
				// Inner bar is the filled share of the width minus 2 for the border: value 50 of
				// 100 with width 100 gives 48 pixels; nothing is drawn when the result is not
				// positive.
				if ((fill = progressValue * progressWidth / progressMax - 2) > 0) {
					graphics.fillRect(progressX + 1, progressY + 1, fill, 1);
				}
			}
		}
		// Restores a full-screen clip so the side arrows are not clipped by whatever was drawn
		// last.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (sideScrollLeft) {
			// Image 22 is reloaded on demand because level and screen changes can unload it.
			if (FFCReloaded.images[22] == null)
				FFCReloaded.loadImage(22);
			// The two arrows are the 11 by 9 pixel cells at (0,0) and (0,9) of image 22.
			FFCReloaded.drawSpriteWithFlags(graphics, 22, 3, progressY + 3 + 2, 0, 0, 11, 9, 0);
		}
		if (sideScrollRight) {
			if (FFCReloaded.images[22] == null)
				FFCReloaded.loadImage(22);
			FFCReloaded.drawSpriteWithFlags(graphics, 22, screenWidth - 11 - 3, progressY + 3 + 2, 0, 9, 11, 9, 0);
		}
	}

	private void paintIntro(Graphics graphics) {
		// Each intro step draws its own background, and steps past 3 show plain white.
		switch (introScreen) {
		// Logos
		case 0:
			FFCReloaded.drawBackground(graphics, 255, 255, 255);
			FFCReloaded.drawSprite(graphics, 13, centerX
					- FFCReloaded.getSpriteWidth(13) / 2, centerY
					- FFCReloaded.getSpriteHeight(13) / 2);
			return;
		case 1:
			FFCReloaded.drawBackground(graphics, 0, 0, 0);
			FFCReloaded.drawSprite(graphics, 1, centerX
					- (FFCReloaded.getSpriteWidth(1) / 2), centerY
					- (FFCReloaded.getSpriteHeight(1) / 2));
			return;
		// Language list
		case 2:
			FFCReloaded.drawBackground(graphics, 0, 0, 0);
			FFCReloaded.setSelectedColor(255, 255, 255);
			FFCReloaded.drawListWithIcons(graphics);
			return;
		// Sound question
		case 3:
			FFCReloaded.drawBackground(graphics, 0, 0, 0);
			FFCReloaded.drawMenu(graphics);
			return;
		default:
			paintSolidColor(graphics, 255, 255, 255);
			return;
		}
	}

	// Slides the arrow along the selected menu button after a move
	private static void animateSelection(int keys) {
		if (FFCReloaded.listSelected != -1) {
			if ((keys & 1) != 0 || (keys & 2) != 0) {
				isAnimating = true;
				animOffsetX = 0;
				arrowSpriteId = 0;
			}
			if (isAnimating && transitionStep == 0) {
				if (animOffsetX < buttonWidth - FFCReloaded.getSpriteWidth(65 + arrowSpriteId)) {
					animOffsetX += 15;
					return;
				}
				isAnimating = false;
			}
		}
	}

	private void paintMenu(Graphics graphics) {
		// Menu types 1 and 2 show a text page over a background of grey level fadeLevel.
		if (currentState == 3 || currentState == 4)
			FFCReloaded.drawBackground(graphics, 0, 0, 0);
		switch (menuType) {
		case 1:
		case 2:
			paintSolidColor(graphics, fadeLevel, fadeLevel, fadeLevel);
			FFCReloaded.drawMenu(graphics);
			return;
		default:
			break;
		}
		paintSolidColor(graphics, 0, 0, 0);
		int width = FFCReloaded.getSpriteWidth(2);
		int height = FFCReloaded.getSpriteHeight(2);
		// Two extra tiles in each direction cover partial tiles and the bgOffset shift.
		for (int x = 0; x < screenWidth / width + 2; ++x) {
			for (int y = 0; y < screenHeight / height + 2; ++y) {
				FFCReloaded.drawSprite(graphics, 2, x * width - bgOffset,
						y * height - bgOffset);
			}
		}
		// Shifts the tile grid one pixel up and left per paint, wrapping at the tile width.
		bgOffset = (bgOffset + 1) % width;
		// Buttons start at the list's top plus its scroll offset and step down by the height of
		// sprite 80.
		int buttonY = FFCReloaded.listY + FFCReloaded.listScrollY;
		int items = FFCReloaded.listItems.length;
		int itemHeight = FFCReloaded.getSpriteHeight(80);
		int arrowHeight = FFCReloaded.getSpriteHeight(65) >> 1;
		for (int j = 0; j < items; j++) {
			if (FFCReloaded.listItems[j] != null) {
				int leftSprite;
				int innerSprite;
				int rightSprite;
				// The selected item uses the 76, 77, 78 sprite set and the others use 80, 91, 79.
				if (j == FFCReloaded.listSelected) {
					leftSprite = 76;
					innerSprite = 77;
					rightSprite = 78;
					buttonWidth = secondaryWidth;
				} else {
					leftSprite = 80;
					innerSprite = 91;
					rightSprite = 79;
					buttonWidth = primaryWidth;
				}
				// Widths were summed with one centre piece in initMenu; adding two more matches
				// the three centre pieces drawn below, so the button is centred correctly.
				buttonWidth += 2 * FFCReloaded.getSpriteWidth(innerSprite);
				FFCReloaded.drawSprite(graphics, leftSprite, screenWidth
						/ 2 - buttonWidth / 2, buttonY - 3 * itemHeight / 10 - 2);
				int offsetX = FFCReloaded.getSpriteWidth(leftSprite);
				for (int i = 0; i < 3; ++i) {
					FFCReloaded.drawSprite(graphics, innerSprite,
							screenWidth / 2 - buttonWidth / 2 + offsetX, buttonY - 3
									* itemHeight / 10 - 2);
					offsetX += FFCReloaded.getSpriteWidth(innerSprite);
				}
				FFCReloaded.drawSprite(graphics, rightSprite, screenWidth
						/ 2 - buttonWidth / 2 + offsetX, buttonY - 3 * itemHeight / 10 - 2);
				offsetX += FFCReloaded.getSpriteWidth(rightSprite);
				if (isAnimating && j == FFCReloaded.listSelected
						&& transitionStep == 0) {
					FFCReloaded.drawSprite(graphics, 65 + arrowSpriteId,
							animOffsetX + (screenWidth - buttonWidth) / 2, buttonY
									- (3 * itemHeight / 10 >> 1) - 3 * arrowHeight
									/ 10 - 2);
					// Alternates between arrow sprites 65 and 66 on each paint.
					arrowSpriteId = (arrowSpriteId + 1) % 2;
				}
				buttonY += itemHeight;
			}
		}
		FFCReloaded.drawList(graphics);
	}

	private void paintGame(Graphics graphics) {
		paintSolidColor(graphics, 0, 0, 0);
		switch (menuType) {
		case 1:
			FFCReloaded.drawMenu(graphics);
			return;
		default:
			switch (currentState) {
			case 1: {
				long elapsed;
				// The title is rebuilt each paint from the level label and the level number.
				if ((elapsed = gameTime - stateStartTime) < 2000L) {
					levelTitle = FFCReloaded.localize(FFCReloaded.levelLabels) + currentLevel;
					long travel = screenWidth + defaultFont.stringWidth(levelTitle);
					int startX;
					long shift;
					// The title slides in, rests and slides out again
					if (elapsed < 500L) {
						startX = screenWidth;
						shift = elapsed * travel / 2L / 500L;
					} else if (elapsed < 1500L) {
						startX = screenWidth;
						shift = travel / 2L;
					} else {
						startX = screenWidth;
						shift = (elapsed - 500L - 1000L) * travel / 2L / 500L + travel / 2L;
					}
					int titleX = startX - (int) shift;
					// During a cutscene only the wrapped description lines are drawn, not the
					// sliding title.
					if (!cutscene) {
						graphics.setFont(defaultFont);
						FFCReloaded.drawShadowedText(graphics, levelTitle, titleX, screenHeight / 2, 255, 255, 255, 0);
					}
					if (levelTitleLines != null) {
						for (int i = 0; i < levelTitleLines.length; i++) {
							graphics.setFont(defaultFont);
							FFCReloaded.drawCenteredText(graphics, levelTitleLines[i], centerX,
									screenHeight / 2 + (i + 1) * defaultFont.getHeight(), 255, 255, 255, 0);
						}
					}
					return;
				}
				// After 2000 ms this state draws only the black background until the title state
				// ends.
				break;
			}
			case 2:
				paintWorld(graphics);
				return;
			case 3:
				// Sprite 4 sits 10 pixels above the bottom, and sprite 3 is drawn at gameOverY,
				// which the game-over update bounces.
				FFCReloaded.drawSprite(graphics, 4, centerX - (FFCReloaded.getSpriteWidth(4) >> 1),
						screenHeight - FFCReloaded.getSpriteHeight(4) - 10);
				FFCReloaded.drawSprite(graphics, 3, centerX - (FFCReloaded.getSpriteWidth(3) >> 1), gameOverY);
				FFCReloaded.drawCenteredText(graphics, gameOverText, centerX,
						centerY - (FFCReloaded.largeFont.getHeight() >> 1), 255, 255, 255, 0);
				break;
			case 4: {
				FFCReloaded.setGraphicsRgb(graphics, 255, 255, 255);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				int stripeY = 0;
				// Draws length+1 stripes forward from animTimer, then as many backward; with 8
				// colours and animTimer 3 the order is 3,4,5,6,7,0,1,2,3 then 3,2,1,0,7,6,5,4,3, a
				// mirror image that shifts each frame.
				int stripe = animTimer;
				for (int i = 0; i < stripeColors.length + 1; i++) {
					int color = stripeColors[stripe][0] << 16 | stripeColors[stripe][1] << 8 | stripeColors[stripe][2];
					drawBox(graphics, 0, stripeY, screenWidth, stripeHeight, color, color);
					stripe = (stripe + 1) % stripeColors.length;
					stripeY += stripeHeight;
				}
				for (int i = 0; i < stripeColors.length + 1; i++) {
					if (--stripe < 0)
						stripe = stripeColors.length - 1;
					int color = stripeColors[stripe][0] << 16 | stripeColors[stripe][1] << 8 | stripeColors[stripe][2];
					drawBox(graphics, 0, stripeY, screenWidth, stripeHeight, color, color);
					stripeY += stripeHeight;
				}
				FFCReloaded.drawSprite(graphics, 0, centerX
						- (FFCReloaded.getSpriteWidth(0) >> 1), centerY
						- (FFCReloaded.getSpriteHeight(0) >> 1));
				int sprite;
				// While the music player is in the REALIZED state the fixed idleFrame is shown
				// instead of the flying cycle.
				if (midiPlayer != null && midiPlayer.getState() == Player.REALIZED)
					sprite = 42 + idleFrame;
				else
					sprite = 42 + flyFrames[flyFrame];
				FFCReloaded.drawSprite(graphics, sprite, centerX
						- (FFCReloaded.getSpriteWidth(42) >> 1), centerY
						- (FFCReloaded.getSpriteHeight(42) >> 1));
				for (int i = 0; i < victoryLines.length; i++) {
					// Lines stack upward from 5 pixels above the bottom, with the last line
					// lowest.
					int lineY = screenHeight - (victoryLines.length - i) * defaultFont.getHeight() - 5;
					FFCReloaded.drawCenteredText(graphics, victoryLines[i], centerX, lineY - 8, 255, 255, 0, 0);
				}
				return;
			}
			default:
				break;
			}
			return;
		}
	}

	private static void drawInfoScreen(Graphics graphics) {
		paintSolidColor(graphics, 0, 0, 0);
		FFCReloaded.setItemSpacing(5, 5);
		FFCReloaded.setAccentColor(255, 255, 255);
		FFCReloaded.setShadowColor(100, 100, 100);
		FFCReloaded.drawMenu(graphics);
	}

	private static void paintSolidColor(Graphics graphics, int r, int g, int b) {
		FFCReloaded.setGraphicsRgb(graphics, r, g, b);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final synchronized void updateFrame() {
		// A nonzero update result sets pendingScreen and releases the old screen at once; the new
		// screen's enterScreen runs on the next call, in the branch below.
		if (!restartScreen && pendingScreen == 0) {
			byte nextScreen = 0;
			switch (currentScreen) {
			case 1:
				nextScreen = this.updateIntro();
				break;
			case 2:
				nextScreen = this.updateMenu();
				break;
			case 3:
				nextScreen = this.updateGame();
				break;
			case 5:
				nextScreen = this.updateInfo();
				break;
			default:
				break;
			}
			// Screen numbers: 1 intro, 2 menu, 3 game, 5 info.
			if (nextScreen != 0) {
				pendingScreen = 1;
				leaveScreen();
				currentScreen = nextScreen;
			}
			return;
		}
		enterScreen();
		pendingScreen = 0;
		restartScreen = false;
	}

	public final void enterScreen() {
		switch (currentScreen) {
		case 1:
			initIntro();
			break;
		case 2:
			initMenu();
			break;
		case 3:
			startGame();
			break;
		case 5:
			initInfo();
			break;
		default:
			break;
		}
		// Key presses from the old screen are cleared so they do not act on the new one.
		clearKeys();
	}

	public final void leaveScreen() {
		switch (currentScreen) {
		case 1:
			releaseIntro();
			break;
		case 2:
			releaseMenu();
			break;
		case 3:
			leaveGame();
			break;
		case 5:
			releaseInfo();
			break;
		default:
			break;
		}
		clearKeys();
		// Asks for garbage collection after the screen's images and sounds are released.
		System.gc();
	}

	public final void leaveGame() {
		super.leaveGame();
		FFCReloaded.unloadAllImages();
		// A run marked over records its score in the table, which also saves settings; otherwise
		// only the settings are saved.
		if (gameOver)
			insertScore(score);
		else
			FFCReloaded.saveSettings();

		if (FFCReloaded.soundEnabled)
			FFCReloaded.stopMusic();
		clearKeys();
	}

	// Inserts a score into the top three and saves it
	private static void insertScore(int value) {
		for (int i = 0; i < 3; ++i) {
			if (value > FFCReloaded.settings[i]) {
				int lower = FFCReloaded.settings[i];
				FFCReloaded.settings[i] = value;
				value = lower;
			}
		}
		FFCReloaded.saveSettings();
	}

	public final void initIntro() {
		introTimer = 0;
		FFCReloaded.loadImage(13);
		FFCReloaded.loadImage(1);
		FFCReloaded.loadImage(22);
	}

	public final void initMenu() {
		this.initLabels();
		FFCReloaded.setSelectedColor(255, 255, 255);

		menuType = 0;

		languageList = new String[FFCReloaded.languageNames.length];
		for (int i = 0; i < FFCReloaded.languageNames.length; i++)
			languageList[i] = FFCReloaded.languageNames[i];

		// On first launch the language list opens before the main menu; the two checks run in
		// sequence because neither changes selectLang.
		if (FFCReloaded.selectLang) {
			openLanguageList();
			resetState();
			setState((byte) 7);
		}

		if (!FFCReloaded.selectLang) {
			setList(mainMenu, 0, -1);
			menuPage = 0;
			setState((byte) 6);
		}

		if (FFCReloaded.soundEnabled) {
			FFCReloaded.loadSound(27);
			FFCReloaded.playMusic(27, true);
		}

		FFCReloaded.loadImage(2);
		FFCReloaded.loadImage(80);
		FFCReloaded.loadImage(91);
		FFCReloaded.loadImage(79);
		FFCReloaded.loadImage(76);
		FFCReloaded.loadImage(77);
		FFCReloaded.loadImage(78);
		FFCReloaded.loadImage(65);
		FFCReloaded.loadImage(66);

		// Widths of the normal and the selected button with one centre piece; paintMenu adds two
		// more centre widths.
		primaryWidth = FFCReloaded.getSpriteWidth(80)
				+ FFCReloaded.getSpriteWidth(91)
				+ FFCReloaded.getSpriteWidth(79);
		secondaryWidth = FFCReloaded.getSpriteWidth(76)
				+ FFCReloaded.getSpriteWidth(77)
				+ FFCReloaded.getSpriteWidth(78);

		FFCReloaded.loadImage(22);
	}

	// Showing the languages list
	public final void openLanguageList() {
		menuPage = 7; // the languages menu
		setList(languageList, 0, -1); // list of languages
		FFCReloaded.scrollListTo(FFCReloaded.language); // current selected language
	}

	private static String[] getMainMenu() {
		return new String[] { FFCReloaded.localize(FFCReloaded.playLabels),
				FFCReloaded.localize(FFCReloaded.instructionsLabels),
				FFCReloaded.localize(FFCReloaded.highscoresLabels),
				FFCReloaded.localize(FFCReloaded.optionsLabels),
				FFCReloaded.localize(FFCReloaded.creditsLabels),
				FFCReloaded.localize(FFCReloaded.quitLabels) };
	}

	// Initializing strings for the lists (difficulties, levels, scores, options)
	public final void initLabels() {
		String[] menuStrings = getMainMenu();
		mainMenu = new String[menuStrings.length];
		for (int i = 0; i < menuStrings.length; i++) {
			mainMenu[i] = menuStrings[i];
		}
		difficultyList = new String[3];
		FFCReloaded.difficultyUnlocked = new boolean[3];
		for (int y = 0; y < 3; y++) {
			difficultyList[y] = FFCReloaded.getLocalizedString(26 + y);
			// Difficulties up to the highest unlocked one are enabled.
			FFCReloaded.difficultyUnlocked[y] = y <= difficulty;
		}

		levelList = new String[levelCount];
		FFCReloaded.levelUnlocked = new boolean[levelCount];
		// Entry 0 stays null, and paintMenu skips null items, so level 0 never appears in the
		// level list.
		for (int y = 1; y < levelCount; y++) {
			levelList[y] = FFCReloaded.localize(FFCReloaded.levelLabels)
					+ " " + y;
			FFCReloaded.levelUnlocked[y] = y <= unlockedLevel;
		}

		scoreList = new String[3];
		for (int y = 0; y < scoreList.length; y++) {
			scoreList[y] = FFCReloaded.settings[y]
					+ " "
					+ "pts";
		}

		String[] optionLabels = new String[3];
		optionLabels[0] = FFCReloaded.localize(FFCReloaded.soundLabels);
		optionLabels[1] = FFCReloaded.localize(FFCReloaded.vibratorLabels);
		optionLabels[2] = FFCReloaded.localize(FFCReloaded.languageLabels);
		optionsList = new String[optionLabels.length];
		for (int i = 0; i < optionLabels.length; i++)
			optionsList[i] = optionLabels[i];

		String[] soundLabels = new String[2];
		soundLabels[0] = FFCReloaded.localize(FFCReloaded.onLabels);
		soundLabels[1] = FFCReloaded.localize(FFCReloaded.offLabels);
		soundOptions = new String[soundLabels.length];
		for (int i = 0; i < soundLabels.length; i++)
			soundOptions[i] = soundLabels[i];

		String[] vibrationLabels = new String[2];
		vibrationLabels[0] = FFCReloaded.localize(FFCReloaded.onLabels);
		vibrationLabels[1] = FFCReloaded.localize(FFCReloaded.offLabels);
		vibrationOptions = new String[vibrationLabels.length];
		for (int i = 0; i < vibrationLabels.length; i++)
			vibrationOptions[i] = vibrationLabels[i];
	}

	public final void startGame() {
		FFCReloaded.loadImage(71);
		FFCReloaded.loadImage(92);
		FFCReloaded.loadImage(72);
		FFCReloaded.loadImage(73);
		FFCReloaded.loadImage(74);
		FFCReloaded.loadImage(75);
		FFCReloaded.loadImage(3);
		FFCReloaded.loadImage(4);

		// A run continued from the victory screen restarts at level 1 one difficulty higher:
		// difficulty 1 with selection 1 becomes 2 and 2; if difficulty is already 2, a lower
		// selection is raised by one.
		if (nextGame) {
			// move on to the next difficulty after a finished run
			currentLevel = 1;
			if (difficulty < 2) {
				difficulty++;
				selectedDifficulty++;
			}
			if (selectedDifficulty < difficulty) {
				selectedDifficulty++;
			}
			runLevelCount = levelCount;
			nextGame = false;
		}

		// Per-run values reset before the level loads, so the level starts with 4 lives and no
		// score.
		speedPercent = 100;
		gameOver = false;
		skipLevel = false;
		pressedAction = 0;
		releasedAction = 0;
		lives = 4;
		score = 0;
		startLevel(currentLevel);
		stateChanged = true;
		// currentState 1 with stateChanged set makes the next updateGameState run the title
		// state's entry step.
		currentState = 1;
		resetState();
		setState((byte) 1);
	}

	// In-game states: 1 level title, 2 playing, 3 game over, 4 victory
	private byte updateGameState() {
		// A transition chosen on the previous frame takes effect here, and its entry actions run
		// once in the stateChanged branch.
		if (nextGameState != 0) {
			currentState = nextGameState;
			stateChanged = true;
			nextGameState = 0;
		}
		if (stateChanged) {
			clearKeys();
			stateStartTime = gameTime;
			switch (currentState) {
			case 1:
				// The level description is localized string 10 plus the level number, wrapped to
				// the screen width.
				levelTitleLines = FFCReloaded.wrapText(FFCReloaded.getLocalizedString(10 + currentLevel),
						screenWidth, defaultFont);
				break;
			case 2:
				resetState();
				setState((byte) 4);
				// Flushes the spawn queue at once, so the player queued in loadLevel is active
				// before the first updatePlay.
				processObjects(gameTime, frameTime);
				scrollStarted = false;
				if (levelTitleLines != null) {
					levelTitleLines = null;
				}
				break;
			case 3: {
				if (FFCReloaded.soundEnabled) {
					FFCReloaded.loadSound(26);
					FFCReloaded.playMusic(26, false);
				}
				gameOverText = "";
				String[] labels;
				// The label says high score only when the score beats the current top entry.
				if (score > FFCReloaded.settings[0]) {
					labels = FFCReloaded.highscoresLabels;
				} else {
					labels = FFCReloaded.scoreLabels;
				}
				gameOverText = gameOverText + FFCReloaded.localize(labels);
				gameOverText = gameOverText + " " + score;
				gameOverHeight = FFCReloaded.getSpriteHeight(3);
				// The sprite starts twice its height above the screen, stored again in fixed point
				// for the bounce formula.
				gameOverY = -gameOverHeight << 1;
				gameOverFixedY = gameOverY << 16;
				bouncing = true;
				lastBounceTime = gameTime;
				lastDifficulty = selectedDifficulty;
				resetState();
				setState((byte) 7);
				break;
			}
			case 4: {
				// Level sprites 0 to 24 are released before the 13 victory frames 42 to 54 are
				// loaded; flyFrames and idleFrame stay within those 13.
				releaseLevelSprites();
				FFCReloaded.loadImage(22);
				FFCReloaded.loadImage(0);
				for (int i = 0; i < 13; i++) {
					FFCReloaded.loadImage(42 + i);
				}
				setState((byte) 6);
				if (FFCReloaded.soundEnabled) {
					FFCReloaded.loadSound(25);
					FFCReloaded.playMusic(25, false);
				}
				victoryLines = FFCReloaded.wrapText(FFCReloaded.localize(FFCReloaded.scoreLabels) + " " + score
						+ ". " + FFCReloaded.localize(FFCReloaded.retryPrompts), screenWidth, defaultFont);
				// Twice the colour count of stripes fills the screen; the painter draws two extra,
				// which run off the bottom.
				stripeHeight = screenHeight / (stripeColors.length << 1);
				flyFrame = 0;
				lastFlyTime = gameTime;
				currentLevel = 1;
				break;
			}
			default:
				break;
			}
			stateChanged = false;
		} else {
			// Cleared each frame so only a transition chosen in this frame applies on the next.
			nextGameState = 0;
			switch (currentState) {
			case 1:
				// Matches the 2000 ms that paintGame gives the sliding title.
				if (gameTime > stateStartTime + 2000L) {
					nextGameState = 2;
				}
				break;
			case 2:
				// Reads as (level 0 and key 0x20) or levelComplete or skipLevel, so key 0x20 ends
				// only level 0.
				if (currentLevel == 0 && (pressedKeys & 0x20) != 0 || levelComplete || skipLevel) {
					// Moves on while levels remain in the run: with runLevelCount 5, finishing
					// level 3 loads 4, and finishing level 4 ends the run.
					if (currentLevel < runLevelCount - 1 && !gameOver) {
						currentLevel++;
						if (currentLevel > unlockedLevel) {
							unlockedLevel = currentLevel;
							FFCReloaded.levelUnlocked[currentLevel] = true;
						}
						startLevel(currentLevel);
						timerStart = timerNow + 1L;
						refreshCount = 1;
						nextGameState = 1;
						break;
					}
					// A difficulty 0 run returns to the menu after its level and unlocks
					// difficulty 1 if nothing was unlocked.
					if (selectedDifficulty == 0) {
						if (difficulty == 0) {
							difficulty = 1;
						}
						return 2;
					}
					if (gameOver) {
						nextGameState = 3;
						break;
					}
					nextGameState = 4;
					break;
				}
				// Key 0x40 opens a pause text page as menu type 1; updateGame then handles its
				// keys.
				if ((pressedKeys & 0x40) != 0) {
					setTextPage(FFCReloaded.wrapText(FFCReloaded.localize(FFCReloaded.pauseLabels) + "=="
							+ FFCReloaded.localize(FFCReloaded.backToMenuPrompts), textWidth, FFCReloaded.menuFont));
					menuType = 1;
					setState((byte) 2);
					break;
				}
				updatePlay();
				break;
			case 3:
				// Any of keys 0x20, 0x10 or 0x4000 leaves for the menu; otherwise the sprite keeps
				// bouncing.
				if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0 && (pressedKeys & 0x4000) == 0) {
					// Drops the game over sprite in fixed point and lets it bounce
					if (bouncing && gameTime - lastBounceTime > 50L) {
						lastBounceTime = gameTime;
						bounceTime += 9;
						// Position in 16.16 fixed point is (g*t/2 + v)*t + y0 with g as 9.81 and t
						// in tenths: from rest, the first 9-tenth step drops the sprite about 4
						// pixels.
						gameOverY = (((bounceTime << 16) / 10 * 981 / 100 >> 1) + bounceVelocity) * bounceTime / 10
								+ gameOverFixedY >> 16;
						// On reaching y 10 the sprite is clamped, and the new arc starts upward
						// with 6/10 of the impact speed; bouncing stops once that speed is at most
						// 10 fixed-point units.
						if (gameOverY >= 10) {
							gameOverY = 10;
							bounceVelocity = -((bounceTime - 9 << 16) / 10 * 981 / 100 + bounceVelocity) * 6 / 10;
							gameOverFixedY = gameOverY << 16;
							bounceTime = 0;
							if (bounceVelocity >= -10) {
								bouncing = false;
							}
						}
					}
					break;
				}
				return 2;
			case 4:
				// Frame rate of the flying animation is one step per 125 ms, while the stripes
				// shift every update.
				if (gameTime - lastFlyTime > 125L) {
					lastFlyTime = gameTime;
					flyFrame = (byte) ((flyFrame + 1) % flyFrames.length);
				}
				animTimer = (animTimer + 1) % stripeColors.length;
				// Keys 0x20 or 0x10 continue with the next difficulty; key 0x40 raises the
				// difficulty and quits to the menu, where leaveGame records the score because
				// gameOver is set.
				if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
					if ((pressedKeys & 0x40) != 0) {
						nextGame = false;
						if (difficulty < 2) {
							difficulty++;
							selectedDifficulty++;
						}
						if (selectedDifficulty < difficulty) {
							selectedDifficulty++;
						}
						gameOver = true;
						lastDifficulty = selectedDifficulty;
						return 2;
					}
					break;
				}
				// nextGame makes startGame begin the harder run when the game screen is entered
				// again.
				nextGame = true;
				insertScore(score);
				return 3;
			default:
				break;
			}
		}
		return 0;
	}

	private static void releaseLevelSprites() {
		// Images 0 to 24 are the level's tile and object sprites, including image 22, which paint
		// reloads on demand.
		for (int i = 0; i < 25; i++) {
			FFCReloaded.unloadImage(i);
		}
	}

	public final void initInfo() {
		// Credits are wrapped 60 pixels narrower than the text area.
		setTextPage(FFCReloaded.wrapText(FFCReloaded.localize(FFCReloaded.creditsText), textWidth - 60,
				FFCReloaded.menuFont));
		resetState();
		setState((byte) 5);
		clearKeys();
	}

	// Intro screens: 0 and 1 logos, 2 language list, 3 sound question
	public final byte updateIntro() {
		boolean advance = false;
		// Steps 0 and 1 each last 3000 ms or until a key is pressed; step 2 waits for a language
		// choice and step 3 for a sound answer.
		switch (introScreen) {
		case 2:
			advance = updateLanguageSelection();
			break;
		case 3:
			FFCReloaded.updateMenu(pressedKeys, frameTime);
			// Keys 0x30 turn sound on and key 0x40 turns it off, and either one leaves the intro.
			if ((pressedKeys & 0x30) != 0) {
				resetState();
				FFCReloaded.soundEnabled = true;
				FFCReloaded.clearMenu();
				advance = true;
				break;
			}
			if ((pressedKeys & 0x40) != 0) {
				resetState();
				FFCReloaded.soundEnabled = false;
				FFCReloaded.clearMenu();
				advance = true;
			}
			break;
		default:
			introTimer += frameTime;
			if (introTimer < 3000 && pressedKeys == 0) {
				break;
			}
			introTimer = 0;
			if (introScreen != 3) {
				advance = true;
			}
			break;
		}
		if (advance) {
			introScreen++;
			// The language step is shown only when a language still has to be chosen; otherwise
			// the counter jumps straight to the sound question.
			if (introScreen == 2 && FFCReloaded.selectLang) {
				setList(FFCReloaded.languageNames, -15, -1);
				resetState();
				setState((byte) 7);
			} else if (introScreen == 2) {
				introScreen++;
			}
			if (introScreen == 3) {
				setTextPage(FFCReloaded.wrapText(FFCReloaded.localize(FFCReloaded.soundLabels), textWidth,
						FFCReloaded.menuFont));
				resetState();
				setState((byte) 2);
				return 0;
			}
			// After the sound question the intro returns 2, the menu screen.
			if (introScreen >= 4) {
				return 2;
			}
		}
		return 0;
	}

	private static boolean updateLanguageSelection() {
		// Key bit 2 on the last item re-scrolls to that item instead of passing input to the list
		// handler, so the selection stays at the end.
		if ((pressedKeys & 2) != 0 && FFCReloaded.listSelected == FFCReloaded.listItems.length - 1) {
			FFCReloaded.scrollListTo(FFCReloaded.listItems.length - 1);
		} else {
			FFCReloaded.handleListInput(pressedKeys, frameTime);
		}
		if ((pressedKeys & 0x30) != 0) {
			// The list position is the language index; it is saved at once, and selectLang is
			// cleared so the list is not offered again.
			FFCReloaded.language = (byte) FFCReloaded.listSelected;
			FFCReloaded.selectLang = false;
			FFCReloaded.saveSettings();
			return true;
		}
		return false;
	}

	// Menu pages: 0 main, 1 difficulty, 2 level, 3 highscores, 4 options,
	// 5 sound, 6 vibration, 7 language
	public final byte updateMenu() {
		boolean confirmed = false;
		// Menu type 1 is the quit prompt, type 2 the help text, and any other type the list pages
		// below.
		menu: switch (menuType) {
		case 1:
			FFCReloaded.updateMenu(pressedKeys, frameTime);
			// Keys 0x20 or 0x10 confirm quitting and exit; key 0x40 returns to the main list.
			if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
				if ((pressedKeys & 0x40) != 0) {
					resetState();
					FFCReloaded.clearMenu();
					setState((byte) 6);
					FFCReloaded.setListY(39 - defaultFont.getHeight());
					setList(mainMenu, 0, -1);
					menuType = 0;
				}
				break;
			}
			exiting = true;
			midlet.exitGame();
			break;
		case 2: {
			FFCReloaded.updateMenu(pressedKeys, frameTime);
			if ((pressedKeys & 0x40) == 0 && (pressedKeys & 0x10) == 0) {
				break;
			}
			resetState();
			FFCReloaded.clearMenu();
			setState((byte) 6);
			FFCReloaded.setListY(39 - defaultFont.getHeight());
			setList(mainMenu, 0, -1);
			menuType = 0;
			break;
		}
		default: {
			int previousSelected = FFCReloaded.listSelected;
			int chosen = -1;
			// The high-score page takes no list input; its selection is held at -1 below.
			if (3 != menuPage) {
				if ((pressedKeys & 2) != 0
						&& FFCReloaded.listSelected == FFCReloaded.listItems.length - 1)
					FFCReloaded.scrollListTo(FFCReloaded.listItems.length - 1);
				else
					chosen = FFCReloaded.handleListInput(pressedKeys, frameTime);
			}
			// A selection past listCutoff is rolled back to the item selected before this frame's
			// input.
			if (FFCReloaded.listSelected > FFCReloaded.listCutoff)
				FFCReloaded.scrollListTo(previousSelected);
			if (3 != menuPage)
				animateSelection(pressedKeys);
			switch (menuPage) {
			case 0: {
				// Key 0x40 on the main page moves the highlight to the last item, quit, instead of
				// leaving.
				if ((pressedKeys & 0x40) != 0) {
					FFCReloaded.scrollListTo(mainMenu.length - 1);
					break menu;
				}
				byte next;
				if ((next = selectMainMenuItem(chosen)) >= 0) {
					return next;
				}
				break menu;
			}
			case 1:
				if ((pressedKeys & 0x40) != 0) {
					FFCReloaded.clearList();
					setList(mainMenu, 0, -1);
					FFCReloaded.setVisibleItems(mainMenu.length);
					menuPage = 0;
					break menu;
				}
				if (chosen != -1) {
					selectedDifficulty = (byte) chosen;
					// Difficulty 0 starts level 0 directly as a one-level run without showing the
					// level list.
					if (selectedDifficulty == 0) {
						currentLevel = 0;
						runLevelCount = 0;
						return 3;
					}
					runLevelCount = levelCount;
					menuPage = 2;
					FFCReloaded.clearList();
					setList(levelList, 0, unlockedLevel);
					// The highlighted level is level 1 after a level 0 run, level 15 when it is
					// both unlocked and the current level, the current level when the difficulty
					// matches the previous run, and level 1 otherwise.
					if (currentLevel == 0) {
						FFCReloaded.scrollListTo(1);
					} else if (unlockedLevel == 15 && currentLevel == 15) {
						FFCReloaded.scrollListTo(15);
					} else if (lastDifficulty == selectedDifficulty) {
						FFCReloaded.scrollListTo(currentLevel);
					} else {
						FFCReloaded.scrollListTo(1);
					}
				}
				break menu;
			case 2:
				if ((pressedKeys & 0x40) != 0) {
					FFCReloaded.clearList();
					setList(difficultyList, 0, difficulty);
					FFCReloaded.scrollListTo(selectedDifficulty);
					menuPage = 1;
					break menu;
				}
				if (chosen != -1) {
					currentLevel = (byte) chosen;
					return 3;
				}
				break menu;
			case 3:
				if ((pressedKeys & 0x40) != 0) {
					resetState();
					FFCReloaded.clearList();
					setList(mainMenu, 0, -1);
					menuPage = 0;
					// This plain break leaves only the page switch, so setState(6) below still
					// runs; the same holds in cases 5, 6 and 7.
					break;
				}
				FFCReloaded.scrollListTo(-1);
				break menu;
			case 4: {
				if ((pressedKeys & 0x40) != 0) {
					menuPage = 0;
					FFCReloaded.clearList();
					setList(mainMenu, 0, -1);
					break menu;
				}
				byte nextState;
				switch (chosen) {
				case 0:
					menuPage = 5;
					FFCReloaded.clearList();
					setList(soundOptions, 0, -1);
					FFCReloaded.scrollListTo(FFCReloaded.soundEnabled ? 0 : 1);
					resetState();
					nextState = 2;
					break;
				case 1:
					menuPage = 6;
					FFCReloaded.clearList();
					setList(vibrationOptions, 0, -1);
					FFCReloaded.scrollListTo(FFCReloaded.vibrateEnabled ? 0 : 1);
					resetState();
					nextState = 2;
					break;
				case 2:
					openLanguageList();
					resetState();
					nextState = 3;
					break;
				default:
					break menu;
				}
				setState(nextState);
				break menu;
			}
			case 5:
				if ((pressedKeys & 0x40) != 0)
					confirmed = true;
				else if (chosen != -1) {
					confirmed = true;
					boolean soundWasOn = FFCReloaded.soundEnabled;
					// Item 0 means on; music restarts only when sound was off before, so an
					// unchanged choice does not restart it.
					FFCReloaded.soundEnabled = chosen == 0;
					if (FFCReloaded.soundEnabled) {
						if (!soundWasOn) {
							if (FFCReloaded.soundData[27] == null)
								FFCReloaded.loadSound(27);
							FFCReloaded.playMusic(27, true);
						}
					} else
						FFCReloaded.stopMusic();
				}
				if (confirmed) {
					resetState();
					FFCReloaded.clearList();
					setList(optionsList, 0, -1);
					menuPage = 4;
					break;
				}
				break menu;
			case 6:
				if ((pressedKeys & 0x40) != 0)
					confirmed = true;
				else if (chosen != -1) {
					confirmed = true;
					FFCReloaded.vibrateEnabled = chosen == 0;
					FFCReloaded.saveSettings();
					if (FFCReloaded.vibrateEnabled) {
						FFCReloaded.vibrate(1000);
					} else
						FFCReloaded.stopVibrate();
				}
				if (confirmed) {
					resetState();
					FFCReloaded.clearList();
					setList(optionsList, 0, -1);
					menuPage = 4;
					break;
				}
				break menu;
			case 7:
				// While the first language choice is pending, key 0x40 cannot back out.
				if (!FFCReloaded.selectLang && (pressedKeys & 0x40) != 0)
					confirmed = true;
				else if (chosen != -1) {
					confirmed = true;
					FFCReloaded.language = (byte) chosen;
					FFCReloaded.saveSettings();
					// loads the new language
					reloadLanguage();
				}
				if (confirmed) {
					resetState();
					FFCReloaded.clearList();
					// From the options page, the list returns to options with the language item
					// highlighted; on first launch it goes to the main menu.
					if (!FFCReloaded.selectLang) {
						setList(optionsList, 0, -1);
						FFCReloaded.scrollListTo(2);
						menuPage = 4;
						break;
					}
					FFCReloaded.selectLang = false;
					setList(mainMenu, 0, -1);
					menuPage = 0;
					setState((byte) 6);
				}
				break;
			default:
				break menu;
			}
			setState((byte) 6);
			break;
		}
		}
		clearKeys();
		return 0;
	}

	/**
	 * Returns a screen number to switch to, or -1 to stay in the menu: item 0 opens difficulties,
	 * 1 help, 2 high scores, 3 options, 4 credits as screen 5, and 5 the quit prompt.
	 */
	private byte selectMainMenuItem(int item) {
		byte nextState;
		switch (item) {
		case 0:
			menuPage = 1;
			FFCReloaded.clearList();
			setList(difficultyList, 0, difficulty);
			// Before any difficulty is unlocked, the highlight starts on difficulty 0.
			if (difficulty == 0) {
				FFCReloaded.scrollListTo(0);
				return -1;
			}
			FFCReloaded.scrollListTo(selectedDifficulty);
			return -1;
		case 1: {
			String[] text = FFCReloaded.wrapText(FFCReloaded.localize(FFCReloaded.helpTexts),
					textWidth - 50, FFCReloaded.menuFont);
			menuType = 2;
			setTextPage(text);
			FFCReloaded.setItemSpacing(5, 5);
			FFCReloaded.setAccentColor(255, 255, 255);
			FFCReloaded.setShadowColor(100, 100, 100);
			nextState = 5;
			break;
		}
		case 2: {
			menuPage = 3;
			FFCReloaded.clearList();
			// Score labels are rebuilt from the settings so a score recorded since initLabels is
			// shown.
			for (int i = 0; i < scoreList.length; i++) {
				scoreList[i] = FFCReloaded.settings[i] + " " + "pts";
			}
			setList(scoreList, 0, -1);
			resetState();
			setState((byte) 5);
			FFCReloaded.scrollListTo(-1);
			return -1;
		}
		case 3:
			menuPage = 4;
			FFCReloaded.clearList();
			setList(optionsList, 0, -1);
			return -1;
		case 4:
			return 5;
		case 5: {
			String[] text = FFCReloaded.wrapText(FFCReloaded.localize(FFCReloaded.quitLabels), textWidth,
					FFCReloaded.menuFont);
			menuType = 1;
			setTextPage(text);
			nextState = 2;
			break;
		}
		default:
			return -1;
		}
		setState(nextState);
		return -1;
	}

	public final byte updateGame() {
		// Menu type 1 is the in-game pause prompt: keys 0x20 or 0x10 return to the menu screen,
		// key 0x40 resumes play with state 4.
		if (menuType == 1) {
			FFCReloaded.updateMenu(pressedKeys, frameTime);
			if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
				if ((pressedKeys & 0x40) != 0) {
					clearKeys();
					resetState();
					FFCReloaded.clearMenu();
					menuType = 0;
					resetState();
					setState((byte) 4);
				}
				return 0;
			}
			clearKeys();
			resetState();
			FFCReloaded.clearMenu();
			return 2;
		}
		return updateGameState();
	}

	public final byte updateInfo() {
		FFCReloaded.updateMenu(pressedKeys, frameTime);
		if ((pressedKeys & 0x40) == 0 && (pressedKeys & 0x10) == 0) {
			return 0;
		}
		// With a continued run pending, leaving the info screen goes to the game instead of the
		// menu.
		if (nextGame) {
			return 3;
		}
		return 2;
	}

	// Updates the scene formations and applies queued additions and removals
	private static void processObjects(long time, long frame) {
		if (!levelComplete) {
			for (int i = 0; i < sceneFormations[currentScene].length; i++) {
				sceneFormations[currentScene][i].update(time);
			}
			// The next scene follows once this one has run; the level ends after the last one, or with a dead Leo's fall
			levelComplete = gameOver ? player.position[1] < cameraPos[1]
					: time - sceneStartTime > sceneDurations[currentScene] && !startScene(currentScene + 1, time);
		}
		// Additions are applied before removals, so an object spawned and removed in the same
		// frame ends up inactive and out of every list.
		for (int i = 0; i < pendingAdditions.size(); i++) {
			GameObject object;
			if ((object = (GameObject) pendingAdditions.elementAt(i)) != null) {
				activate(object);
			}
		}
		Enumeration removals = pendingRemovals.elements();
		while (removals.hasMoreElements()) {
			deactivate((GameObject) removals.nextElement());
		}
		pendingAdditions.removeAllElements();
		pendingRemovals.removeAllElements();
	}

	private static void activate(GameObject object) {
		activeObjects.addElement(object);
		addToLayer(object);
	}

	private static void deactivate(GameObject object) {
		// Objects not in the active list are ignored; a pooled Projectile goes back to freeObjects
		// only if it was handed out.
		if (activeObjects.contains(object)) {
			activeObjects.removeElement(object);
			removeFromLayers(object);
			if (object instanceof Projectile && usedObjects.contains(object)) {
				usedObjects.removeElement(object);
				freeObjects.addElement(object);
			}
		}
	}

	private static void addToLayer(GameObject object) {
		layers[object.getLayer()].addElement(object);
	}

	private static void removeFromLayers(GameObject object) {
		// The object's layer may have changed since it was added, so if it is not in its current
		// layer list all three lists are searched until it is found.
		if (!removeFromLayer(object.getLayer(), object)) {
			for (int i = 0; i < 3 && !removeFromLayer(i, object); i++) {
			}
		}
	}

	private static boolean removeFromLayer(int layer, GameObject object) {
		if (layers[layer].contains(object)) {
			layers[layer].removeElement(object);
			return true;
		}
		return false;
	}

	private static void startLevel(int level) {
		cameraUnbounded = true;
		clearActiveObjects();
		loadLevel(level);
		// Scene and event timing compare against gameTime, which restarts from 0 like the scene 0
		// start time passed in loadLevel.
		gameTime = 0L;
	}

	private static void clearActiveObjects() {
		Enumeration objects = activeObjects.elements();
		while (objects.hasMoreElements()) {
			removeFromLayers((GameObject) objects.nextElement());
		}
		activeObjects.removeAllElements();
	}

	private static void loadLevel(int level) {
		// Order matters: actions clear, the cursor moves to the level, level data is read, stale
		// queues empty, scene 0 starts, the enemy and projectile pools reset, and then the player
		// is queued.
		resetActions();
		levelDataPos = levelOffsets[level];
		readLevel(level);
		pendingAdditions.removeAllElements();
		pendingRemovals.removeAllElements();
		startScene(0, 0L);
		resetSpawned();
		if (player == null) {
			player = new Hero();
		}
		player.reset();
		spawn(player);
		// Scroll speed is the base on difficulty 0, two thirds on 1 and four thirds on 2: a base
		// of 300 gives 300, 200 and 400.
		scrollSpeed = selectedDifficulty != 0 ? (baseScrollSpeed << 1) / 3 : baseScrollSpeed;
		if (selectedDifficulty == 2) {
			scrollSpeed <<= 1;
		}
		scrollX = 0;
		levelComplete = false;
		levelEndFlag = false;
		firstMarker = 0;
	}

	private static void resetActions() {
		for (int i = 0; i < 32; i++) {
			actionStates[i] = false;
		}
	}

	private static void readLevel(int level) {
		// Images of the previous level's tiles are unloaded before the new map is read.
		if (tileMap != null) {
			for (int column = 0; column < tileColumns; column++) {
				for (int row = 0; row < tileRows; row++) {
					FFCReloaded.unloadImage(tileMap[column][row]);
				}
			}
			tileMap = null;
		}
		// Layout: tile size, grid size, tile ids, level size, scroll speed, marker sprite,
		// projectile sprite, markers, one skipped value, then the scenes.
		tileWidth = readDataPair();
		tileHeight = readDataPair();
		tileColumns = readData();
		tileRows = readData();
		tileMap = new int[tileColumns][tileRows];
		for (int column = 0; column < tileColumns; column++) {
			for (int row = 0; row < tileRows; row++) {
				// levelData holds signed bytes, so the mask maps ids back to 0 to 255.
				tileMap[column][row] = readData() & 0xff;
				FFCReloaded.loadImage(tileMap[column][row]);
			}
		}
		// Pairs are scaled by 10000 into world units, the same units as the camera.
		levelSize[0] = readDataPair() * 10000;
		levelSize[1] = readDataPair() * 10000;
		setWorldSize(levelSize);
		baseScrollSpeed = readData() * 100;
		markerSprite = readData() & 0xff;
		int projectileSprite = readData() & 0xff;
		// Projectile type 22's frames are set from each level, so its look can change per level.
		Projectile.typeFrames[22][0] = projectileSprite;
		Projectile.typeFrames[22][1] = projectileSprite;
		int markerCount;
		markerX = new int[markerCount = readData() & 0xff];
		markerY = new int[markerCount];
		for (int i = 0; i < markerCount; i++) {
			markerX[i] = readDataPair() * 10000;
			markerY[i] = readDataPair() * 10000;
		}
		readData();
		int sceneCount;
		sceneDurations = new long[sceneCount = readData()];
		scenePlayable = new boolean[sceneCount];
		sceneFormations = new Formation[sceneCount][];
		eventTimes = new long[sceneCount][];
		eventActions = new int[sceneCount][];
		eventDurations = new long[sceneCount][];
		for (int i = 0; i < sceneCount; i++) {
			readScene(level, i);
		}
	}

	private static int readDataPair() {
		// Java evaluates the left read first, so the first value is the high part: 12 then 34
		// gives 1234.
		return readData() * 100 + readData();
	}

	private static int readData() {
		return levelData[levelDataPos++];
	}

	private static void setWorldSize(int[] size) {
		// Only as many axes as size holds are updated; with levelSize that is x and y.
		for (int i = 0; i < size.length; i++) {
			worldMax[i] = size[i];
			cameraMax[i] = size[i] - worldMargin[i];
			cameraMin[i] = worldMin[i] + worldMargin[i];
		}
	}

	private static void readScene(int level, int scene) {
		// Scene durations are stored in seconds and event times and durations in tenths, all
		// converted to milliseconds: an event time of 12 becomes 1200.
		sceneDurations[scene] = readData() * 1000L;
		// A scene is playable only when its flag value is 75; other scenes run as cutscenes.
		scenePlayable[scene] = readData() == 75;
		int eventCount = readData();
		eventTimes[scene] = new long[eventCount];
		eventActions[scene] = new int[eventCount];
		eventDurations[scene] = new long[eventCount];
		for (int i = 0; i < eventCount; i++) {
			eventTimes[scene][i] = readData() * 100L;
			eventActions[scene][i] = readData();
			eventDurations[scene][i] = readData() * 100L;
		}
		int formationCount = readData();
		sceneFormations[scene] = new Formation[formationCount];
		for (int i = 0; i < formationCount; i++) {
			readFormation(scene, i);
		}
	}

	private static void readFormation(int scene, int index) {
		// Four leading values of each formation are read and discarded to keep the cursor aligned.
		readData();
		readData();
		readData();
		readData();
		int count;
		// New arrays are allocated for each formation, so a Formation keeps its own pathX after
		// the next one is read.
		pathX = new int[count = readData()][];
		pathY = new int[count][];
		for (int i = 0; i < count; i++) {
			readPath(i);
		}
		sceneFormations[scene][index] = new Formation(pathX);
	}

	private static void readPath(int index) {
		int pointCount = readData();
		pathX[index] = new int[pointCount];
		pathY[index] = new int[pointCount];
		for (int i = 0; i < pointCount; i++) {
			pathX[index][i] = readData();
			pathY[index][i] = readData();
		}
	}

	private static boolean startScene(int scene, long time) {
		if (cutscene) {
			score = savedScore;
			lives = savedLives;
			cutscene = false;
			timerStart -= 2000L;
		}
		// Past the last scene the method returns false, which processObjects treats as the level's
		// end.
		if (scene >= sceneDurations.length) {
			return false;
		}
		messageIndex = -1;
		currentScene = scene;
		sceneStartTime = time;
		// A scene without the playable flag runs as a cutscene.
		cutscene = !scenePlayable[scene];
		setEvent(0, time);
		// Lives and score are snapshotted here so a following cutscene can be undone.
		savedLives = lives;
		savedScore = score;
		// Every formation of the new scene is restarted before it is updated.
		for (int i = 0; i < sceneFormations[scene].length; i++) {
			sceneFormations[scene][i].start();
		}
		return true;
	}

	private static void setEvent(int index, long startTime) {
		eventIndex = index;
		eventStartTime = startTime;
	}

	private static void resetSpawned() {
		Enumeration enemies = spawnedEnemies.elements();
		// Enemies from the previous level are marked inactive, and every used projectile returns
		// to the free pool.
		while (enemies.hasMoreElements()) {
			((Enemy) enemies.nextElement()).inactive = true;
		}
		spawnedEnemies.removeAllElements();
		Enumeration used = usedObjects.elements();
		while (used.hasMoreElements()) {
			freeObjects.addElement(used.nextElement());
		}
		usedObjects.removeAllElements();
	}

	private static void spawn(GameObject object) {
		// Null is ignored, so an empty projectile pool spawns nothing; the object joins the active
		// list at the next processObjects.
		if (object != null) {
			pendingAdditions.addElement(object);
			object.inactive = false;
		}
	}

	private static void updatePlay() {
		// Scripted events are replayed only while no action is pending from this frame.
		if (pressedAction == -1 && releasedAction == -1) {
			processEvents(gameTime);
		}
		if (pressedAction >= 0) {
			// Movement and firing apply only while the player's mode is 0.
			if (pressedAction == 2 && player.mode == 0) {
				player.pressSecondary();
			} else if (pressedAction == 1 && player.mode == 0) {
				player.pressPrimary(gameTime, frameTime);
			} else if (pressedAction == 8 && player.mode == 0) {
				player.moveRight(frameTime);
			} else if (pressedAction == 4 && player.mode == 0) {
				player.moveLeft(frameTime);
			}
		}
		// Releasing action 1 fires the charged attack and resets the shared charge.
		if (releasedAction >= 0 && releasedAction == 1) {
			player.releasePrimary(gameTime);
			Hero.charge = 0;
		}
		pressedAction = -1;
		releasedAction = -1;
		updateWorld(gameTime, frameTime);
	}

	// Replays the scripted events of the current scene
	private static void processEvents(long time) {
		if (eventIndex < eventDurations[currentScene].length) {
			long eventTime = eventTimes[currentScene][eventIndex];
			// Example: with an offset of 1000 and a duration of 500 starting at 0, the action is
			// pressed on every frame from 1001 to 1500 ms, then released, and the next event is
			// timed from 1500.
			if (time - eventStartTime > eventTime) {
				int action;
				if ((action = eventActions[currentScene][eventIndex]) >= 0) {
					pressedAction = actionKeys[action];
					actionStates[pressedAction] = true;
				} else {
					// A negative code -n shows localized message n for the event's duration
					// instead of pressing a key.
					messageIndex = -action;
				}
				long duration;
				messageDuration = duration = eventDurations[currentScene][eventIndex];
				if (time - eventStartTime > eventTime + duration) {
					if (action >= 0) {
						releasedAction = actionKeys[action];
						actionStates[releasedAction] = false;
					} else {
						messageIndex = -1;
					}
					setEvent(eventIndex + 1, eventStartTime + eventTime + duration);
				}
			}
		}
	}

	private static void updateWorld(long time, long frame) {
		if (scrollStarted) {
			// Scrolling stops once the view's right edge reaches the camera maximum minus
			// Enemy.viewMargin screen pixels.
			int scrollLimit = cameraMax[0] - viewSize[0] - Enemy.viewMargin * scale[0];
			scrollBlocked = scrollX >= scrollLimit;
			if (!scrollBlocked && (player == null || !Hero.isStopped())) {
				// Step in world units: frameTime 50, scrollSpeed 200 and 100 percent move 10000
				// units, doubled while boosting and halved while slowed.
				scrollStep = frameTime * scrollSpeed * speedPercent / 100;
				if (player != null) {
					if (Hero.isBoosting()) {
						scrollStep <<= 1;
					}
					if (Hero.isSlowed()) {
						scrollStep /= 2;
					}
				}
				int overshoot;
				// Pulling scrollX back by the overshoot lets the step below land exactly on the
				// limit.
				if ((overshoot = scrollX + scrollStep - scrollLimit) > 0) {
					scrollX -= overshoot;
				}
				if (!gameOver) {
					scrollX += scrollStep;
				}
				setCamera(scrollX, 0, -1, false);
			}
			if (!gameOver) {
				// The vertical camera targets the player centred in the view and is eased by
				// paintWorld.
				setCamera(player.position[1] - viewSize[1] / 2, 1, -1, true);
			}
			// Markers the camera has passed are skipped so paintWorld starts from the first one
			// still in view.
			while (firstMarker < markerX.length && markerX[firstMarker] < cameraPos[0]) {
				firstMarker++;
			}
			cameraUnbounded = player.isCameraUnbounded();
		} else {
			// Before scrolling starts the camera snaps straight to position; scrolling begins once
			// the player reaches mode 0.
			if (player.mode == 0) {
				scrollStarted = true;
			}
			setCamera(player.position[1] - viewSize[1] / 2, 1, -1, false);
			setCamera(scrollX, 0, -1, false);
		}
		// Formations and queued spawns run first, then collisions, then per-object updates.
		processObjects(time, frame);
		checkCollisions(time, frame);
		Enumeration objects = activeObjects.elements();
		while (objects.hasMoreElements()) {
			((GameObject) objects.nextElement()).update(time, frame);
		}
	}

	private static void setCamera(int value, int axis, int newScale, boolean targetOnly) {
		// When bounded, the value is held within the camera range minus the view size: with bounds
		// 0 to 2220000 and a view of 2000000 the camera stays between 0 and 220000; the max test
		// runs second.
		if (!cameraUnbounded) {
			int min;
			if ((min = cameraMin[axis]) >= value) {
				value = min;
			}
			int max;
			if ((max = cameraMax[axis] - viewSize[axis]) <= value) {
				value = max;
			}
		}
		// A target-only call leaves cameraPos and scale alone, so paintWorld's easing moves the
		// camera there.
		if (!targetOnly) {
			cameraPos[axis] = value;
			if (newScale != -1) {
				scale[axis] = newScale;
			}
		}
		targetCameraPos[axis] = value;
		if (newScale != -1) {
			easedScale[axis] = newScale;
		}
	}

	private static void checkCollisions(long time, long frame) {
		Vector objects;
		Enumeration outer = (objects = activeObjects).elements();
		while (outer.hasMoreElements()) {
			GameObject first;
			if ((first = (GameObject) outer.nextElement()).isCollidable() && first.checksCollisions()
					&& !first.inactive) {
				Enumeration inner = objects.elements();
				// Only test the objects after the current one
				while (inner.hasMoreElements() && inner.nextElement() != first) {
				}
				while (inner.hasMoreElements()) {
					GameObject second;
					if ((second = (GameObject) inner.nextElement()).isCollidable() && !second.inactive
							&& !first.inactive && first.isCollidable() && first.intersects(second)) {
						GameObject handler;
						GameObject other;
						// The first object handles the collision if it can; otherwise the second
						// one does.
						if (first.handlesCollisions()) {
							handler = first;
							other = second;
						} else {
							handler = second;
							other = first;
						}
						handler.collide(other);
					}
				}
			}
		}
	}

	private static void paintWorld(Graphics graphics) {
		for (int i = 0; i < 3; i++) {
			// Each paint moves the camera a quarter of the way to its target: 0 toward 400 goes to
			// 100, then 175.
			cameraPos[i] = (cameraPos[i] * 3 + targetCameraPos[i]) / 4;
			easedScale[i] = (scale[i] * 3 + easedScale[i]) / 4;
		}
		// View size in world units, used by setCamera's clamp and the scroll limit.
		viewSize[0] = screenWidth * scale[0];
		viewSize[1] = screenHeight * scale[1];
		viewSize[2] = viewDepth * scale[2];
		if (tileMap != null) {
			int left = cameraPos[0] / scale[0];
			// World y grows upward, so top is measured down from the world's top; ten tile heights
			// are added to keep it positive, and ten rows are taken off below: a raw top of 40
			// with 16-pixel tiles gives row 2 at y -8.
			int top = (cameraMax[1] - cameraPos[1] - viewSize[1]) / scale[1] + tileHeight * 10;
			// Columns wrap, so the tile map repeats horizontally across any level width.
			int firstColumn = left / tileWidth % tileColumns;
			int startX = -(left % tileWidth);
			int row = top / tileHeight - 10;
			int tileY = -(top % tileHeight);
			while (tileY < screenHeight) {
				// Rows past the map reuse its last row, and negative rows draw row 0.
				if (row >= tileRows) {
					row = tileRows - 1;
				}
				int tileX = startX;
				int column = firstColumn;
				rowLoop: while (true) {
					int col = column;
					while (tileX < screenWidth) {
						FFCReloaded.drawSprite(graphics, tileMap[col][row < 0 ? 0 : row], tileX, tileY);
						tileX += tileWidth;
						// Wrap around to the first column
						if (++col >= tileColumns) {
							column = 0;
							continue rowLoop;
						}
					}
					tileY += tileHeight;
					row++;
					break;
				}
			}
		}
		int marker = firstMarker;
		int spriteId;
		int spriteIndex = spriteId = markerSprite;
		// Sprite ids above 25 find their image index in spriteData at id minus 29; the image is
		// loaded on demand.
		if (spriteId > 25) {
			spriteIndex = FFCReloaded.spriteData[spriteId - 29][0];
		}
		if (FFCReloaded.images[spriteIndex] == null) {
			FFCReloaded.loadImage(spriteId);
		}
		if (FFCReloaded.images[spriteIndex] != null) {
			int markerHeight = FFCReloaded.getSpriteHeight(markerSprite);
			// Markers are drawn from firstMarker until one lies past the right edge of the view.
			for (; marker < markerX.length && markerX[marker] <= getViewEnd(0); marker++) {
				int x = toScreenX(markerX[marker]) - FFCReloaded.getSpriteWidth(markerSprite) / 2;
				int startY = toScreenY(markerY[marker], 0);
				int y;
				// Steps the start down by whole sprite heights until the sprite reaches the screen
				// top, then stacks copies to the bottom: a start of -50 with height 20 draws at
				// -10, 10, 30 and so on.
				while (true) {
					y = startY;
					if (startY + markerHeight >= 0) {
						break;
					}
					startY = y + markerHeight;
				}
				for (; y < screenHeight; y += markerHeight) {
					FFCReloaded.drawSprite(graphics, markerSprite, x, y);
				}
			}
		}
		for (int layer = 0; layer < 3; layer++) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			layerChanges.removeAllElements();
			Enumeration objects = layers[layer].elements();
			while (objects.hasMoreElements()) {
				GameObject object;
				if (!(object = (GameObject) objects.nextElement()).inactive) {
					int objectLayer;
					// Objects that changed layer are moved after this pass
					if ((objectLayer = object.getLayer()) != layer) {
						layerChanges.addElement(object);
						addToLayer(object);
					}
					if (objectLayer <= layer) {
						object.draw(graphics, frameTime);
					}
				}
			}
			Enumeration moved = layerChanges.elements();
			while (moved.hasMoreElements()) {
				removeFromLayer(layer, (GameObject) moved.nextElement());
			}
		}
		if (player != null) {
			graphics.setFont(FFCReloaded.mediumFont);
			FFCReloaded.drawSprite(graphics, 73, 13, 8);
			if (Hero.charge > 0 && !gameOver) {
				if (Hero.isCharged()) {
					graphics.setColor(168, 252, 0);
				} else {
					graphics.setColor(255, 255, 0);
				}
				// A full bar is 67 pixels at a charge of 600, growing up from y 73: a charge of
				// 300 fills 33 pixels.
				int barHeight = 67 * Hero.charge / 600;
				graphics.fillRect(13, 73 - barHeight, 4, barHeight);
			}
			FFCReloaded.drawSprite(graphics, 74, 9, 6);
			int lifeSpacing = FFCReloaded.getSpriteHeight(71) + 1;
			// Five life slots, filled for each remaining life, matching the cap in addLife.
			for (int i = 0; i < 5; i++) {
				FFCReloaded.drawSprite(graphics, i < lives ? 71 : 72, 26, 7 + i * lifeSpacing);
			}
			graphics.setFont(defaultFont);
			if (player.getItem(-1) == null) {
				FFCReloaded.drawSprite(graphics, 75, 19, 58);
			}
			if (Hero.hasBonus() && (Hero.bonusType != 4 || Hero.bonusBlinkOn())) {
				long blinkTimer;
				// The condition reduces to bonusTime at most 2000 and blink timer at most 100 ms:
				// in a bonus's last 2000 ms the icon stays hidden while the timer grows, then
				// shows for one frame as it resets.
				if (Hero.bonusTime <= 2000 && (Hero.bonusTime > 2000 || Hero.bonusBlinkTimer <= 100L)) {
					blinkTimer = Hero.bonusBlinkTimer + frameTime;
				} else {
					FFCReloaded.drawSprite(graphics, 92, screenWidth - FFCReloaded.getSpriteWidth(92),
							screenHeight - FFCReloaded.getSpriteHeight(92) - FFCReloaded.getSpriteHeight(22) / 2);
					blinkTimer = 0L;
				}
				Hero.bonusBlinkTimer = blinkTimer;
			}
		}
		if (messageIndex >= 0) {
			// Scrolling message bar at the bottom of the screen
			graphics.setFont(defaultFont);
			messageWidth = FFCReloaded.stringWidth(defaultFont, FFCReloaded.getLocalizedString(messageIndex));
			// Text starts at 80 percent of centerX minus 20 and moves left by messageScroll.
			messageX = centerX * 800 / 1000 - 20 - messageScroll;
			if (messageX + messageWidth >= 0) {
				drawBox(graphics, 0, screenHeight - defaultFont.getHeight() - 1, screenWidth,
						defaultFont.getHeight() + 4, 16776960, 16777215);
			}
			FFCReloaded.drawShadowedText(graphics, FFCReloaded.getLocalizedString(messageIndex),
					centerX * 800 / 1000 - 20 - messageScroll, screenHeight - defaultFont.getHeight(), 0, 0, 0, 0);
			graphics.setFont(defaultFont);
			int distance = messageWidth + centerX * 800 / 1000 - 20;
			// The text crosses distance pixels over messageDuration, counted in thousandths:
			// distance 200, frame 50 and duration 2000 give 5 pixels per frame, 200 over 40
			// frames.
			long step = frameTime * distance * 1000;
			messageScrollRemainder += step / messageDuration;
			if (messageScrollRemainder < 1000L) {
				return;
			}
			messageScroll += (int) (messageScrollRemainder / 1000L);
			messageScrollRemainder %= 1000L;
			return;
		}
		// With no message the scroll resets, so the next message starts at its initial position.
		messageScroll = 0;
	}

	public static int getViewEnd(int axis) {
		// Right edge of the view in world units; the screen width is used for every axis.
		return cameraPos[axis] + screenWidth * scale[axis];
	}

	public static int toScreenX(int x) {
		return (x - cameraPos[0]) / scale[0];
	}

	/**
	 * World y grows upward: a point at cameraPos[1] maps to screenHeight, and each scale[1] units
	 * higher moves it one pixel up.
	 */
	public static int toScreenY(int y, int z) {
		return screenHeight - (2 - z - cameraPos[2]) * 0 / scale[2] - (y - cameraPos[1]) / scale[1];
	}

	private static void drawBox(Graphics graphics, int x, int y, int width, int height, int fillColor,
			int borderColor) {
		int right = screenWidth - 1;
		int bottom = screenHeight - 1;
		int originalX = x;
		// Negative x or y shrinks the box by the part before zero: x -5 with width 20 becomes x 0
		// with width 15; boxes with no remaining width or height are skipped.
		if (x < 0) {
			width += originalX;
			x = 0;
		}
		int originalY = y;
		if (y < 0) {
			height += originalY;
			y = 0;
		}
		int overflowX;
		if ((overflowX = right - x) < 0) {
			width += overflowX;
		}
		int overflowY;
		if ((overflowY = bottom - y) < 0) {
			height += overflowY;
		}
		if (height > 0 && width > 0) {
			// A colour of -1 skips the fill or the border.
			if (fillColor != -1) {
				graphics.setColor(fillColor);
				graphics.fillRect(x, y, width, height);
			}
			if (borderColor != -1) {
				graphics.setColor(borderColor);
				graphics.drawRect(x, y, width, height);
			}
		}
	}

	public static long randomRange(long min, long max) {
		long range = max - min + 1L;
		long offset = 1L;
		long result;
		// The first pass forces a retry with max + 1; later passes use nextInt() % range + min,
		// which can be negative, so values below min are redrawn: with min 3 and max 5 the draws
		// run from 1 to 5 and only 3 to 5 are kept.
		for (long value = max; (result = value + offset) > max || result < min; value = RNG.nextInt() % range, offset = min) {
		}
		return result;
	}

	public static void removeObject(GameObject object) {
		// The object is inactive at once, so collisions and drawing skip it, and it leaves the
		// lists at the next processObjects.
		pendingRemovals.addElement(object);
		object.inactive = true;
	}

	public static boolean spawnTemplate(int index) {
		GameObject template;
		// Each template is a single shared instance, so a template already in play is not spawned
		// again and false is returned.
		if (!(template = objectTemplates[index]).inactive) {
			return false;
		}
		if (template != null && template instanceof Enemy) {
			Enemy enemy;
			(enemy = (Enemy) template).reset();
			// Each enemy takes one pooled projectile, which is null when the pool is empty.
			enemy.projectile = obtainProjectile(0, 0, 0, enemy);
			spawnedEnemies.addElement(template);
			spawn(enemy);
			Enemy target;
			// A type 0 enemy becomes the player's target if there is none yet or it lies further
			// along the player's axis; the player switches to mode 1, moves 1500000 units past it,
			// and the camera snaps there.
			if (enemy != null && enemy.type == 0
					&& ((target = player.target) == null || target != null
							&& enemy.getCoordinate(player.getAxis()) > target.getCoordinate(player.getAxis()))) {
				player.setTarget(enemy);
				player.mode = 1;
				player.moveTo(enemy.getCoordinate(player.getAxis()) + 1500000, 1);
				setCamera(enemy.getCoordinate(player.getAxis()) + 1500000, 1, -1, false);
			}
		}
		return true;
	}

	private static Projectile obtainProjectile(int x, int y, int type, Enemy owner) {
		// Takes the first free projectile, moves it to the used list and initialises it for its
		// owner; returns null when all 50 are in use.
		if (freeObjects.size() == 0) {
			return null;
		}
		Projectile projectile = (Projectile) freeObjects.firstElement();
		freeObjects.removeElement(projectile);
		usedObjects.addElement(projectile);
		projectile.init(x, y, type, owner);
		return projectile;
	}

	public static void spawnProjectile(int x, int y, int type, Enemy owner) {
		spawn(obtainProjectile(x, y, type, owner));
	}

	public static void addLife() {
		// Lives are capped at 5, the number of HUD slots.
		if (lives < 5) {
			lives++;
		}
	}

	public static void addScore(int points) {
		score += points;
		// A negative award cannot take the score below 0.
		if (score < 0) {
			score = 0;
		}
	}

	public static void loseLife() {
		lives--;
		// Losing a life also ends any active bonus.
		Hero.bonusType = -1;
		Hero.bonusTime = -1;
		// At zero lives outside a cutscene, the first death sets the charge to 300 and marks the
		// player dead; processObjects then ends the level once the player falls below the camera.
		if (lives == 0 && !cutscene) {
			if (!gameOver) {
				Hero.charge = 300;
				player.alive = false;
			}
			gameOver = true;
		}
		if (FFCReloaded.vibrateEnabled) {
			FFCReloaded.vibrate(1000);
		}
	}

	// Reads object templates, level names and the packed level stream
	private static void loadLevelData() {
		try {
			// The resource name comes from resourceIds[28], and the first four bytes are skipped.
			dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + FFCReloaded.resourceIds[28]));
			dataStream.read();
			dataStream.read();
			dataStream.read();
			dataStream.read();
			readHeader();
			byte templateCount;
			// Template slots with an unknown tag hold null.
			objectTemplates = new GameObject[templateCount = readByte()];
			for (int i = 0; i < templateCount; i++) {
				objectTemplates[i] = readObject();
			}
			levelCount = readByte();
			levelOffsets = new int[levelCount];
			levelNames = new String[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levelNames[i] = dataStream.readUTF();
				// Each level's start offset into levelData, used by loadLevel to position the read
				// cursor.
				levelOffsets[i] = dataStream.readShort();
			}
			short dataLength;
			levelData = new int[dataLength = dataStream.readShort()];
			for (int i = 0; i < dataLength; i++) {
				// Entries keep the signed byte values; readLevel masks the ones used as ids.
				levelData[i] = readByte();
			}
		} catch (Exception ex) {
			// Any exception stops loading at that point, and fields not yet filled keep their
			// previous values.
			return;
		} finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	private static void readHeader() throws IOException {
		readByte();
		readByte();
		// The header's scale pair sets scale and easedScale on both screen axes while the camera
		// sits at 0.
		int initialScale = readBytePair();
		setCamera(0, 0, initialScale, false);
		setCamera(0, 1, initialScale, false);
		pathScale = readByte();
		pathResolution = readByte();
		pathCount = readByte();
		pathTable = new int[pathCount][];
		for (int i = 0; i < pathCount; i++) {
			pathTable[i] = new int[pathResolution];
			for (int j = 0; j < pathResolution; j++) {
				pathTable[i][j] = readByte() * 10000;
			}
		}
		byte typeCount;
		// Per-type tables are read in order: code, width, height halved, bonus, x and y speed
		// times 10000, score, flags, layer, frame list, and frame time in units of 10 ms.
		Projectile.typeCodes = new int[typeCount = readByte()];
		Projectile.typeWidths = new int[typeCount];
		Projectile.typeHalfHeights = new int[typeCount];
		Projectile.typeBonus = new int[typeCount];
		Projectile.typeSpeedX = new int[typeCount];
		Projectile.typeSpeedY = new int[typeCount];
		Projectile.typeScores = new int[typeCount];
		Projectile.typeFlags = new byte[typeCount];
		Projectile.typeLayers = new byte[typeCount];
		Projectile.typeFrames = new int[typeCount][];
		Projectile.typeFrameTimes = new long[typeCount];
		for (int i = 0; i < typeCount; i++) {
			Projectile.typeCodes[i] = readByte();
			Projectile.typeWidths[i] = readBytePair();
			Projectile.typeHalfHeights[i] = readBytePair() / 2;
			Projectile.typeBonus[i] = readByte();
			Projectile.typeSpeedX[i] = readByte() * 10000;
			Projectile.typeSpeedY[i] = readByte() * 10000;
			Projectile.typeScores[i] = readByte();
			Projectile.typeFlags[i] = readByte();
			Projectile.typeLayers[i] = readByte();
			byte frameCount;
			int[] frames = new int[frameCount = readByte()];
			for (int j = 0; j < frameCount; j++) {
				frames[j] = readByte() & 0xff;
			}
			Projectile.typeFrames[i] = frames;
			Projectile.typeFrameTimes[i] = readByte() * 10;
		}
	}

	private static byte readByte() throws IOException {
		return dataStream.readByte();
	}

	private static int readBytePair() throws IOException {
		// Combines two bytes as decimal digits: 2 then 50 gives 250.
		return readByte() * 100 + readByte();
	}

	private static int readShort() throws IOException {
		return dataStream.readShort();
	}

	private static GameObject readObject() throws IOException {
		// Only tag 76 builds an Enemy, with a type byte and a base value of short times 10000; any
		// other tag gives null.
		switch (readByte()) {
		case 76: {
			Enemy enemy = new Enemy(readByte(), 10000 * readShort());
			byte pointCount = readByte();
			enemy.initPoints(pointCount);
			for (int i = 0; i < pointCount; i++) {
				enemy.setPoint(i, readByte());
			}
			byte waypointCount = readByte();
			enemy.initWaypoints(waypointCount);
			for (int i = 0; i < waypointCount; i++) {
				// Waypoint x is scaled by pathScale over pathResolution: byte 4 with pathScale 10
				// and resolution 20 gives 20000 world units.
				enemy.setWaypoint(i, readByte(), readByte() * pathScale * 10000 / pathResolution,
						readBytePair() * 10000);
			}
			return enemy;
		}
		default:
			return null;
		}
	}
}
