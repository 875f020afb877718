/*
 * Loads a tile map level from a binary resource and draws it through an off-screen buffer one tile
 * wider and taller than the view, so movement inside a tile only shifts where the buffer is drawn.
 * Calls run in order: loadLevel parses the file and creates the buffers, and loadImages loads tile
 * images and attaches them to sprites. Each frame, setViewCenter picks the buffer's map origin and
 * render updates and shows the buffer. getTile, setTile and getRawTile map pixel positions to
 * cells of the shared tiles array, and setTile can queue one tile for the next render to repaint.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelRenderer {
	
	/**
	 * tileKinds maps a tile value to the kind code that getTile returns. tiles holds the map row
	 * by row, at index row * mapColumns + column.
	 */
	public byte[] tileKinds = null;
	public byte[] tiles = null;
	
	private Sprite[] tileSprites;
	private Sprite[][] objectSprites;
	
	private Image[] tileImages;
	private String[] tileImageNames;
	
	public int mapRows;
	public int mapColumns;
	
// размеры тайла по X и Y:
	private int tileWidth = 8;
	private int tileHeight = 8;
	
	/**
	 * The view is 16 by 21 tiles. The buffer (bufferTilesX/Y, set in loadLevel) holds one extra
	 * column and row, so the screen stays covered while the view sits between tile boundaries.
	 */
	private int viewTilesX = 16;
	private int bufferTilesX;
	private int viewTilesY = 21;
	private int bufferTilesY;
	
	private int viewX;
	private int viewY;
	
	/**
	 * With the defaults these are 128 by 168 pixels. They are also the x of the buffer's extra
	 * right column and the y of its extra bottom row, which render clears when scrolling.
	 */
	public int viewportPixelWidth = viewTilesX * tileWidth;
	public int viewportPixelHeight = viewTilesY * tileHeight;
	
	private int canvasWidth;
	private int canvasHeight;

// размеры карты:
	private int mapSize;
	private int mapPixelHeight;
	private int mapPixelWidth;
	
	/**
	 * bufferStart is the map index of the buffer's top-left cell, and bufferEnd is the index where
	 * the row after the buffer begins. drawRow, drawX and drawY form the cursor that drawTile
	 * reads.
	 */
	private int bufferStart;
	private int bufferEnd;
	private int drawY;
	/**
	 * The map pixel at the buffer's visible top-left corner; drawObject subtracts it to turn
	 * object map coordinates into screen ones.
	 */
	public int scrollPixelX;
	public int scrollPixelY;
	private int drawRow;
	private int drawX;
	/**
	 * Pixel offset inside the buffer's first tile, from 0 to a full tile; render draws the buffer
	 * that far up and to the left.
	 */
	private int tileOffsetX;
	private int tileOffsetY;

	private int tileKindCount;
	private int imageCount;
	
	private int currentLevel = -1;
	
	private int backgroundR;
	private int backgroundG;
	private int backgroundB;
	
	/**
	 * Screen position of the view, added by render and drawObject.
	 */
	private int scrollX;
	private int scrollY;
	
// Объекты уровня (экземпляры ObjectEntry)
	public Vector objects = new Vector();
	
	/**
	 * One pending tile repaint, in buffer pixels; patchTile -1 means none is pending.
	 */
	private int patchX;
	private int patchY;
	private int patchTile = -1;
	
	/**
	 * Tile position the buffer was last drawn for; -1 forces a full redraw.
	 */
	private int lastViewY;
	private int lastViewX;
	
	private Image buffer;
