/*
 * Plays a little, leaves play through the soft key, sets a high score and exits with item 4. A new
 * menu canvas must then offer CONTINUE and hold the same high score and game fields.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** EXIT saves the game and the high score; the next start offers CONTINUE and restores them. */
public class SaveTest {
	@Test
	public void exitSavesAndTheNextStartRestores() throws Exception {
		Phone.start();
		Phone.newGame();
		GameScreen game = Phone.game;
		Phone.press(Canvas.LEFT);
		Phone.press(Canvas.LEFT);
		Phone.waitFor(() -> game.score >= 20);
		Phone.pressCode(-6);
		Phone.waitFor(() -> Phone.current() == Phone.menu);
		// as a game over above the high score leaves them
		Phone.menu.highScore = 4321;
		Phone.menu.level = 7;
		Phone.choose(4);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

		// Built on the old MIDlet once it is no longer current, so the constructor reads back what
		// the exit stored.
		MainCanvas next = new MainCanvas(Phone.midlet);
		GameScreen restored = Phone.gameOf(next);
		assertEquals(1, next.hasSave);
		assertEquals(0, next.cursor);
		assertEquals(4321, next.highScore);
		assertEquals(7, next.level);
		assertEquals(describe(game), describe(restored));
	}

	private static String describe(GameScreen game) {
		StringBuilder text = new StringBuilder();
		text.append(Arrays.asList(game.state, game.lives, game.level, game.score, game.speedTimer, game.dotsLeft, game.comboCount, game.ticks, game.bonusState));
		// Holds the enemies in the first five slots and the player in the sixth; pellets are kept
		// only as dot or no dot.
		Monster[] actors = Arrays.copyOf(game.enemies, 6);
		actors[5] = game.player;
		for (Monster m : actors) {
			text.append(Arrays.toString(new int[] {m.targetX, m.targetY, m.tileX, m.tileY, m.mode, m.timer, m.pixelX, m.pixelY,
					m.offsetX, m.offsetY, m.direction, m.dirIndex, m.speed}));
		}
		for (byte cell : game.pelletMap) {
			text.append(cell == 0 ? '.' : 'o');
		}
		return text.toString();
	}
}
