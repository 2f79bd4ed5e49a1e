/*
 * Checks the title menu in the one shared emulator: where the cursor starts, its limits, the soft
 * key, the high score screen and the two instruction pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu, its cursor, the high score screen and the instructions. */
public class MenuTest {
	private static MainCanvas menu;
	/**
	 * Read before any test moves the cursor, since the menu is shared by all tests in this class.
	 */
	private static int firstCursor;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		menu = Phone.menu;
		firstCursor = menu.cursor;
	}

	@Test
	public void startsOnTheTitleMenuWithTheSplashAndNoContinue() throws Exception {
		assertSame(menu, Phone.current());
		assertEquals(0, menu.hasSave);
		assertEquals(1, firstCursor);
		Image screen = Image.createImage(menu.getWidth(), menu.getHeight());
		menu.paint(screen.getGraphics());
		assertEquals(Phone.pixel(Image.createImage("/splash.png"), 0, 0), Phone.pixel(screen, menu.getWidth() / 2, 10));
	}

	@Test
	public void cursorStaysOnTheItemsAndTheLeftSoftKeyChooses() throws Exception {
		// Four UP presses reach the top item; one DOWN then gives 2 only if the top is 1. Three
		// DOWN presses and two UP give 2 again only if the bottom is 4.
		for (int i = 0; i < 4; i++) {
			Phone.press(Canvas.UP);
		}
		Phone.press(Canvas.DOWN);
		Phone.waitFor(() -> menu.cursor == 2);
		for (int i = 0; i < 3; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.UP);
		Phone.press(Canvas.UP);
		Phone.waitFor(() -> menu.cursor == 2);
		Phone.pressCode(-6);
		Phone.waitFor(() -> menu.screen == 1);
		Phone.press(Canvas.DOWN);
		Phone.waitFor(() -> menu.screen == 0);
	}

	@Test
	public void instructionsShowTwoPagesThenTheMenu() throws Exception {
		// Item 3 shows the instructions; FIRE turns the page, then returns to the menu.
		Phone.choose(3);
		Phone.waitFor(() -> menu.screen == 2);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> menu.screen == 3);
		menu.paint(Image.createImage(menu.getWidth(), menu.getHeight()).getGraphics());
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> menu.screen == 0);
	}
}