//	Этот объект задействован при прокрутке для копирования
//	буфера по половинкам
	private Image halfBuffer;
	private Graphics bufferGraphics = null;
	
	
	public LevelRenderer() {
		
	}
	
	public final void setScrollOffset(final int x, final int y) {
		scrollX = x;
		scrollY = y;
	}
	
	/**
	 * Ignores the tile contents. Returns 'n' only for points at least 64 pixels inside every map
	 * edge, and 's' otherwise, including when no map is loaded.
	 */
	public final byte getEdgeCode(final int x, final int y) {
		if (tiles != null && x >= 64 && x <= mapPixelWidth - 64 && y >= 64 && y <= mapPixelHeight - 64) {
			return 'n';
		}
		return 's';
	}
	
	public final byte getTile(final int x, int y,
			final boolean checkSolid) {
		final byte defaultEdgeCode = 's';
		byte resultCode;
		// When checkSolid is false, the probe moves 2 pixels up, so the cell just above y is
		// sampled.
		if (!checkSolid) {
			y = y - 2;
		}
		
		// Points off the map read as 's', which isSolid reports as solid. A y equal to
		// mapPixelHeight passes this test and is caught by the mapSize check below.
		if (tiles == null || x < 0 || x >= mapPixelWidth || y < 0
				|| y > mapPixelHeight) {
			return defaultEdgeCode;
		}
		
		int tileIndex;
		if ((tileIndex = (y / tileHeight) * mapColumns + x / tileWidth)
				< mapSize) {
			byte tile = tiles[tileIndex];
			// Values outside 0..tileKindCount-1, such as the byte -1 that setTile stores for 255,
			// read as 'n'.
			if (tile >= tileKindCount || tile < 0) {
				resultCode = 'n';
			} else {
				resultCode = tileKinds[tile];
			}
		} else {
			resultCode = defaultEdgeCode;
		}
		return resultCode;
	}
	
	public final boolean isSolid(final byte code) {
		switch (code) {
			case 's':
				return true;
			default:
				return false;
		}
	}
	
	public final void setViewCenter(final int x, final int y) {
		// Example with 8-pixel tiles: x = 100 gives tileOffsetX 4 and viewX 12 - 8 = 4, so the
		// buffer starts at map column 4 and scrollPixelX is 36.
		tileOffsetX = x % tileWidth;
		tileOffsetY = y % tileHeight;
		
		viewX = x / tileWidth - (viewTilesX >> 1);
		viewY = y / tileHeight - (viewTilesY >> 1);
		
		// The buffer's columns are clamped to stay inside the map. At the right edge the offset
		// becomes a full tile, so the screen shows the last 16 columns; at the left edge the
		// offset is 0. Rows are handled the same way.
		if (viewX + bufferTilesX > mapColumns) {
			viewX = mapColumns - bufferTilesX;
			tileOffsetX = tileWidth;
		} else  if (viewX < 0) {
			tileOffsetX = 0;
			viewX = 0;
		}
		
		if (viewY + bufferTilesY > mapRows) {
			viewY = mapRows - bufferTilesY;
			tileOffsetY = tileHeight;
		} else if (viewY < 0) {
			tileOffsetY = 0;
			viewY = 0;
		}
		
		bufferStart = (viewY * mapColumns + viewX);
		bufferEnd = ((viewY + bufferTilesY) * mapColumns);
		
		scrollPixelX = (viewX * tileWidth + tileOffsetX);
		scrollPixelY = (viewY * tileHeight + tileOffsetY);
	}
		
	/**
	 * Makes the next render redraw the whole buffer. This is needed whenever the buffer no longer
	 * matches the map, such as after loadImages creates a fresh buffer.
	 */
	public final void invalidateView() {
		lastViewX = -1;
		lastViewY = -1;
	}
	
