/*
 * JUnit tests drive the game through the Phone helper, which starts it, presses keys, steps frames
 * and waits on conditions, and then check static state in Engine, FFCReloaded and GameScreen. They
 * cover the intro path to the main menu, settings surviving a quit and restart, and the game clock
 * freezing during a host pause. Each test begins with Phone.firstStart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartWalksLogosLanguageAndSoundToTheMainMenu() {
		long started = Engine.gameTime;
		Phone.firstStart();
		Phone.waitUntil("the first logo", () -> Engine.introScreen == 0 && !Engine.restartScreen);
		assertEquals(0x2828c8, Phone.pixel(Engine.centerX, Engine.centerY));
		// the first logo goes by itself after 3 s of the game's clock, the second with a key
		Phone.waitUntil("the second logo", () -> Engine.introScreen == 1);
		assertTrue(Engine.gameTime - started >= 3000);
		Phone.press(Phone.FIRE);
		assertEquals(2, Engine.introScreen);
		assertArrayEquals(FFCReloaded.languageNames, FFCReloaded.listItems);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// One DOWN from the first entry picks language 1, whose menu the later assert shows in
		// French.
		assertEquals(1, FFCReloaded.language);
		assertEquals(3, Engine.introScreen);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitUntil("main menu", () -> Engine.currentScreen == 2 && FFCReloaded.listItems == Engine.mainMenu);
		assertArrayEquals(new String[] { "Jouer", "Instructions", "Highscores", "Options", "Crédits", "Quitter" },
				Engine.mainMenu);
		assertTrue(FFCReloaded.soundEnabled);
		assertEquals(27, Engine.currentTrack);
		assertTrue(Engine.loopMusic);
	}

	@Test
	public void settingsAreKeptForTheNextStart() {
		Phone.firstStart();
		Phone.toMainMenu();
		Phone.press(Phone.UP);
		// These are set directly rather than through menus, so that the restart can show they were
		// saved at quit.
		GameScreen.difficulty = 1;
		GameScreen.unlockedLevel = 7;
		FFCReloaded.settings[0] = 300;
		FFCReloaded.settings[1] = 120;
		// Options, Language, Deutsch; then Vibration off
		Phone.choose(3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(FFCReloaded.vibrateEnabled);
		Phone.press(Phone.SOFT_RIGHT);
		// Entry 5 of the main menu is Quitter.
		Phone.choose(5);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitUntil("the end", () -> FFCReloaded.isDestroyed);
		// what a new process starts with
		FFCReloaded.language = 0;
		FFCReloaded.vibrateEnabled = true;
		GameScreen.difficulty = 0;
		GameScreen.unlockedLevel = 1;
		FFCReloaded.settings[0] = 0;
		FFCReloaded.settings[1] = 0;
		Phone.start();
		// With a language already saved, this start leaves selectLang false.
		assertFalse(FFCReloaded.selectLang);
		Phone.toMainMenu();
		assertEquals("Spielen", Engine.mainMenu[0]);
		assertFalse(FFCReloaded.vibrateEnabled);
		assertEquals(1, GameScreen.difficulty);
		assertEquals(7, GameScreen.unlockedLevel);
		assertArrayEquals(new int[] { 300, 120, 0 }, FFCReloaded.settings);
	}

	@Test
	public void hostPauseShowsPauseUntilStartedAgain() {
		Phone.firstStart();
		Phone.toMainMenu();
		Phone.midlet.pauseApp();
		Phone.frames(2);
		// The time is read only after two frames, so the pause has taken hold before the three
		// frames that must not advance it.
		long time = Engine.gameTime;
		Phone.frames(3);
		assertEquals(time, Engine.gameTime);
		assertEquals(0, Phone.pixel(2, 2));
		// Resuming is again a direct lifecycle call, and three frames let the clock move past the
		// stored time.
		Phone.midlet.startApp();
		Phone.frames(3);
		assertFalse(Engine.isPaused);
		assertTrue(Engine.gameTime > time);
	}
}
