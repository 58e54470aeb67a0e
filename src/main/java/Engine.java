import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// The canvas that runs every screen: the frame loop and its timers, the keys, the softkey icons,
// lists and text pages, pause for the host, looping music, the loading bar and the store-full message
public abstract class Engine extends Canvas implements Runnable, PlayerListener {
	// Milliseconds a frame lasts at most, and the height of the softkey bar
	static final int FRAME_TIME = 40;
	static final int SOFTKEY_HEIGHT = 16;
	public static final Font defaultFont = FFCReloaded.defaultFont;
	public static Engine canvas;
	public static FFCReloaded midlet;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int textWidth;
	public static int progressX;
	public static int progressY;
	public static int progressWidth;
	public static int progressValue;
	public static int progressMax = 16;
	public static boolean showProgress;
	public static boolean pendingRedraw;
	public static Player midiPlayer;
	public static int currentTrack = -1;
	public static boolean loopMusic;
	public static boolean lastLoop;
	public static boolean storageFull;
	public static String errorMessage;
	public static boolean messageMode;
	public static String messageText;
	public static boolean isPaused;
	public static boolean exiting;
	// Screens: 1 intro, 2 menu, 3 game, 5 info
	public static int currentScreen;
	public static int pendingScreen;
	public static boolean restartScreen;
	public static int introScreen;
	public static int introTimer;
	public static int menuType;
	public static int menuPage;
	public static int fadeLevel;
	public static boolean sideScrollLeft;
	public static boolean sideScrollRight;
	public static String[] mainMenu;
	public static String[] difficultyList;
	public static String[] levelList;
	public static String[] scoreList;
	public static String[] optionsList;
	public static String[] soundOptions;
	public static String[] vibrationOptions;
	public static String[] languageList;
	public static long timerNow;
	public static long timerStart;
	public static long gameTime;
	public static int frameTime;
	public static int refreshCount;
	// Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left softkey, 64 right softkey
	public static int pressedKeys;
	private static int newKeys;
	private static int releasedKeys;
	private static final Object keyLock = new Object();

	public Engine(FFCReloaded _midlet) {
		midlet = _midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		textWidth = screenWidth - 8;
		progressX = 20;
		// The bar sits just above the softkey bar, leaving 20 px on each side, e.g. 176 wide gives
		// a 136 px bar.
		progressY = screenHeight - SOFTKEY_HEIGHT;
		progressWidth = screenWidth - 2 * progressX;
		FFCReloaded.menuFont = defaultFont;
		// Settings that fail to load mean a first start, which asks for the language.
		FFCReloaded.selectLang = !FFCReloaded.loadSettings();
		introScreen = 0;
		currentScreen = 1;
		// This makes the first frame set up the intro screen.
		restartScreen = true;
		exiting = false;
		isPaused = false;
	}

	public abstract void updateFrame();

	public abstract void initLabels();

	public void start() {
		new Thread(this).start();
	}

	public void pause() {
		isPaused = true;
		// Errors from the player are ignored; the pause flag is set either way.
		try {
			if (midiPlayer != null)
				midiPlayer.stop();
		} catch (Exception e) {
		}
	}

	public void resume() {
		isPaused = false;
		try {
			if (midiPlayer != null)
				midiPlayer.start();
		} catch (Exception e) {
		}
	}

	public void destroy() {
		exiting = true;
		FFCReloaded.stopMusic();
	}

