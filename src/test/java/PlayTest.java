import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// level1: the cursor starts on cell (12, 15), a wall stands at (9, 15), a mine at (14, 15) and
// no other mine within two cells of the start.
public class PlayTest extends Emulator {

	/**
	 * Same tile values as in GameDisplay.
	 */
	private static final int CLOSED = 1;
	private static final int FLAG = 2;
	private static final int OPEN = 3;

	@Before
	public void newGame() throws Exception {
		// FIRE on the first menu item starts level 1.
		press(Canvas.FIRE, 1);
		assertEquals(1, level());
		assertEquals(1, state());
		assertEquals(12 * 8 + 4, number(cursor(), "x"));
	}

	@Test
	public void arrowsMoveTheCursorUntilAWallAndTheViewFollows() throws Exception {
		final Object renderer = renderer();
		final int viewX = number(renderer, "scrollPixelX");
		final int viewY = number(renderer, "scrollPixelY");
		// One step right and one down reach cell (13, 16), object position (108, 136), and the
		// view moves 8 pixels on each axis.
		press(Canvas.RIGHT, 1);
		press(Canvas.DOWN, 1);
		assertEquals(13 * 8 + 4, number(cursor(), "x"));
		assertEquals(16 * 8 + 8, number(cursor(), "y"));
		assertEquals(viewX + 8, number(renderer, "scrollPixelX"));
		assertEquals(viewY + 8, number(renderer, "scrollPixelY"));
		// the buffer moved by one column and one row draws what a full redraw draws
		assertSameScreen(paint(), redrawn());

		// From column 13 three moves succeed and the wall at column 9 blocks the rest, leaving the
		// cursor on column 10, two columns left of the start.
		press(Canvas.LEFT, 6);
		assertEquals(10 * 8 + 4, number(cursor(), "x"));
		assertEquals(viewX - 16, number(renderer, "scrollPixelX"));
		// a jump of four columns along one axis draws what a full redraw draws too
		renderer.getClass().getMethod("setViewCenter", new Class[] { int.class, int.class })
				.invoke(renderer, new Object[] { new Integer(number(cursor(), "x") + 32),
						new Integer(number(cursor(), "y") - 4) });
		assertSameScreen(paint(), redrawn());
	}

	@Test
	public void fireOpensACellAndAnEmptyOneOpensItsNeighbours() throws Exception {
		// Cell (13, 15) borders the mine at (14, 15), so it opens with 1 and floods nothing.
		press(Canvas.RIGHT, 1);
		press(Canvas.FIRE, 1);
		assertEquals(OPEN + 1, tile(13, 15));
		assertEquals(CLOSED, tile(12, 15));

		// Cell (12, 15) has no mine around it, so the flood spreads; the wall tile at (9, 15)
		// stays 0.
		press(Canvas.LEFT, 1);
		press(Canvas.FIRE, 1);
		assertEquals(OPEN, tile(12, 15));
		assertEquals(OPEN, tile(11, 14));
		assertEquals(OPEN, tile(10, 16));
		assertEquals(OPEN + 1, tile(13, 16));
		assertEquals(0, tile(9, 15));
		// every cell the flood opened is drawn, not the last one alone
		assertSameScreen(paint(), redrawn());
	}

	@Test
	public void aTileKindWithNoSizeIsLeftAsBackground() throws Exception {
		// loadLevel keeps no sprite for a kind of zero width or height
		final Object renderer = renderer();
		((Object[]) field(renderer, "tileSprites"))[CLOSED] = null;
		final int background = number(renderer, "backgroundR") << 16
				| number(renderer, "backgroundG") << 8 | number(renderer, "backgroundB");
		// Screen position of the centre of cell (13, 15): map pixels minus the scroll plus the
		// field's offset.
		final int x = 13 * 8 + 4 - number(renderer, "scrollPixelX") + number(game, "left");
		final int y = 15 * 8 + 4 - number(renderer, "scrollPixelY") + number(game, "top");
		assertEquals(background, pixel(redrawn(), x, y));
		// a flag put and taken off patches the cell back without its sprite
		key(Canvas.KEY_POUND);
		key(Canvas.KEY_POUND);
		assertEquals(background, pixel(paint(), x, y));
	}

	@Test
	public void poundFlagsAndUnflagsACellAndTheCountFollows() throws Exception {
		// Level 1 has 30 mines and no flags yet.
		assertCount("30");
		key(Canvas.KEY_POUND);
		assertEquals(FLAG, tile(12, 15));
		assertCount("29");
		// FIRE on a flagged cell leaves it flagged.
		press(Canvas.FIRE, 1);
		assertEquals(FLAG, tile(12, 15));
		key(Canvas.KEY_POUND);
		assertEquals(CLOSED, tile(12, 15));
		assertCount("30");
	}

