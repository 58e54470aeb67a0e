import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// The MicroEmulator device set up headless as org.microemu.app.Headless does, and the keys a player presses
public class Phone {
	/**
	 * Raw key codes. -6 and -7 are the softkey codes getKeyBit matches; the others reach it
	 * through getGameAction.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static FFCReloaded midlet;

	static {
		try {
			// The private emulator field is set up without a window. "--rms memory" keeps record
			// stores in memory, so nothing saved outlives the test run.
			Field emulator = Headless.class.getDeclaredField("emulator");
			emulator.setAccessible(true);
			((Common) emulator.get(new Headless())).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// A first start: nothing saved yet, the progress of a new player
	static void firstStart() {
		FFCReloaded.deleteRecords();
		FFCReloaded.language = 0;
		GameScreen.difficulty = 0;
		GameScreen.unlockedLevel = 1;
		GameScreen.currentLevel = 0;
		start();
	}

	// Starts the MIDlet as the host does
	static void start() {
		// The previous MIDlet's context is dropped from this thread before a new MIDlet is made.
		MIDletBridge.setThreadMIDletContext(null);
		midlet = new FFCReloaded();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		// Waiting for one frame means the frame loop is running before any key is sent.
		frames(1);
	}

	// Through the logos, the language list when it shows, and the sound question (music on) to the main menu
	static void toMainMenu() {
		waitUntil("intro", () -> Engine.currentScreen == 1 && !Engine.restartScreen);
		press(FIRE);
		press(FIRE);
		// Intro screen 2 is the language list that a first start shows.
		if (Engine.introScreen == 2)
			press(FIRE);
		waitUntil("sound question", () -> Engine.introScreen == 3);
		// The left softkey answers the sound question with music on.
		press(SOFT_LEFT);
		waitUntil("main menu", () -> Engine.currentScreen == 2 && FFCReloaded.listItems == Engine.mainMenu);
	}

	// Chooses the main menu's item
	static void choose(int item) {
		while (FFCReloaded.listSelected < item)
			press(DOWN);
		press(FIRE);
	}

	// Plays a level from the menus: difficulty 1 Medium or 2 Difficult; waits until Leo stands on his line
	static void play(int difficulty, int level) {
		GameScreen.difficulty = (byte) difficulty;
		GameScreen.unlockedLevel = (byte) level;
		FFCReloaded.saveSettings();
		start();
		toMainMenu();
		choose(0);
		for (int i = 0; i < difficulty; i++)
			press(DOWN);
		press(FIRE);
		while (FFCReloaded.listSelected < level)
			press(DOWN);
		press(FIRE);
		waitUntil("Leo on his line", () -> GameScreen.currentState == 2 && GameScreen.player.mode == 0);
	}

	static void press(int key) {
		// Pressed and released before one frame; Engine handles the press first, so a tap still
		// registers. Three frames give the game time to react.
		key(key);
		frames(3);
	}

	static void key(int key) {
		Engine.canvas.keyPressed(key);
		Engine.canvas.keyReleased(key);
	}

	static void hold(int key, int millis) {
		// The key stays down in actionStates for the whole sleep, so charges and walks run over
		// several frames.
		Engine.canvas.keyPressed(key);
		sleep(millis);
		Engine.canvas.keyReleased(key);
		frames(2);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			// A change of refreshCount means a new frame has begun.
			int frame = Engine.refreshCount;
			waitUntil("a frame", () -> Engine.refreshCount != frame);
		}
	}

	static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
		// After 20 s the assertion fails with the screen, intro, page, menu and game state.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what + " on screen " + Engine.currentScreen + "/" + Engine.introScreen + "/"
					+ Engine.menuPage + "/" + Engine.menuType + "/" + GameScreen.currentState, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	// Runs between two frames, as a key event does
	static void betweenFrames(Runnable change) {
		synchronized (Engine.canvas) {
			change.run();
		}
	}

	// The colour at x, y of the screen the game paints now
	static int pixel(int x, int y) {
		// The screen is painted into an off-screen image of screen size; masking drops the alpha
		// byte.
		Image screen = Image.createImage(Engine.screenWidth, Engine.screenHeight);
		betweenFrames(() -> ((GameScreen) Engine.canvas).paint(screen.getGraphics()));
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