// Обновляет буфер карты (целиком или при сдвиге на один тайл
// дорисовывает только новый столбец/строку) и выводит его на экран
	public final void render(final Graphics g) {
		if (bufferGraphics == null) {
			return;
		}
		
		// While the view stays on the same tile nothing is redrawn; only the offset at which the
		// buffer is drawn changes.
		if (viewX != lastViewX || viewY != lastViewY) {
			drawY = 0;
			bufferGraphics.setColor(backgroundR, backgroundG, backgroundB);

			// если сдвиг по обеим осям или больше чем на тайл - перерисовываем всё
			if (lastViewX != viewX && lastViewY != viewY
					|| Math.abs(viewX - lastViewX) > 1 || Math.abs(viewY - lastViewY) > 1) {
				lastViewY = -1;
				lastViewX = -1;
			}
		
			if (lastViewX < 0 && lastViewY < 0) {
				// Full redraw: clears to the level's background colour, then walks bufferTilesY
				// rows starting at bufferStart, with canvasWidth / tileWidth cells in each row.
				bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

				// перебираем тайлы в массиве (точнее - часть этого массива)
				drawRow = bufferStart;
				while (drawRow < bufferEnd) {
					drawX = 0;
					for (;;) {
						if (drawX >= canvasWidth) {
							break;
						}
						drawTile();
						drawX += tileWidth;
					}
					drawY += tileHeight;
					drawRow += mapColumns;
				}
			} else {
				// A one-tile shift reuses the buffer. It is copied through halfBuffer one half at
				// a time, so drawImage never reads the image it draws into, and only half a second
				// buffer is needed. The freed column or row is then cleared and redrawn.
				int canvasHalfWidth = canvasWidth >> 1;
				Graphics halfBufferGraphics = halfBuffer.getGraphics();
				
				if (viewX > lastViewX) { // сдвиг вправо: дорисовываем правый столбец
					drawX = canvasWidth - tileWidth;
					
					// With a 136-pixel buffer, x 8..75 is copied to 0..67 and then x 76..143 to
					// 68..135, moving everything one tile left. The column at x 128 is then
					// cleared and filled from map column viewX + 16.
					halfBufferGraphics.drawImage(buffer, -tileWidth, 0,
							Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(halfBuffer, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					halfBufferGraphics.drawImage(
					  buffer, -canvasHalfWidth - tileWidth, 0,
					  Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(halfBuffer, canvasHalfWidth, 0,
						Graphics.TOP | Graphics.LEFT);

					// Стирание фона правого столбца для нового отображения
					bufferGraphics.fillRect(viewportPixelWidth, 0,
						tileWidth, canvasHeight);
					
					drawRow = bufferStart;
					while (drawRow < bufferEnd) {
						drawTile();
						drawY += tileHeight;
						drawRow += mapColumns;
					}
				} else {
					if (viewX < lastViewX) { // сдвиг влево: дорисовываем левый столбец
						drawX = 0;
						
						// The right half is moved first (x 68..135 to 76..143, clipped at 136),
						// then the left half to x 8..75. The left half's source is not overwritten
						// before it is read.
						halfBufferGraphics.drawImage(buffer, -canvasHalfWidth, 0,
							Graphics.TOP | Graphics.LEFT);
						bufferGraphics.drawImage(halfBuffer, canvasHalfWidth + tileWidth, 0,
							Graphics.TOP | Graphics.LEFT);
						halfBufferGraphics.drawImage(buffer, 0, 0,
							Graphics.TOP | Graphics.LEFT);
						bufferGraphics.drawImage(halfBuffer, tileWidth, 0,
							Graphics.TOP | Graphics.LEFT);

						bufferGraphics.fillRect(0, 0, tileWidth, canvasHeight);

						drawRow = bufferStart;

						while (drawRow < bufferEnd) {
							drawTile();
							drawY += tileHeight;
							drawRow += mapColumns;
						}
					} else {
						if (viewY > lastViewY) { // сдвиг вниз: дорисовываем нижнюю строку
							// The new bottom row is buffer row viewTilesY, the last one, drawn at
							// y = canvasHeight - tileHeight (168).
							drawRow = bufferStart + mapColumns * viewTilesY;
							drawY = canvasHeight - tileHeight;

							halfBufferGraphics.drawImage(buffer, 0, -tileHeight,
								Graphics.TOP | Graphics.LEFT);
							bufferGraphics.drawImage(halfBuffer, 0, 0,
								Graphics.TOP | Graphics.LEFT);
							halfBufferGraphics.drawImage(buffer,
								-canvasHalfWidth, -tileHeight,
								Graphics.TOP | Graphics.LEFT);
							bufferGraphics.drawImage(halfBuffer, canvasHalfWidth, 0,
								Graphics.TOP | Graphics.LEFT);
							bufferGraphics.fillRect(0, viewportPixelHeight, canvasWidth, tileHeight);

							drawX = 0;
							for (;;) {
								if (drawX >= canvasWidth) {
									break;
								}
								drawTile();
								drawX = drawX + tileWidth;
							}
						} else {
							if (viewY < lastViewY) { // сдвиг вверх: дорисовываем верхнюю строку
								// Each half is copied one tile down, and the top row is refilled
								// from bufferStart with drawY still 0 from the start of this
								// update.
								drawRow = bufferStart;

								halfBufferGraphics.drawImage(buffer, 0, 0,
									Graphics.TOP|Graphics.LEFT);
								bufferGraphics.drawImage(halfBuffer, 0, tileHeight,
									Graphics.TOP | Graphics.LEFT);
								halfBufferGraphics.drawImage(buffer, -canvasHalfWidth, 0,
									Graphics.TOP | Graphics.LEFT);
								bufferGraphics.drawImage(halfBuffer, canvasHalfWidth, tileHeight,
									Graphics.TOP|Graphics.LEFT);

								bufferGraphics.fillRect(0, 0, canvasWidth, tileHeight);

								drawX = 0;
								while (drawX < canvasWidth) {
									drawTile();
									drawX += tileWidth;
								}
							}
						}
					}
				}
			}
			lastViewX = viewX;
			lastViewY = viewY;
			bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
		}
		
		// A pending patch is painted on top of the buffer after any scroll update, then cleared. A
		// value with no sprite, such as a stored 255 when there are fewer than 256 kinds, leaves
		// only the background fill.
		if (patchTile >= 0) {
			bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
			bufferGraphics.setColor(backgroundR, backgroundG, backgroundB);
			bufferGraphics.fillRect(patchX, patchY, tileWidth, tileHeight);
			
			if (patchTile < tileKindCount && patchTile >= 0 && tileSprites[patchTile] != null) {
				tileSprites[patchTile].draw(patchX, patchY, bufferGraphics);
			}
			
			patchTile = -1;
			bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
		}
		
		// Drawing the buffer tileOffset pixels up and left moves the map smoothly between tile
		// steps.
		g.drawImage(buffer, scrollX - tileOffsetX, scrollY - tileOffsetY,
		  Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawTile() {
		int tileCode;
		byte tile;
		// Cells beyond the map, with out-of-range values or with null sprites are left as
		// background.
		if ((tileCode = (drawRow + (drawX / tileWidth))) < mapSize
				&& (tile = tiles[tileCode]) < tileKindCount
				&& tile >= 0 && tileSprites[tile] != null) {
			// The cell is the cursor row drawRow plus drawX / tileWidth columns. The clip is reset
			// because each sprite's clipRect narrows it.
			bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
			tileSprites[tile].draw(drawX, drawY, bufferGraphics);
		}
	}
	
	public final boolean setTile(final int x, final int y, int newTile,
			final boolean repaint) {
		
		if (tiles == null || x < 0 || x >= mapPixelWidth || y < 0
				|| y > mapPixelHeight) {
			return false;
		}

		int tileIndex;
		if ((tileIndex = (y / tileHeight) * mapColumns + x / tileWidth)
				< mapSize) {
			// Values outside the tile kinds are stored as 255, which as a byte is -1.
			if (newTile >= tileKindCount || newTile < 0) {
				newTile = 255;
			}
			tiles[tileIndex] = (byte)newTile;
			
			if (repaint && bufferGraphics != null) {
				// второе изменение до render - перерисовываем буфер целиком
				if (patchTile >= 0) {
					invalidateView();
				}
        // The patch position is in buffer pixels: the tile corner minus the buffer origin. For
        // example, x = 100 with viewX 4 gives 96 - 32 = 64. Nothing is queued unless repaint is
        // true and a buffer exists.
        patchX = (x / tileWidth) * tileWidth - viewX * tileWidth;
        patchY = (y / tileHeight) * tileHeight - viewY * tileHeight;
        patchTile = newTile;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Same lookup as getTile, but it returns the stored byte unchanged, or -1 off the map; a
	 * stored 255 also reads as -1.
	 */
	public final byte getRawTile(final int x, final int y) {

		if (tiles == null || x < 0 || x >= mapPixelWidth || y < 0
				|| y > mapPixelHeight) {
			return -1;
		}

		int tileIndex;
		if ((tileIndex = (y / tileHeight) * mapColumns + x / tileWidth)
				< mapSize) {
			return tiles[tileIndex];
		} else {
			return -1;
		}
	}
	
	/**
	 * Assembles up to four bytes from in[offset], lowest byte first. For example, n = 2 with bytes
	 * 0x34, 0x12 gives 0x1234 (4660).
	 */
	private int readLittleEndian(final byte[] in, int n, final int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			if (n > 0) {
				value |= ((in[i + offset] & 255) << (i << 3));
				n--;
			} else {
				break;
			}
		}
		return value;
	}
	
	// Читает до count байт; при конце потока просто прекращает чтение
	private boolean readFully(final InputStream dataInputStream,
      int count, final byte[] out) {
		int pos = 0;
		
		// Returns false only when a read throws; bytes past the end of the stream keep whatever
		// out held before.
		try {
      int i;
      while (pos < count) {
		    i = dataInputStream.read(out, pos, count - pos);
		    if (i < 0) {
            break;
		    }
        pos += i;
      }
    } catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public final int loadLevel(int levelNumber, final boolean isMenu) {
		int i;
		String levelName = "/level" + levelNumber;
		InputStream dataInputStream;

		// Dropping the previous level's references before gc lets that memory be reclaimed before
		// the new arrays are allocated.
		buffer = null;
		halfBuffer = null;
		bufferGraphics = null;
		
		tileImages = null;
		tileImageNames = null;
		tileKinds = null;
		tileSprites = null;
		tiles = null;
		
		Runtime.getRuntime().gc();
		
		if ((dataInputStream =
			levelName.getClass().getResourceAsStream(levelName)) != null) {
			byte[] n = new byte[32];
			try {
				// Header: 3 skipped bytes, the background colour as R, G, B bytes, then 8 more
				// skipped bytes. The counts and short fields after it are 2-byte little-endian
				// values.
				dataInputStream.skip(3);
				backgroundR = (dataInputStream.read()) & 255;
				backgroundG = (dataInputStream.read()) & 255;
				backgroundB = (dataInputStream.read()) & 255;
				dataInputStream.skip(8);
	
// количество изображений тайлов
				readFully(dataInputStream, 2, n);
				imageCount = readLittleEndian(n, 2, 0);
				tileImages = new Image[imageCount];
				tileImageNames = new String[imageCount];
	
// имена файлов изображений
				for (i = 0; i < imageCount; i++) {
					readFully(dataInputStream, 2, n);
					int nameLength = readLittleEndian(n, 2, 0);
					readFully(dataInputStream, nameLength, n);
					// Each name is a 2-byte length followed by that many bytes, which must fit the
					// 32-byte scratch array n.
					tileImageNames[i] = new String(n, 0, nameLength);
				}
	
// Количество типов тайлов
				readFully(dataInputStream, 2, n);
				tileKindCount = readLittleEndian(n, 2, 0);
				tileKinds = new byte[tileKindCount];
				tileSprites = new Sprite[tileKindCount];
				// Each tile kind has an image index, x and y offsets in that image, a 1-byte width
				// and height, and the kind code. A zero width or height leaves no sprite, so
				// drawTile shows background for that kind.
				for (i = 0; i < tileKindCount; i++) {
					int imageIndex, imageOffsetX, imageOffsetY, spriteWidth,
						spriteHeight;
					byte tileKind;
					readFully(dataInputStream, 2, n);
					imageIndex = readLittleEndian(n, 2, 0);
					readFully(dataInputStream, 2, n);
					imageOffsetX = readLittleEndian(n, 2, 0);
					readFully(dataInputStream, 2, n);
					imageOffsetY = readLittleEndian(n, 2, 0);
					// Per-kind sizes affect only that sprite, not the 8-pixel map geometry.
					spriteWidth = (dataInputStream.read()) & 255;
					spriteHeight = (dataInputStream.read()) & 255;
					tileKind =	(byte)(dataInputStream.read());
					tileKinds[i] = tileKind;
					if (spriteWidth == 0 || spriteHeight == 0) {
						tileSprites[i] = null;
					} else {
						tileSprites[i] = new Sprite(imageIndex, imageOffsetX,
							imageOffsetY, spriteWidth, spriteHeight);
					}
				}

// размер уровня в тайлах:
				readFully(dataInputStream, 4, n);
				// Both map dimensions are 4-byte values; mapColumns * mapRows tile bytes follow,
				// row by row.
				mapColumns = readLittleEndian(n, 4, 0); // горизонтальный
				readFully(dataInputStream, 4, n);
				mapRows = readLittleEndian(n, 4, 0); // вертикальный
	
				// With the 16 by 21 view, the buffer is 17 by 22 tiles, which is 136 by 176
				// pixels.
				bufferTilesX = viewTilesX + 1;
				bufferTilesY = viewTilesY + 1;
				
// размеры буфера видимой части
				canvasWidth = bufferTilesX * tileWidth;
				canvasHeight = bufferTilesY * tileHeight;
				
				mapSize = mapColumns * mapRows;
				mapPixelHeight = mapRows * tileHeight;
				mapPixelWidth = mapColumns * tileWidth;
	
// массив карты:		
				tiles = new byte[mapSize];
				readFully(dataInputStream, mapSize, tiles);
	
// спрайты объектов по типам
				readFully(dataInputStream, 2, n);
				// For each object type there is a 2-byte frame count, then frames with the same
				// fields as a tile kind except the kind code.
				objectSprites = new Sprite [readLittleEndian(n, 2, 0)] [];
				for (i = 0; i < objectSprites.length; i++) {
					int spriteCount;
					readFully(dataInputStream, 2, n);
					spriteCount = readLittleEndian(n, 2, 0);
					objectSprites[i] = new Sprite[spriteCount];
					for (int j = 0; j < objectSprites[i].length; j++) {
						int imageIndex, objImageX, objImageY, imageWidth,
							imageHeight;
						readFully(dataInputStream, 2, n);
						imageIndex = readLittleEndian(n, 2, 0);
						readFully(dataInputStream, 2, n);
						objImageX = readLittleEndian(n, 2, 0);
						readFully(dataInputStream, 2, n);
						objImageY = readLittleEndian(n, 2, 0);
						imageWidth = (dataInputStream.read()) & 255;
						imageHeight = (dataInputStream.read()) & 255;
						if (imageWidth == 0 || imageHeight == 0) {
							objectSprites[i][j] = null;
						} else {
							objectSprites[i][j] = new Sprite(imageIndex, objImageX,
								objImageY, imageWidth, imageHeight);
						}
					}
				}
	
				if (!isMenu) {
// Объекты уровня загружаются только вне меню
					objects.removeAllElements();
					
					int objectAmount, objectLocationX, objectLocationY,
							dataLength, objectType;
					
					readFully(dataInputStream, 2, n);
					objectAmount = readLittleEndian(n, 2, 0);
					for (i = 0; i < objectAmount; i++) {
						readFully(dataInputStream, 2, n);
						objectType = readLittleEndian(n, 2, 0);
						readFully(dataInputStream, 4, n);
						objectLocationX = readLittleEndian(n, 4, 0);
						readFully(dataInputStream, 4, n);
						objectLocationY = readLittleEndian(n, 4, 0);
						final ObjectEntry objectInstance =
								GameDisplay.createObject(objectType,
								objectLocationX, objectLocationY, false);
						// Each object record is a 2-byte type, a 4-byte x and a 4-byte y, then a
						// 2-byte length and that many data bytes kept in the object. type indexes
						// objectSprites, so it must be below the number of object types read
						// above.
						objectInstance.spriteCount = objectSprites[objectType].length;
						
						readFully(dataInputStream, 2, n);
						dataLength = readLittleEndian(n, 2, 0);
						objectInstance.data = new byte[dataLength];
						readFully(dataInputStream, dataLength, objectInstance.data);
						objects.addElement(objectInstance);
					}
				}
			} catch (Exception e) {
				// A parse error still falls through to buffer creation below, but the method then
				// returns -1.
				levelNumber = -1;
			}
			try {
				dataInputStream.close();
			} catch (IOException e) {	}
		} else {
			// уровня нет: карта не прочитана, буферы не создаются
			currentLevel = -1;
			return currentLevel;
		}
		
		// The buffers exist from here on, so render works before loadImages, but sprites draw
		// nothing until their images are attached.
		objects.trimToSize();
		buffer = Image.createImage(canvasWidth, canvasHeight);
		halfBuffer = Image.createImage(canvasWidth >> 1, canvasHeight);
		bufferGraphics = buffer.getGraphics();
		
		System.gc();
		
		currentLevel = levelNumber;
		return currentLevel;
	}
	
	public final void loadImages() {
		// Requires a loaded map. Each sprite's image is later taken from tileImages by its
		// imageIndex.
		if (tiles == null) {
			return;
		}
		
		Runtime runtime = Runtime.getRuntime();

		for (int i = 0; i < imageCount; i++) {
			// Чистим память перед выделением её для следующего изображения
			try {
				runtime.gc();
				tileImages[i] = Image.createImage("/" + tileImageNames[i]);
			} catch (Exception e) {
				// An image that fails to load stays null, and sprites using it draw nothing.
				tileImages[i] = null;
				System.out.println("don\'t load " + tileImageNames[i] );
			}
		}
		System.out.println("assign graphics 1");
		
		int i, j;
		
		for (i = 0; i < tileKindCount; i++) {
			if (tileSprites[i] != null) {
				tileSprites[i].image = tileImages[tileSprites[i].imageIndex];
			}
		}

		for (i = 0; i < objectSprites.length; i++) {
			for (j = 0; j < objectSprites[i].length; j++) {
				if (objectSprites[i][j] != null) {
					objectSprites[i][j].image =
						tileImages[objectSprites[i][j].imageIndex];
				}
			}
		}

		// Recreates the buffers dropped by unloadImages. The new buffer is blank, so render fills
		// it only after the view moves or invalidateView runs.
		if (buffer == null && viewTilesX > 0) {
			buffer = Image.createImage(canvasWidth, canvasHeight);
			halfBuffer = Image.createImage(canvasWidth >> 1, canvasHeight);
			bufferGraphics = buffer.getGraphics();
		}
	}

// освобождает буферы и изображения
	public final void unloadImages() {
		// Until loadImages runs again, render returns at once because bufferGraphics is null; the
		// map and objects stay loaded.
		int i, j;

		halfBuffer =  null;
		buffer = null;
		bufferGraphics = null;

		if (tileImages != null) {
			for (i = 0; i < imageCount; i++) {
				tileImages[i] = null;
			}
		}
		if (tileSprites != null) {
			for (i = 0; i < tileKindCount; i++) {
				if (tileSprites[i] != null) {
					tileSprites[i].image = null;
				}
			}
		}
		if (objectSprites != null) {
			for (i = 0; i < objectSprites.length; i++) {
				for (j = 0; j < objectSprites[i].length; j++) {
					if (objectSprites[i][j] != null) {
						objectSprites[i][j].image = null;
					}
				}
			}
		}

		Runtime.getRuntime().gc();
	}
	
	/**
	 * type selects the object type and frame the sprite within it; a frame without a sprite
	 * measures 0 by 0.
	 */
	public final int getObjectWidth(final ObjectEntry object) {
		if (objectSprites[object.type][object.frame] == null) {
			return 0;
		}
		return objectSprites[object.type][object.frame].width;
	}
	
	public final int getObjectHeight(final ObjectEntry object) {
		if (objectSprites[object.type][object.frame] == null) {
			return 0;
		}
		return objectSprites[object.type][object.frame].height;
	}

	/**
	 * Object x and y are the map pixel of the sprite's bottom centre. They become screen
	 * coordinates by subtracting scrollPixel and adding the screen offset, and kind 1 is drawn 8
	 * pixels higher. For example, x = 100, scrollPixelX = 36, scrollX = 0 and width 16 give screen
	 * x 56.
	 */
	public final void drawObject(final ObjectEntry object, final Graphics g) {
		if (objectSprites[object.type][object.frame] == null) {
			return;
		}
		if (object.kind == 1) {
			objectSprites[object.type][object.frame].drawClipped(
				object.x - (scrollPixelX - scrollX) -
						(getObjectWidth(object) >> 1),
				object.y - (scrollPixelY - scrollY) -
						getObjectHeight(object) - 8,
				object.hflip, g);
		} else {
			objectSprites[object.type][object.frame].drawClipped(
				object.x - (scrollPixelX - scrollX) - (getObjectWidth(object) >> 1),
				object.y - (scrollPixelY - scrollY) - getObjectHeight(object),
				object.hflip, g);
		}
	}
	
	public final void drawObjectAt(final ObjectEntry object, final Graphics g) {
		if (objectSprites[object.type][object.frame] == null) {
			return;
		}
		// Unlike drawObject, x and y are used directly as the screen top-left. drawClipped only
		// narrows the current clip, so the caller resets it between objects.
		objectSprites[object.type][object.frame].drawClipped(object.x, object.y, object.hflip, g);
	}
	
}
