/*
 * Runs a minesweeper game on a tile map held by LevelRenderer, switching between a menu, play, and
 * lost or won screens through the state field. Each key press goes through keyPressed, which uses
 * the state to move the cursor object, flag or open cells by rewriting renderer tiles, or load a
 * level, and then asks for a repaint. The cursor and the mines are level objects, and a mine
 * belongs to a cell when its coordinates match that cell's object position exactly. The renderer's
 * images are loaded when the canvas is shown and unloaded when it is hidden. start must run before
 * any play, because it loads the font and computes the viewport offset once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// *
// * Игровой экран: меню и поле сапёра на карте LevelRenderer.
// * Объект на клетке (c, r) стоит в точке (c*8 + 4, r*8 + 8).
// *

public final class GameDisplay extends Canvas {

// состояния экрана
	private static final int MENU = 0;
	private static final int PLAY = 1;
	private static final int LOST = 2;
	private static final int WON = 3;

// тайлы поля: 3 + число мин вокруг - открытая клетка
	private static final int CLOSED = 1;
	private static final int FLAG = 2;
	private static final int OPEN = 3;

// "новая игра" и "выход" буквами шрифта
	private static final String[] MENU_ITEMS = { "nova# igra", "vyhod" };

	private final MIDlet midlet;
	private final LevelRenderer renderer;

	/**
	 * Guards start, so the font load and layout run once while later calls only show the canvas
	 * again.
	 */
	private boolean started = false;
	private int state = MENU;
	private int menuItem = 0;
	/**
	 * Number of the current level, so that a win can load the next one.
	 */
	private int level;
	/**
	 * Screen offset of the viewport; paint clips to it and the renderer scrolls by it.
	 */
	private int left;
	private int top;

	/**
	 * The kind 1 object that startLevel found; the cell under it is read at (x, y - 4).
	 */
	private ObjectEntry cursor;
	/**
	 * Counts every object that is not kind 1; flag() keeps flags at or below this value.
	 */
	private int mines;
	private int flags;

	public GameDisplay(final MIDlet midlet) {
		this.midlet = midlet;
		renderer = new LevelRenderer();
	}

	/**
	 * kind starts equal to type, and frame starts at 0.
	 */
	public static final ObjectEntry createObject(final int type, final int x,
			final int y, final boolean hflip) {
		final ObjectEntry object = new ObjectEntry();
		object.type = type;
		object.frame = 0;
		object.kind = type;
		object.x = x;
		object.y = y;
		object.hflip = hflip;
		return object;
	}

	public final void start(final GameDisplay display) {
		if (!started) {
			started = true;
			BitmapFont.load("/letters.png", "/digits.png", 8, 8);
			// поле по центру, строка счётчика над ним
			left = (getWidth() - renderer.viewportPixelWidth) >> 1;
			// The field sits at the bottom of the screen, so the rows above it stay free for the
			// counter drawn at y 0; a screen 176 high with a viewport 168 high gives top 8.
			top = getHeight() - renderer.viewportPixelHeight;
			renderer.setScrollOffset(left, top);
			showMenu();
		}
		// Runs on every call, not only the first.
		Display.getDisplay(midlet).setCurrent(display);
	}

	protected final void hideNotify() {
		renderer.unloadImages();
	}

	/**
	 * The images were reloaded, so the whole view is invalidated to be drawn afresh.
	 */
	protected final void showNotify() {
		renderer.loadImages();
		renderer.invalidateView();
	}

	private final void showMenu() {
		state = MENU;
		// Level 0 serves as the menu background.
		renderer.loadLevel(0, true);
		renderer.loadImages();
		renderer.invalidateView();
		// центр карты (тайлы 8 x 8)
		renderer.setViewCenter(renderer.mapColumns * 4, renderer.mapRows * 4);
	}