	public void run() {
		timerStart = System.currentTimeMillis();
		// The loop ends once destroy() sets exiting, or once another Engine has become the static
		// canvas.
		while (!exiting && canvas == this) {
			timerNow = System.currentTimeMillis();
			// While paused or showing a message the frame counts as 0 ms, so timers, charge and
			// bonus time do not jump by the whole pause when play resumes.
			frameTime = isPaused || messageMode ? 0 : (int) (timerNow - timerStart);
			timerStart = timerNow;
			// The pause page in play stops the game's clock, as the host pause does
			gameTime += currentScreen == 3 && menuType == 1 ? 0 : frameTime;
			refreshCount++;
			int released;
			// keyPressed and keyReleased run on the event thread. Swapping and clearing under the
			// lock keeps a key that arrives between the read and the clear from being lost.
			synchronized (keyLock) {
				// pressedKeys holds only the keys pressed since the last frame, not the keys still
				// held down.
				pressedKeys = newKeys;
				released = releasedKeys;
				newKeys = 0;
				releasedKeys = 0;
			}
			// In play the keys reach the hero the way the scripted events do
			for (int bit = 1; bit < 32; bit <<= 1) {
				if ((pressedKeys & bit) != 0) {
					GameScreen.pressedAction = bit;
					GameScreen.actionStates[bit] = true;
				}
				if ((released & bit) != 0) {
					GameScreen.releasedAction = bit;
					GameScreen.actionStates[bit] = false;
				}
			}
			// The store-full flag only raises the message here on the loop thread. Any key press
			// dismisses it again in keyPressed.
			if (storageFull) {
				storageFull = false;
				messageText = errorMessage;
				messageMode = true;
			}
			if (!isPaused && !messageMode) {
				// The bar shows only during a frame that starts a screen, so redraw() calls made
				// while its images load paint progress. Every such frame counts from 0 again.
				showProgress = pendingRedraw = restartScreen || pendingScreen != 0;
				progressValue = 0;
				updateFrame();
				showProgress = pendingRedraw = false;
				FFCReloaded.updateVibrate(frameTime);
			}
			repaint();
			serviceRepaints();
			// For example, a frame that took 25 ms sleeps 15 ms. An overrunning frame still sleeps
			// 1 ms so the event thread gets to run.
			long rest = FRAME_TIME - (System.currentTimeMillis() - timerNow);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// Turns a phone key into its bit
	private int getKeyBit(int keyCode) {
		// The softkey codes and number keys 2, 8, 4 and 6 are matched before getGameAction, so
		// they give these bits whatever game action the device maps them to.
		switch (keyCode) {
		case -6:
			return 32;
		case -7:
			return 64;
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		default:
			break;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		default:
			return 0;
		}
	}

	/**
	 * Any key resumes play and dismisses a message, and the key itself still counts.
	 */
	protected void keyPressed(int keyCode) {
		if (isPaused)
			resume();
		messageMode = false;
		synchronized (keyLock) {
			newKeys |= getKeyBit(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (keyLock) {
			releasedKeys |= getKeyBit(keyCode);
		}
	}

	/**
	 * Only this frame's presses are dropped. Keys queued since then still arrive on the next
	 * frame.
	 */
	public static void clearKeys() {
		pressedKeys = 0;
	}

	// Softkey icons: 2, 3 and 6 OK and Back, 4 and 5 Back, 7 OK, 1 none
	public static void resetState() {
		sideScrollLeft = false;
		sideScrollRight = false;
	}

	public static void setState(byte state) {
		// Any state outside 2 to 7, such as 0 or 1, shows neither icon.
		sideScrollLeft = state == 2 || state == 3 || state == 6 || state == 7;
		sideScrollRight = state >= 2 && state <= 6;
	}

	public static int getSoftkeyHeight() {
		return SOFTKEY_HEIGHT;
	}

	// A centred list from listY down; items past cutoff are dimmed (-1: none)
	public static void setList(String[] items, int yOffset, int cutoff) {
		// Each row is spaced to be as tall as sprite 80.
		FFCReloaded.setLineSpacing(FFCReloaded.getSpriteHeight(80) - FFCReloaded.fontHeight(defaultFont));
		FFCReloaded.setupList(items, 0, FFCReloaded.listY, screenWidth, screenHeight - FFCReloaded.listY, 1, defaultFont,
				255, 220, 120, 110, 110, 110, 0, true, cutoff < 0 ? items.length : cutoff);
		FFCReloaded.listScrollY += yOffset;
	}

	// A scrolling text page
	public static void setTextPage(String[] lines) {
		FFCReloaded.setLineSpacing(2);
		// With textWidth = screenWidth - 8 the page starts 4 px from the left, e.g. 176 wide gives
		// x 4 and width 168.
		FFCReloaded.showMenu(lines, (screenWidth - textWidth) / 2, 4, textWidth, screenHeight - 4, 1 | 2 | 4,
				defaultFont, 255, 255, 255, 0, true);
	}

	public void reloadLanguage() {
		initLabels();
	}

	public static void releaseIntro() {
		FFCReloaded.unloadImage(13);
		FFCReloaded.unloadImage(1);
		FFCReloaded.unloadImage(22);
	}

	public static void releaseMenu() {
		FFCReloaded.stopMusic();
		FFCReloaded.releaseSound(27);
		FFCReloaded.clearList();
		FFCReloaded.clearMenu();
		FFCReloaded.unloadAllImages();
	}

	public static void releaseInfo() {
		FFCReloaded.clearMenu();
	}

	public void leaveGame() {
		FFCReloaded.releaseSound(25);
		FFCReloaded.releaseSound(26);
	}

	// Music started with playMusic(id, true) starts again at its end
	public void playerUpdate(Player player, String event, Object data) {
		// Only the current player loops, so a replaced player reaching its end is not restarted.
		if (END_OF_MEDIA.equals(event) && loopMusic && player == midiPlayer) {
			try {
				player.setMediaTime(0);
				player.start();
			} catch (Exception e) {
			}
		}
	}

	// The loading bar grows by one for each image loaded while a screen starts
	public static void redraw() {
		// The bar stops at progressMax; images past the 16th leave it full.
		if (progressValue < progressMax)
			progressValue++;
		// The frame loop is busy loading, so the bar is painted at once rather than at the end of
		// the frame.
		canvas.repaint();
		canvas.serviceRepaints();
	}
}