	@Test
	public void openingAMineLosesAndFireGoesBackToTheMenu() throws Exception {
		// Two steps right reach the mine at (14, 15).
		press(Canvas.RIGHT, 2);
		press(Canvas.FIRE, 1);
		assertEquals(2, state());
		Object mine = null;
		final Vector objects = (Vector) field(renderer(), "objects");
		for (int i = 0; i < objects.size(); i++) {
			// The mine that went off is the one whose frame was set to 1.
			if (number(objects.elementAt(i), "frame") == 1) {
				mine = objects.elementAt(i);
			}
		}
		assertEquals(14 * 8 + 4, number(mine, "x"));
		// the mine that went off is drawn over its cell with its second sprite
		final Image screen = paint();
		final int left = number(game, "left");
		final int top = number(game, "top");
		final int x = 14 * 8 + 4 - number(renderer(), "scrollPixelX") + left;
		final int y = 15 * 8 + 4 - number(renderer(), "scrollPixelY") + top;
		assertEquals(pixel(((Image[]) field(renderer(), "tileImages"))[0], 13 * 8, 0), pixel(screen, x, y));

		// After a loss FIRE returns to the menu, level 0.
		press(Canvas.FIRE, 1);
		assertEquals(0, state());
		assertEquals(0, level());
	}

	@Test
	public void winningLoadsTheNextLevelAndAfterTheLastTheMenu() throws Exception {
		win();
		assertEquals(3, state());
		press(Canvas.FIRE, 1);
		assertEquals(2, level());
		assertEquals(1, state());
		// Level 2 is the last; FIRE after winning it tries level 3 and falls back to the menu.
		win();
		press(Canvas.FIRE, 1);
		assertEquals(0, state());
		assertEquals(0, level());
		// a level that is not there loads nothing, into this renderer or a new one
		final Object[] renderers = { renderer(), renderer().getClass().newInstance() };
		for (int i = 0; i < renderers.length; i++) {
			// loadLevel returns -1 for a missing level.
			assertEquals(new Integer(-1), renderers[i].getClass().getMethod("loadLevel",
					new Class[] { int.class, boolean.class }).invoke(renderers[i],
					new Object[] { new Integer(3), Boolean.FALSE }));
		}
	}

	// Opens every closed cell that holds no mine, walking the cursor there with the arrows.
	private void win() throws Exception {
		final Object renderer = renderer();
		final int columns = number(renderer, "mapColumns");
		final byte[] tiles = (byte[]) field(renderer, "tiles");
		// Mine cells come from the kind-0 objects and are skipped, since opening one loses.
		final boolean[] mine = new boolean[tiles.length];
		final Vector objects = (Vector) field(renderer, "objects");
		for (int i = 0; i < objects.size(); i++) {
			final Object object = objects.elementAt(i);
			if (number(object, "kind") == 0) {
				mine[cell(object, columns)] = true;
			}
		}
		// tiles is the renderer's own array, so cells already opened by a flood are no longer
		// CLOSED and are passed over.
		for (int target = 0; target < tiles.length; target++) {
			if (tiles[target] == CLOSED && !mine[target]) {
				walk(tiles, columns, target);
				press(Canvas.FIRE, 1);
			}
		}
	}

	// Breadth-first search from the target, then the arrows along it from the cursor.
	private void walk(final byte[] tiles, final int columns, final int target) throws Exception {
		final int[] next = new int[tiles.length];
		java.util.Arrays.fill(next, -1);
		final int[] queue = new int[tiles.length];
		int head = 0;
		int tail = 0;
		queue[tail++] = target;
		next[target] = target;
		// Steps move one column or one row; cells with tile 0, such as the wall at (9, 15), are
		// not entered.
		final int[] steps = { 1, -1, columns, -columns };
		while (head < tail) {
			final int cell = queue[head++];
			for (int i = 0; i < steps.length; i++) {
				final int from = cell + steps[i];
				if (tiles[from] != 0 && next[from] < 0) {
					next[from] = cell;
					queue[tail++] = from;
				}
			}
		}
		// The search started from the target, so next[at] is one step closer to it and following
		// it from the cursor gives a shortest route. Closed mine cells may be crossed, since only
		// FIRE opens a cell.
		for (int at = cell(cursor(), columns); at != target; at = next[at]) {
			final int step = next[at] - at;
			press(step == 1 ? Canvas.RIGHT : step == -1 ? Canvas.LEFT
					: step > 0 ? Canvas.DOWN : Canvas.UP, 1);
		}
		assertEquals(target, cell(cursor(), columns));
	}

	private static int cell(final Object object, final int columns) throws Exception {
		// Inverse of GameDisplay's object position: x = column * 8 + 4, y = (row + 1) * 8.
		return (number(object, "y") / 8 - 1) * columns + number(object, "x") / 8;
	}

	private void assertCount(final String count) throws Exception {
		final Image screen = paint();
		final Image digits = (Image) font("digitImage");
		final String digitChars = (String) font("digitChars");
		final int left = number(game, "left");
		for (int i = 0; i < count.length(); i++) {
			// The star fills the first 8 pixels of the counter, so digit i starts at left + 8 + i
			// * 8; only the top-left pixel of each glyph is compared.
			assertEquals(pixel(digits, digitChars.indexOf(count.charAt(i)) * 8, 0),
					pixel(screen, left + 8 + i * 8, 0));
		}
	}

	private Object cursor() throws Exception {
		return field(game, "cursor");
	}

	private int tile(final int column, final int row) throws Exception {
		// tiles is row-major, with mapColumns entries per row.
		return ((byte[]) field(renderer(), "tiles"))[row * number(renderer(), "mapColumns") + column];
	}
}