// загружает уровень; если его нет - возврат в меню
	private final void startLevel(final int number) {
		level = number;
		renderer.loadLevel(number, false);
		// A missing level leaves tiles null; after the last level, level + 1 ends up back in the
		// menu here.
		if (renderer.tiles == null) {
			showMenu();
			return;
		}
		renderer.loadImages();
		renderer.invalidateView();
		mines = 0;
		flags = 0;
		// Each kind 1 object becomes the cursor and all others count as mines; the loop runs
		// downward, so with several kind 1 objects the lowest index wins.
		for (int i = renderer.objects.size() - 1; i >= 0; i--) {
			final ObjectEntry object = (ObjectEntry) renderer.objects.elementAt(i);
			if (object.kind == 1) {
				cursor = object;
			} else {
				mines++;
			}
		}
		// Objects stand on the bottom edge of their cell, so y - 4 is the cell's middle row; cell
		// (12, 15) gives cursor (100, 128) and view centre (100, 124).
		renderer.setViewCenter(cursor.x, cursor.y - 4);
		state = PLAY;
	}

	protected final void keyPressed(final int keyCode) {
		final int action = getGameAction(keyCode);
		if (state == MENU) {
			if (action == UP || action == DOWN) {
				// XOR flips between 0 and 1, the two items.
				menuItem ^= 1;
			} else if (action == FIRE) {
				if (menuItem == 1) {
					// Returns early so no repaint follows the destroy.
					midlet.notifyDestroyed();
					return;
				}
				startLevel(1);
			}
		} else if (state == PLAY) {
			// The pound key is matched by raw key code, not by game action.
			if (keyCode == KEY_POUND) {
				flag();
			} else if (action == FIRE) {
				open();
			} else if (action == LEFT) {
				move(-8, 0);
			} else if (action == RIGHT) {
				move(8, 0);
			} else if (action == UP) {
				move(0, -8);
			} else if (action == DOWN) {
				move(0, 8);
			}
		} else if (action == FIRE) {
			if (state == WON) {
				startLevel(level + 1);
			} else {
				showMenu();
			}
		}
		repaint();
	}

// курсор не проходит сквозь стены и за край карты, вид следует за ним
	private final void move(final int dx, final int dy) {
		final int x = cursor.x + dx;
		final int y = cursor.y + dy;
		// The target cell is tested at its middle row; the cursor stays put if that tile is solid.
		if (!renderer.isSolid(renderer.getTile(x, y - 4, true))) {
			cursor.x = x;
			cursor.y = y;
			renderer.setViewCenter(x, y - 4);
		}
	}

	private final void flag() {
		final int tile = renderer.getRawTile(cursor.x, cursor.y - 4);
		if (tile == FLAG) {
			renderer.setTile(cursor.x, cursor.y - 4, CLOSED, true);
			flags--;
		} else if (tile == CLOSED && flags < mines) {
			renderer.setTile(cursor.x, cursor.y - 4, FLAG, true);
			flags++;
		}
	}

	private final ObjectEntry mineAt(final int x, final int y) {
		for (int i = renderer.objects.size() - 1; i >= 0; i--) {
			final ObjectEntry object = (ObjectEntry) renderer.objects.elementAt(i);
			// Exact match on object coordinates, which are the cell's bottom-centre point.
			if (object.kind == 0 && object.x == x && object.y == y) {
				return object;
			}
		}
		return null;
	}

