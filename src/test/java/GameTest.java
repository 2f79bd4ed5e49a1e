/*
 * Plays the game through the shared emulator that Phone starts, from a fresh Get Ready screen in
 * each test. Each test sets up a case, directly or while the loop is held by setUpPaused, then
 * presses keys and polls game fields for the result. Board cells are indexed row * 44 + column,
 * and actor targets hold (tile - 2) * 1024, so tile 28 is 26624. The states checked are 0 before
 * the first direction key, 1 in play, 2 after a cleared level and 4 at game over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** New game, play, losing, level complete, pause and high score, with the rules they rest on. */
public class GameTest {
	private GameScreen game;
	private Monster player;

	@Before
	public void newGame() throws Exception {
		// Starts the emulator only on its first call; newGame leaves play through the soft key if
		// needed and picks NEW GAME.
		Phone.start();
		Phone.newGame();
		game = Phone.game;
		player = game.player;
	}

	@Test
	public void newGameWaitsForADirectionKey() throws Exception {
		assertEquals(1, game.level);
		assertEquals(4, game.lives);
		assertEquals(0, game.score);
		// Key 0 is not a direction, so 200 ms later the game is still in state 0; LEFT starts it.
		Phone.pressCode(Canvas.KEY_NUM0);
		Thread.sleep(200);
		assertEquals(0, game.state);
		Phone.press(Canvas.LEFT);
		Phone.waitFor(() -> game.state == 1 && game.ticks > 5);
	}

