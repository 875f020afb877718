/*
 * Launches the MIDlet in MicroEmulator's headless mode, waits for its canvas, then drives it with
 * key events and reads its private state by reflection. The key, paint and redraw helpers each
 * wait for the event thread to finish its queue, so a test sees the game's state after the event
 * it sent.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless mode and talks to it as the host does.
public abstract class Emulator {

	protected Canvas game;

	@org.junit.Before
	public void start() throws Exception {
		Headless.main(new String[] { "--appclasspath", "target/classes", "Minesweeper" });
		// Polls up to 100 times, 50 ms apart, for at most about 5 seconds.
		for (int i = 0; i < 100 && !(display().getCurrent() instanceof Canvas); i++) {
			Thread.sleep(50);
		}
		game = (Canvas) display().getCurrent();
	}

	protected static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Waits until the event thread has handled everything put before.
	protected static void onEventThread(final Display display, final Runnable task)
			throws Exception {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		// The lock is held while the task is queued, so its notifyAll cannot come before the wait
		// begins; ran skips the wait if the task finished first.
		synchronized (done) {
			display.callSerially(new Runnable() {
				public void run() {
					task.run();
					synchronized (done) {
						ran[0] = true;
						done.notifyAll();
					}
				}
			});
			if (!ran[0]) {
				// Times out after 5 seconds without failing.
				done.wait(5000);
			}
		}
	}

	protected void key(final int keyCode) throws Exception {
		final DisplayAccess display = display();
		display.keyPressed(keyCode);
		// The empty task only marks the queue, so the key event ahead of it has been handled once
		// this returns.
		onEventThread(display.getDisplay(), new Runnable() {
			public void run() {
			}
		});
	}

	protected void press(final int gameAction, final int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(game.getKeyCode(gameAction));
		}
	}

	protected Image paint() throws Exception {
		final Image screen = Image.createImage(game.getWidth(), game.getHeight());
		onEventThread(display().getDisplay(), new Runnable() {
			public void run() {
				display().paint(screen.getGraphics());
			}
		});
		return screen;
	}

	// The screen as a full redraw of the renderer's buffer draws it; the view is invalidated on
	// the event thread, behind the paints already waiting.
	protected Image redrawn() throws Exception {
		final Object renderer = renderer();
		final Method invalidate = renderer.getClass().getMethod("invalidateView");
		onEventThread(display().getDisplay(), new Runnable() {
			public void run() {
				try {
					// Runnable cannot throw checked exceptions, so reflection failures are
					// rethrown unchecked.
					invalidate.invoke(renderer);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return paint();
	}

	protected static int pixel(final Image image, final int x, final int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha, keeping only RGB.
		return rgb[0] & 0xffffff;
	}

	protected static Object field(final Object owner, final String name) throws Exception {
		// getDeclaredField sees only fields declared on the owner's own class.
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	protected int state() throws Exception {
		return number(game, "state");
	}

	protected Object renderer() throws Exception {
		return field(game, "renderer");
	}

	protected static int number(final Object owner, final String name) throws Exception {
		return ((Integer) field(owner, name)).intValue();
	}

	// A static field of the game's own BitmapFont class.
	protected Object font(final String name) throws Exception {
		// Loaded through the game's class loader, so the fields belong to the class the game
		// actually uses.
		return game.getClass().getClassLoader().loadClass("BitmapFont").getField(name).get(null);
	}

	protected int level() throws Exception {
		return number(renderer(), "currentLevel");
	}

	protected static void assertSameScreen(final Image expected, final Image actual) {
		final int width = expected.getWidth();
		final int height = expected.getHeight();
		final int[] want = new int[width * height];
		final int[] got = new int[width * height];
		expected.getRGB(want, 0, width, 0, 0, width, height);
		actual.getRGB(got, 0, width, 0, 0, width, height);
		// Sizes come from expected, so actual must be at least as large.
		org.junit.Assert.assertArrayEquals(want, got);
	}
}
