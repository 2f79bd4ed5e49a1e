import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** On a screen smaller than 176 x 208 the playfield scrolls with the player. */
public class SmallScreenTest {
	@Test
	public void playfieldScrollsWithThePlayer() throws Exception {
		Phone.start("--resizableDevice", "128", "128");
		Phone.newGame();
		GameScreen game = Phone.game;
		assertEquals(128, game.getWidth());
		Phone.press(Canvas.LEFT);
		// The player's top left at pixel (132, 128) is centred, and x is held at 176 - 128.
		Phone.waitFor(() -> game.cameraX == 48 && game.cameraY == 64);
		Phone.press(Canvas.LEFT);
		Phone.waitFor(() -> game.cameraX < 48);
	}
}
