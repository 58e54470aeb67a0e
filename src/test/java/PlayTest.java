/*
 * Plays levels on the emulated phone and checks the game's rules through its shared static state:
 * moving between power lines, what stars, bubbles and obstacles do, lives, scenes and levels,
 * pausing and where the view stops. Most tests begin with Phone.play, which stores the difficulty
 * and unlocked level, restarts the MIDlet and waits until Leo stands on his line. Changes to game
 * state go through Phone.betweenFrames so that they never land in the middle of a frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
	static Hero leo() {
		return GameScreen.player;
	}

	/**
	 * The view keeps scrolling, so walking is judged by Leo's x from the view's left edge rather
	 * than by his world x.
	 */
	static int viewX() {
		return leo().position[0] - GameScreen.cameraPos[0];
	}

	/**
	 * Mode 1 means Leo is still coming in from above, so only mode 0 at the line's exact height
	 * counts as standing.
	 */
	static boolean standsOn(Enemy line) {
		return leo().mode == 0 && leo().target == line && leo().position[1] == line.heightAt(leo().position[0]);
	}

	/**
	 * Spawned at Leo's feet, the thing overlaps him and reaches Hero.collide; three frames let its
	 * effect show.
	 */
	static void put(int type) {
		Phone.betweenFrames(() -> GameScreen.spawnProjectile(leo().position[0], leo().position[1], type, null));
		Phone.frames(3);
	}

	// The current scene has run its time
	static void endScene() {
		// Moving the start back 100 s makes the scene count as over.
		Phone.betweenFrames(() -> GameScreen.sceneStartTime -= 100000L);
		Phone.frames(2);
	}

	@Test
	public void playListsTheDifficultiesThenTheLevelsThenPlaysTheLevel() {
		Phone.firstStart();
		Phone.toMainMenu();
		Phone.choose(0);
		assertArrayEquals(new String[] { "Tutorial", "Medium", "Difficult" }, FFCReloaded.listItems);
		// With difficulty 0 only the first item can be chosen; once difficulty is 1, the choice
		// stops at Medium.
		Phone.press(Phone.DOWN);
		assertEquals(0, FFCReloaded.listSelected);
		Phone.press(Phone.SOFT_RIGHT);
		GameScreen.difficulty = 1;
		Phone.choose(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(1, FFCReloaded.listSelected);
		Phone.press(Phone.FIRE);
		assertEquals("Level  15", FFCReloaded.listItems[15]);
		Phone.press(Phone.DOWN);
		assertEquals(1, FFCReloaded.listSelected);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the title", () -> GameScreen.currentState == 1 && GameScreen.levelTitleLines != null);
		assertEquals("Far North Salad", GameScreen.levelTitleLines[0]);
		Phone.waitUntil("Leo on his line", () -> GameScreen.currentState == 2 && leo().mode == 0);
		assertEquals(3, GameScreen.spawnedEnemies.size());
		assertEquals(4, GameScreen.lives);
		assertEquals(400, GameScreen.scrollSpeed);
		int scrollX = GameScreen.scrollX;
		Phone.frames(5);
		assertTrue(GameScreen.scrollX > scrollX);
	}

	@Test
	public void leoWalksJumpsOntoTheLineAboveAndDrops() {
		Phone.play(1, 1);
		Enemy top = leo().target;
		Enemy middle = leo().getItem(-1);
		assertNull(leo().getItem(1));
		int x = viewX();
		// Holding right moves Leo right within the view; holding left moves him back.
		Phone.hold(Canvas.KEY_NUM6, 300);
		assertTrue(viewX() > x);
		x = viewX();
		Phone.hold(Phone.LEFT, 200);
		assertTrue(viewX() < x);
		Phone.press(Phone.DOWN);
		Phone.waitUntil("the line beneath", () -> standsOn(middle));
		// Up stays held, so the jump charges; after two frames the charge has begun but is still
		// short of 600.
		Engine.canvas.keyPressed(Phone.UP);
		Phone.frames(2);
		assertTrue(Hero.charge > 0 && !Hero.isCharged());
		Phone.waitUntil("a full charge", () -> Hero.isCharged());
		// A full charge jumps at 1550 + 1550 * 600 / 600 = 3100 units per ms, twice the lowest
		// jump, which carries Leo above the top line before he lands on it.
		Engine.canvas.keyReleased(Phone.UP);
		Phone.waitUntil("Leo above the line", () -> leo().getItem(-1) == top);
		Phone.waitUntil("the line above", () -> standsOn(top));
	}

	@Test
	public void aShortJumpFallsBackAndAFallWithNoLineBeneathCostsALife() {
		Phone.play(1, 1);
		Enemy top = leo().target;
		Enemy middle = leo().getItem(-1);
		Phone.hold(Phone.UP, 50);
		assertTrue(leo().position[1] > top.heightAt(leo().position[0]));
		Phone.waitUntil("back on the line", () -> standsOn(top));
		Phone.press(Phone.DOWN);
		Phone.waitUntil("the middle line", () -> standsOn(middle));
		Phone.press(Phone.DOWN);
		Phone.waitUntil("the lowest line", () -> leo().target != middle && standsOn(leo().target));
		// No line lies beneath, so the next drop passes the view's bottom, costs a life and brings
		// Leo in again above the highest line.
		assertNull(leo().getItem(-1));
		Phone.press(Phone.DOWN);
		Phone.waitUntil("a life lost", () -> GameScreen.lives == 3);
		Phone.waitUntil("Leo back on the top line", () -> standsOn(top));
	}

	@Test
	public void aStarScoresABubbleGivesItsBonusAnObstacleCostsALife() {
		Phone.play(1, 1);
		put(1);
		assertEquals(10, GameScreen.score);
		put(2);
		assertTrue(Hero.isBoosting());
		// While the bonus lasts, this pixel near the bottom right corner is painted in this
		// colour.
		assertEquals(0x50a0ff, Phone.pixel(Engine.screenWidth - 2, Engine.screenHeight - 20));
		put(7);
		assertEquals(3, GameScreen.lives);
		// The life lost to the obstacle ends the running bonus as well.
		assertFalse(Hero.hasBonus());
	}

	@Test
	public void theShieldKeepsLivesAndLivesGoUpToFive() {
		Phone.play(1, 1);
		// With the shield, the obstacle costs no life; two type 5 bubbles give only one life,
		// since lives stop at five.
		put(6);
		put(7);
		assertEquals(4, GameScreen.lives);
		put(5);
		put(5);
		assertEquals(5, GameScreen.lives);
	}

	@Test
	public void theLastLifeLostEndsInTheGameOverPageAndTheScoreTable() {
		// The values 5 and 3 seeded here reappear in the score table; play saves them before it
		// restarts the MIDlet.
		FFCReloaded.settings = new int[] { 5, 3, 0 };
		Phone.play(1, 1);
		put(1);
		GameScreen.lives = 1;
		put(7);
		assertTrue(GameScreen.gameOver);
		assertFalse(leo().alive);
		Phone.waitUntil("the game over page", () -> GameScreen.currentState == 3 && GameScreen.gameOverText != null);
		assertEquals("Highscores 10", GameScreen.gameOverText);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the menu", () -> Engine.currentScreen == 2 && FFCReloaded.listItems == Engine.mainMenu);
		Phone.choose(2);
		assertArrayEquals(new String[] { "10 pts", "5 pts", "3 pts" }, FFCReloaded.listItems);
	}

	@Test
	public void aLevelPlayedThroughStartsTheNextAndTheListOffersIt() {
		Phone.play(1, 1);
		endScene();
		assertEquals(1, GameScreen.currentScene);
		endScene();
		// Two scene ends finish level 1, which starts level 2 at its title and stores 2 as the
		// unlocked level.
		Phone.waitUntil("level 2", () -> GameScreen.currentLevel == 2 && GameScreen.currentState == 1);
		assertEquals(2, GameScreen.unlockedLevel);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitUntil("level 2 played", () -> GameScreen.currentState == 2);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitUntil("the menu", () -> Engine.currentScreen == 2 && FFCReloaded.listItems == Engine.mainMenu);
		// The value in memory is set back to 1 before the restart, so a cutoff of 2 shows that the
		// list reads the stored value.
		GameScreen.unlockedLevel = 1;
		Phone.start();
		Phone.toMainMenu();
		Phone.choose(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, FFCReloaded.listCutoff);
	}

	@Test
	public void afterLevelFifteenTheVictoryPageOffersTheNextDifficulty() {
		Phone.play(1, 15);
		put(1);
		endScene();
		endScene();
		Phone.waitUntil("victory", () -> GameScreen.currentState == 4 && GameScreen.victoryLines != null);
		assertEquals("score: 10. Another try?", String.join(" ", GameScreen.victoryLines));
		// FIRE starts level 1 of the next difficulty, whose scroll speed of 800 is twice Medium's.
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the next game", () -> GameScreen.currentState == 2 && leo().mode == 0);
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(2, GameScreen.difficulty);
		assertEquals(800, GameScreen.scrollSpeed);
	}

	@Test
	public void theTutorialShowsItsMovesAndTheLeftSoftkeySkipsIt() {
		Phone.firstStart();
		Phone.toMainMenu();
		Phone.choose(0);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the first message", () -> GameScreen.messageIndex == 30);
		assertEquals(300, GameScreen.scrollSpeed);
		// The tutorial's script sets the right-key state (bit 8), and Leo moves right in the view
		// just as a held key would make him.
		Phone.waitUntil("Leo shown walking right", () -> GameScreen.actionStates[8]);
		int x = viewX();
		Phone.frames(5);
		assertTrue(viewX() > x);
		Phone.waitUntil("the second message", () -> GameScreen.messageIndex == 31);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitUntil("the menu", () -> Engine.currentScreen == 2 && FFCReloaded.listItems == Engine.mainMenu);
		Phone.choose(0);
		Phone.press(Phone.DOWN);
		// After the tutorial is skipped, the difficulty list lets the choice reach Medium.
		assertEquals(1, FFCReloaded.listSelected);
	}

	@Test
	public void theRightSoftkeyPausesBackResumesOkGoesToTheMenu() {
		Phone.play(1, 1);
		// Ending scene 0 first lets the test check that resuming keeps scene 1 rather than
		// restarting the level.
		endScene();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, Engine.menuType);
		assertEquals("Pause", FFCReloaded.menuItems[0]);
		assertEquals("Do you want to go back to", FFCReloaded.menuItems[2]);
		int scrollX = GameScreen.scrollX;
		long time = Engine.gameTime;
		// Engine.run adds no time on screen 3 with menuType 1, so while the game is paused neither
		// the scroll nor gameTime moves.
		Phone.frames(5);
		assertEquals(scrollX, GameScreen.scrollX);
		assertEquals(time, Engine.gameTime);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(1, GameScreen.currentScene);
		Phone.frames(5);
		assertTrue(GameScreen.scrollX > scrollX);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitUntil("the menu", () -> Engine.currentScreen == 2 && FFCReloaded.listItems == Engine.mainMenu);
	}

	@Test
	public void theViewStopsAtTheLevelsEnd() {
		Phone.play(1, 1);
		// The furthest scroll is the level's width less one view and the 20 pixel margin in world
		// units; from 10000 short of it, five frames reach it and stop exactly there.
		int limit = GameScreen.cameraMax[0] - GameScreen.viewSize[0] - Enemy.viewMargin * GameScreen.scale[0];
		Phone.betweenFrames(() -> GameScreen.scrollX = limit - 10000);
		Phone.frames(5);
		assertTrue(GameScreen.scrollBlocked);
		assertEquals(limit, GameScreen.scrollX);
	}
}