// открывает закрытую клетку; true, если вокруг нет мин
	private final boolean reveal(final int x, final int y) {
		// Open, flagged and wall cells are left alone; because a cell opens only once, the flood
		// in open() pushes each cell at most once.
		if (renderer.getRawTile(x, y - 4) != CLOSED) {
			return false;
		}
		int around = 0;
		// Scans the 3 x 3 block including the cell itself.
		for (int dy = -8; dy <= 8; dy += 8) {
			for (int dx = -8; dx <= 8; dx += 8) {
				if (mineAt(x + dx, y + dy) != null) {
					around++;
				}
			}
		}
		// Two neighbouring mines give tile OPEN + 2 = 5.
		renderer.setTile(x, y - 4, OPEN + around, true);
		return around == 0;
	}

	private final void open() {
		if (renderer.getRawTile(cursor.x, cursor.y - 4) != CLOSED) {
			return;
		}
		final ObjectEntry mine = mineAt(cursor.x, cursor.y);
		if (mine != null) {
			// Frame 1 selects the mine's second sprite, which paint shows after a loss.
			mine.frame = 1;
			state = LOST;
			return;
		}
		// клетки без мин вокруг открывают соседей (стек номеров клеток)
		final int columns = renderer.mapColumns;
		// Since each cell is pushed at most once, the stack never needs more slots than there are
		// tiles.
		final int[] stack = new int[renderer.tiles.length];
		int count = 0;
		if (reveal(cursor.x, cursor.y)) {
			// Cell index from the object position: cursor (100, 128) gives row 128 / 8 - 1 = 15
			// and column 100 / 8 = 12.
			stack[count++] = (cursor.y / 8 - 1) * columns + cursor.x / 8;
		}
		while (count > 0) {
			final int cell = stack[--count];
			// The inverse mapping, back to the point (column*8 + 4, (row + 1)*8) that reveal and
			// mineAt expect.
			final int x = cell % columns * 8 + 4;
			final int y = (cell / columns + 1) * 8;
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					if (reveal(x + dx * 8, y + dy * 8)) {
						stack[count++] = cell + dy * columns + dx;
					}
				}
			}
		}
		// победа: в закрытых клетках остались только мины
		int closed = 0;
		for (int i = renderer.tiles.length - 1; i >= 0; i--) {
			if (renderer.tiles[i] == CLOSED || renderer.tiles[i] == FLAG) {
				closed++;
			}
		}
		// With 30 mines, exactly 30 closed or flagged cells left means the game is won.
		if (closed == mines) {
			state = WON;
		}
	}

	protected final void paint(final Graphics g) {
		final int width = getWidth();
		// Clears the whole screen to black, then clips to the viewport for the map.
		g.setClip(0, 0, width, getHeight());
		g.setColor(0);
		g.fillRect(0, 0, width, getHeight());
		g.setClip(left, top, renderer.viewportPixelWidth, renderer.viewportPixelHeight);
		renderer.render(g);
		if (state == MENU) {
			for (int i = 0; i < MENU_ITEMS.length; i++) {
				final int y = 72 + i * 16;
				// Anchor 101 centres the text and returns its left edge; drawSymbol with anchor
				// 102 ends the '-' marker at that edge, left of the chosen item.
				final int x = BitmapFont.drawLetters(MENU_ITEMS[i], width >> 1, y, 101, g);
				if (i == menuItem) {
					BitmapFont.drawSymbol((byte) BitmapFont.letterChars.indexOf('-'), x, y, 102, g);
				}
			}
			return;
		}
		// курсор; после проигрыша - и все мины
		for (int i = 0; i < renderer.objects.size(); i++) {
			final ObjectEntry object = (ObjectEntry) renderer.objects.elementAt(i);
			if (object.kind == 1 || state == LOST) {
				g.setClip(left, top, renderer.viewportPixelWidth, renderer.viewportPixelHeight);
				renderer.drawObject(object, g);
			}
		}
		// Anchor 100 starts at left, and '*' takes the first 8-pixel cell; 30 mines with 1 flag
		// draws "*29".
		BitmapFont.drawDigits("*" + (mines - flags), left, 0, 100, g);
		// "вы проиграли" / "вы выиграли"
		if (state == LOST) {
			BitmapFont.drawLetters("vy proigrali", width >> 1, 80, 101, g);
		} else if (state == WON) {
			BitmapFont.drawLetters("vy vyigrali", width >> 1, 80, 101, g);
		}
	}

}
