/*
 * JUnit tests of the menu screen: the start state, exit, a pause and resume, and where the bitmap
 * font places glyphs for each anchor.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest extends Emulator {

	@Test
	public void startShowsTheMenu() throws Exception {
		assertEquals("GameDisplay", game.getClass().getName());
		// State 0 is the menu, and level 0 is the menu map, which has no objects.
		assertEquals(0, state());
		assertEquals(0, level());
		assertEquals(0, ((Vector) field(renderer(), "objects")).size());
	}

	@Test
	public void fireOnExitDestroysTheMidlet() throws Exception {
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		assertEquals("Minesweeper", midlet.getClass().getName());
		press(Canvas.DOWN, 1);
		// Sent without waiting on the event thread; the loop below polls until the current MIDlet
		// changes.
		display().keyPressed(game.getKeyCode(Canvas.FIRE));
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(50);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pauseAndResumeKeepTheChoiceAndRedrawTheScreen() throws Exception {
		press(Canvas.DOWN, 1);
		final Image before = paint();
		final MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		// Pausing and then showing a Form hides the canvas.
		midlet.pauseApp();
		display().setCurrent(new Form(""));
		// the switch queues the game's hideNotify behind the events already waiting
		paint();
		paint();
		// A null buffer shows that hideNotify unloaded the renderer's images.
		assertNull(field(renderer(), "buffer"));
		midlet.startApp();
		assertEquals(1, number(game, "menuItem"));
		assertSameScreen(before, paint());
	}

	@Test
	public void glyphsLandWhereTheAnchorsSay() throws Exception {
		final Class font = game.getClass().getClassLoader().loadClass("BitmapFont");
		final Method symbol = font.getMethod("drawSymbol",
				new Class[] { byte.class, int.class, int.class, int.class, Graphics.class });
		final Method letters = font.getMethod("drawLetters",
				new Class[] { String.class, int.class, int.class, int.class, Graphics.class });
		final Image strip = (Image) font("letterImage");
		// Colours of the strip's cells starting at x 8 and x 16, expected for symbol 1 and for the
		// letters "b" and "v".
		final int b = pixel(strip, 8, 0);
		final int v = pixel(strip, 16, 0);
		// Anchor 100 starts at x, 101 centres and 102 ends at x: one 8-pixel symbol at 40 starts
		// at 40, 36 or 32, and the 16-pixel "bv" at 40, 32 or 24; 99 returns -1.
		final int[] anchors = { 100, 101, 102, 99 };
		final int[] symbolStarts = { 40, 36, 32, -1 };
		final int[] letterStarts = { 40, 32, 24, -1 };
		for (int i = 0; i < anchors.length; i++) {
			final Image one = Image.createImage(80, 8);
			final Image two = Image.createImage(80, 8);
			final Integer anchor = new Integer(anchors[i]);
			assertEquals(new Integer(symbolStarts[i]), symbol.invoke(null, new Object[] {
					new Byte((byte) 1), new Integer(40), new Integer(0), anchor, one.getGraphics() }));
			assertEquals(new Integer(letterStarts[i]), letters.invoke(null, new Object[] {
					"bv", new Integer(40), new Integer(0), anchor, two.getGraphics() }));
			assertRow(one, symbolStarts[i], new int[] { b });
			assertRow(two, letterStarts[i], new int[] { b, v });
		}
	}

	// The row holds the glyph colours from start on, one 8-pixel cell each, and white elsewhere.
	private static void assertRow(final Image row, final int start, final int[] glyphs) {
		for (int x = 0; x < row.getWidth(); x++) {
			// With start 32, x 41 falls in cell 1, the second glyph; a start of -1 expects white
			// across the whole row.
			final int cell = start < 0 || x < start ? -1 : (x - start) / 8;
			assertEquals("x " + x, cell >= 0 && cell < glyphs.length ? glyphs[cell] : 0xffffff,
					pixel(row, x, 0));
		}
	}
}
