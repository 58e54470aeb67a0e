/*
 * Drives the main menu with key presses on the emulated phone and checks the list selection, each
 * page it opens and the way back. The @Before starts every test from a first start with nothing
 * stored and steps through the intro to the menu, so no test depends on another.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	@Before
	public void mainMenu() {
		Phone.firstStart();
		Phone.toMainMenu();
	}

	@Test
	public void upAndDownMoveTheChoiceAndTheRightSoftkeyGoesToQuit() {
		// Up at the first item stays there rather than wrapping; the right softkey jumps straight
		// to the last item, 5.
		Phone.press(Phone.DOWN);
		assertEquals(1, FFCReloaded.listSelected);
		assertTrue(GameScreen.isAnimating);
		Phone.press(Phone.UP);
		assertEquals(0, FFCReloaded.listSelected);
		Phone.press(Phone.UP);
		assertEquals(0, FFCReloaded.listSelected);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(5, FFCReloaded.listSelected);
	}

	@Test
	public void theNumberKeysWorkAsTheArrows() {
		// Engine maps KEY_NUM8 to the down bit and KEY_NUM2 to the up bit.
		Phone.press(Canvas.KEY_NUM8);
		assertEquals(1, FFCReloaded.listSelected);
		Phone.press(Canvas.KEY_NUM2);
		assertEquals(0, FFCReloaded.listSelected);
	}

	@Test
	public void instructionsScrollAndGoBack() {
		Phone.choose(1);
		assertEquals(2, Engine.menuType);
		assertEquals("Leo the sparrow", FFCReloaded.menuItems[0]);
		Phone.press(Phone.DOWN);
		// Down moves the text page's scroll offset below zero.
		assertTrue(FFCReloaded.menuScroll < 0);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Engine.menuType);
		// Identity, not equality: back shows the main menu's own array again.
		assertTrue(FFCReloaded.listItems == Engine.mainMenu);
	}

	@Test
	public void highscoresListTheThreeBestAndGoBack() {
		Phone.choose(2);
		// firstStart deleted the stored records, so all three places are zero.
		assertArrayEquals(new String[] { "0 pts", "0 pts", "0 pts" }, FFCReloaded.listItems);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(FFCReloaded.listItems == Engine.mainMenu);
	}

	@Test
	public void optionsTurnSoundAndVibrationAndChangeTheLanguage() {
		Phone.choose(3);
		assertArrayEquals(new String[] { "Sound", "Vibrator", "Language" }, FFCReloaded.listItems);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Sound off stops the music and leaves no current track; sound on again plays track 27.
		assertFalse(FFCReloaded.soundEnabled);
		assertEquals(-1, Engine.currentTrack);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(FFCReloaded.soundEnabled);
		assertEquals(27, Engine.currentTrack);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(FFCReloaded.vibrateEnabled);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(FFCReloaded.vibrateEnabled);
		assertEquals(1000, FFCReloaded.vibrateDuration);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Language 3 relabels the open list at once, and back shows the main menu in it too.
		assertEquals(3, FFCReloaded.language);
		assertArrayEquals(new String[] { "Audio", "Vibratore", "Lingua" }, FFCReloaded.listItems);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("Gioca", FFCReloaded.listItems[0]);
	}

	@Test
	public void creditsScrollAndGoBack() {
		Phone.choose(4);
		// The credits are screen 5, reached over several frames, so the test waits for it instead
		// of counting frames.
		Phone.waitUntil("credits", () -> Engine.currentScreen == 5 && FFCReloaded.menuItems != null);
		assertEquals("(c) Nordwire", FFCReloaded.menuItems[3]);
		Phone.press(Phone.DOWN);
		assertTrue(FFCReloaded.menuScroll < 0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitUntil("main menu", () -> Engine.currentScreen == 2 && FFCReloaded.listItems == Engine.mainMenu);
	}

	@Test
	public void quitAsksFirst() {
		Phone.choose(5);
		assertEquals(1, Engine.menuType);
		assertEquals("Quit", FFCReloaded.menuItems[0]);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(FFCReloaded.listItems == Engine.mainMenu);
		Phone.choose(5);
		// key, not press: quitting ends the frame loop, so waiting for frames would time out.
		Phone.key(Phone.FIRE);
		Phone.waitUntil("the end", () -> FFCReloaded.isDestroyed);
		assertTrue(Engine.exiting);
	}
}