	@Test
	public void playerEatsDotsAlongItsLaneAndEnemiesLeaveThePen() throws Exception {
		int dots = game.dotsLeft;
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.RIGHT);
		// Each dot pays 10, so a score of 20 means two dots eaten on row 34, and score / 10 must
		// equal the fall in dotsLeft.
		Phone.waitFor(() -> game.score >= 20);
		assertEquals(34, player.tileY);
		assertTrue(player.tileX > 35);
		assertEquals(game.score / 10, dots - game.dotsLeft);
		Phone.waitFor(() -> game.enemies[0].tileY < 28);
	}

	@Test
	public void powerPelletFrightensOnlyChasingEnemies() throws Exception {
		Phone.setUpPaused(() -> {
			// Row 34, column 35 on the player's lane becomes a power pellet worth 100; only the
			// enemy made to chase turns to mode 1.
			game.pelletMap[34 * 44 + 35] = 2;
			game.enemies[0].setMode(0, 0);
		});
		Phone.waitFor(() -> "POWER UP!".equals(game.message));
		assertEquals(100, game.score);
		assertEquals(1, game.enemies[0].mode);
		assertEquals(5, game.enemies[1].mode);
	}

	@Test
	public void frightenedEnemiesCaughtInARowDoubleTheRewardAndGoHome() throws Exception {
		Phone.setUpPaused(() -> {
			// the player waits at (28, 22), above the pen's west end, with no dot
			player.targetX = (28 - 2) * 1024;
			player.targetY = (22 - 2) * 1024;
			game.pelletMap[22 * 44 + 28] = 0;
			// All five enemies, frightened and placed on the player, are caught one after another.
			game.enemyCount = 5;
			for (Monster enemy : game.enemies) {
				enemy.setMode(1, 300);
				enemy.targetX = player.targetX;
				enemy.targetY = player.targetY;
				enemy.dirIndex = 8;
			}
		});
		Phone.waitFor(() -> "+3200".equals(game.message));
		// Each catch doubles the last: 200 + 400 + 800 + 1600 + 3200 = 6200.
		assertEquals(200 + 400 + 800 + 1600 + 3200, game.score);
		Phone.waitFor(() -> game.enemies[0].mode == 0);
	}

	@Test
	public void chaserTakesTheExitTowardThePlayerAndAFrightenedOneTheExitAway() {
		Monster enemy = game.enemies[0];
		enemy.targetX = player.targetX;
		// The target is eight tiles above the player; with dirIndex reset to 8, the chaser picks
		// direction 2 and the frightened one direction 1.
		enemy.targetY = player.targetY - 8 * 1024;
		enemy.setMode(0, 0);
		enemy.dirIndex = 8;
		enemy.chooseDirection(15);
		assertEquals(2, enemy.direction);
		enemy.setMode(1, 100);
		enemy.dirIndex = 8;
		enemy.chooseDirection(15);
		assertEquals(1, enemy.direction);
	}

	@Test
	public void chaserTouchingThePlayerCostsALifeAndTheLastEndsTheGame() throws Exception {
		// A first touch takes lives from 4 to 3; with none left, the next touch gives state 4.
		Phone.setUpPaused(Phone::touchPlayer);
		Phone.waitFor(() -> "OUCH!".equals(game.message));
		Phone.waitFor(() -> "4 lives left".equals(game.message));
		assertEquals(3, game.lives);
		Phone.setUpPaused(() -> {
			game.lives = 0;
			Phone.touchPlayer();
		});
		Phone.waitFor(() -> game.state == 4);
		Phone.press(Canvas.UP);
		Phone.waitFor(() -> Phone.current() == Phone.menu);
		assertEquals(0, Phone.menu.hasSave);
		assertEquals(1, Phone.menu.cursor);
	}

	@Test
	public void eatingTheLastDotLoadsTheNextLevel() throws Exception {
		Phone.setUpPaused(() -> {
			// Only row 34, column 36 keeps a dot, so one step right clears level 1.
			Arrays.fill(game.pelletMap, (byte) 0);
			game.pelletMap[34 * 44 + 36] = 1;
			game.dotsLeft = 1;
		});
		Phone.press(Canvas.RIGHT);
		Phone.waitFor(() -> game.level == 2 && game.dotsLeft > 200);
		assertEquals(2, game.state);
		assertArrayEquals(mapTiles(2), game.tileMap);
		Phone.press(Canvas.UP);
		Phone.waitFor(() -> game.state == 1 && !game.paused);
	}

	@Test
	public void softKeyOrHidingPausesAndContinueResumes() throws Exception {
		Phone.press(Canvas.UP);
		Phone.waitFor(() -> game.state == 1);
		// Soft key -7 opens the menu with a save offered; CONTINUE brings the game back paused, so
		// ticks stay put until a direction key.
		Phone.pressCode(-7);
		Phone.waitFor(() -> Phone.current() == Phone.menu);
		assertEquals(1, Phone.menu.hasSave);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> Phone.current() == game);
		int ticks = game.ticks;
		Thread.sleep(200);
		assertEquals(ticks, game.ticks);
		Phone.press(Canvas.DOWN);
		Phone.waitFor(() -> game.ticks > ticks);
		Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
		Phone.waitFor(() -> game.paused);
		Phone.midlet.showScreen(game);
		Phone.waitFor(() -> Phone.current() == game);
	}

	@Test
	public void bonusItemAppearsPaysAndGoes() throws Exception {
		// At ticks 701 one update places exactly one bonus in the cells from 1525 (row 34, columns
		// 29 to 32); at ticks 101 it clears them.
		game.state = 1;
		game.ticks = 701;
		game.update();
		int placed = 0;
		int[] kinds = {8, 16, 32, 4};
		for (int i = 0; i < 4; i++) {
			if (game.pelletMap[1525 + i] != 0) {
				assertEquals(kinds[i], game.pelletMap[1525 + i]);
				placed++;
			}
		}
		assertEquals(1, placed);
		game.ticks = 101;
		game.update();
		for (int i = 0; i < 4; i++) {
			assertEquals(0, game.pelletMap[1525 + i]);
		}
		// The player steps one column per pass onto each bonus: 1500 + 750 = 2250 points, 4 + 1 =
		// 5 lives.
		player.targetX = (28 - 2) * 1024;
		String[] messages = {"+1500", "+1UP", "SPEED UP!", "+750"};
		for (int i = 0; i < 4; i++) {
			player.targetX += 1024;
			game.pelletMap[1525 + i] = (byte) kinds[i];
			game.updateActor(player);
			assertEquals(messages[i], game.message);
		}
		assertEquals(2250, game.score);
		assertEquals(5, game.lives);
		assertEquals(320 - 2, game.speedTimer); // counted down on the two player frames since
	}

	@Test
	public void eachLevelPicksItsMapThemeAndEnemyCount() throws Exception {
		// Rows are level, map, theme and enemy count; the theme is matched by the tile image's
		// corner pixel.
		int[][] levelMapThemeEnemies = {{2, 2, 1, 3}, {5, 5, 1, 4}, {8, 3, 3, 5}, {14, 4, 2, 5}, {20, 5, 4, 5}, {23, 3, 1, 5}};
		for (int[] expected : levelMapThemeEnemies) {
			game.level = (byte) expected[0];
			game.pelletMap = null;
			game.loadLevel(expected[0]);
			assertArrayEquals(mapTiles(expected[1]), game.tileMap);
			assertEquals(Phone.pixel(Image.createImage("/s" + expected[2] + ".png"), 0, 0), Phone.pixel(game.tileImage, 0, 0));
			assertEquals(expected[3], game.enemyCount);
		}
	}

	@Test
	public void aLowerLaterScoreKeepsTheHighScore() throws Exception {
		// The later, lower game at level 2 leaves both the 3000 high score and its level 1.
		endGame(3000);
		assertEquals(3000, Phone.menu.highScore);
		Phone.newGame();
		game.level = 2;
		endGame(2000);
		assertEquals(3000, Phone.menu.highScore);
		assertEquals(1, Phone.menu.level);
	}

	private void endGame(int score) throws Exception {
		Phone.setUpPaused(() -> {
			game.score = score;
			game.lives = 0;
			Phone.touchPlayer();
		});
		Phone.waitFor(() -> game.state == 4);
		Thread.sleep(200);
		Phone.press(Canvas.UP);
		Phone.waitFor(() -> Phone.current() == Phone.menu);
	}

	/**
	 * Reads exactly 2288 bytes from /ldlong<map>; a shorter resource fails the read.
	 */
	private static byte[] mapTiles(int map) throws Exception {
		byte[] tiles = new byte[2288];
		new DataInputStream(GameTest.class.getResourceAsStream("/ldlong" + map)).readFully(tiles);
		return tiles;
	}
}
