import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts LLMIDlet in MicroEmulator's Headless mode, once per test JVM, and presses keys through
 * the emulator's display as the phone window does.
 */
public class Phone {
	public static LLMIDlet midlet;
	public static MainCanvas menu;
	public static GameScreen game;

	public static void start(String... deviceArgs) throws Exception {
		if (midlet != null) return;
		String[] args = new String[deviceArgs.length + 3];
		System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
		args[deviceArgs.length] = "--appclassloader";
		args[deviceArgs.length + 1] = "system";
		args[deviceArgs.length + 2] = "LLMIDlet";
		Headless.main(args);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof LLMIDlet
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas);
		midlet = (LLMIDlet) MIDletBridge.getCurrentMIDlet();
		menu = (MainCanvas) current();
		game = gameOf(menu);
	}

	public static GameScreen gameOf(MainCanvas canvas) throws Exception {
		Field field = MainCanvas.class.getDeclaredField("game");
		field.setAccessible(true);
		return (GameScreen) field.get(canvas);
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases the key that the current canvas maps to a game action. */
	public static void press(int gameAction) {
		pressCode(((Canvas) current()).getKeyCode(gameAction));
	}

	public static void pressCode(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** Moves the menu cursor to the item with DOWN and UP, then chooses it with FIRE. */
	public static void choose(int item) throws InterruptedException {
		while (menu.cursor != item) {
			int from = menu.cursor;
			press(menu.cursor < item ? Canvas.DOWN : Canvas.UP);
			waitFor(() -> menu.cursor != from);
		}
		press(Canvas.FIRE);
	}

	/** NEW GAME from the menu or from play (through the soft key), up to "Get Ready!". */
	public static void newGame() throws InterruptedException {
		if (current() == game) {
			pressCode(-7);
			waitFor(() -> current() == menu);
		}
		choose(1);
		waitFor(() -> current() == game && game.state == 0 && !game.backgroundDirty);
	}

	/** Holds the game loop as a pause does, sets the game up, then resumes with a direction key. */
	public static void setUpPaused(Runnable setUp) throws InterruptedException {
		game.paused = true;
		Thread.sleep(100);
		setUp.run();
		press(Canvas.UP);
		waitFor(() -> !game.paused);
	}

	/** Puts a chasing enemy on the player. */
	public static void touchPlayer() {
		game.enemies[0].setMode(0, 0);
		game.enemies[0].targetX = game.player.targetX;
		game.enemies[0].targetY = game.player.targetY;
	}

	public static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
