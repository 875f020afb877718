/*
 * Draws text from two horizontal glyph strips, one for letters and one for digits. Each glyph is
 * drawn by clipping the Graphics to one character cell, then drawing the whole strip shifted left
 * so only the wanted glyph shows. load must run first: it fills the shared static state (character
 * sets, images, cell size) that every draw method reads. If either image fails to load, both
 * images are left null and the draw methods return -1 instead of drawing. Each draw method first
 * turns anchorX into a left edge startX and returns that edge.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Растровый шрифт: отдельные изображения для букв и для цифр.
 * Выравнивание (anchorX): 100 - по левому краю, 101 - по центру,
 * 102 - по правому краю.
 */
public final class BitmapFont {
	
	/**
	 * A character's position in these strings is its glyph index in the matching strip, found with
	 * indexOf.
	 */
	public static String letterChars;
	public static String digitChars;
	public static Image letterImage;
	public static Image digitImage;
	public static int charWidth;
	public static int charHeight;
	public static int charSpacing;
	
	/* Загружаем изображения букв и цифр и задаём наборы символов */
	public static final void load(final String letterFileName,
			final String digitFileName, final int width, final int height) {
		// Spacing is fixed at 0 here, and a caller's height of 0 makes initFont take the cell
		// height from the letter image's height.
		initFont(letterFileName, digitFileName,
			"abvgdewzijklmnoprstufh}c[]y^>&#,-/ ",
			"0123456789!: ^v*", width, height, 0);
	}
	
	public static final int getCharHeight() {
		return charHeight;
	}
	
	/**
	 * Рисует один символ по его индексу в изображении букв.
	 */
	public static final int drawSymbol(byte symbol, final int x, final int y,
			final int anchorX, final Graphics g) {
		if (letterImage == null) {
			return -1;
		}
		
		int startX;
		if (anchorX == 100) {
			startX = x;
		} else {
			if (anchorX == 101) {
				startX = x - (charWidth + charSpacing) / 2;
			} else {
				if (anchorX == 102) {
					startX = x - (charWidth + charSpacing);
				} else {
					return -1;
				}
			}
		}
		
		g.setClip(startX, y, charWidth, charHeight);
		
		if (symbol == -1) {
			throw new Error("Not supported symbol ");
		}
		
		// symbol is a glyph index, not a character. For index 3 with charWidth 8 and spacing 0,
		// the strip is drawn at startX - 24, so its fourth glyph lands in the clipped cell.
		g.drawImage(letterImage,
  			startX -
  			symbol * (charWidth + charSpacing), y,
  			Graphics.TOP | Graphics.LEFT);
		return startX;
	}
	
	public static final int drawLetters(final String symbols,
			final int x, final int y, final int anchorX, final Graphics g) {
		if (letterImage == null) {
			return -1;
		}
		
		int startX;
		if (anchorX == 100) {
			startX = x;
		} else {
			if (anchorX == 101) {
				// Centering uses the whole string width: 5 characters of width 8 with spacing 0
				// start at x - 20.
				startX = x - (symbols.length() * (charWidth + charSpacing)) / 2;
			} else if (anchorX == 102) {
				startX = x - (symbols.length() * (charWidth + charSpacing));
			} else {
				return -1;
			}
		}
		
		for (int i = 0; i < symbols.length(); i++) {
		  g.setClip(startX + i * charWidth,
        y, charWidth, charHeight);
		  char curChar = symbols.charAt(i);
		  /* indexOf возвращает -1, если символа нет в строке */
		  int curCharIndex;
		  // A character missing from letterChars is not skipped; it stops drawing with an Error,
		  // leaving the glyphs before it already drawn.
		  if ((curCharIndex = letterChars.indexOf(curChar)) == -1) {
		  	throw new Error("Not supported symbol + '" + curChar + "'");
		  }
  			
      g.drawImage(letterImage,
        startX + i * charWidth -
        curCharIndex * (charWidth + charSpacing), y,
        Graphics.TOP | Graphics.LEFT);
		}
		return startX;
	}
	
	public static final int drawDigits(final String digits,
			final int x, final int y, final int anchorX, final Graphics g) {
		if (digitImage == null) {
			return -1;
		}
		
		int startX;
		if (anchorX == 100) {
			startX = x;
		} else {
			if (anchorX == 101) {
				startX = x - (digits.length() * (charWidth + charSpacing)) / 2;
			} else {
				if (anchorX == 102) {
					startX = x - digits.length() * (charWidth + charSpacing);
				} else {
				  return -1;
				}
			}
		}

		for (int i = 0; i < digits.length(); i++) {
      g.setClip(startX + i * charWidth,
        y, charWidth, charHeight);
      char curDigit = digits.charAt(i);
      int curDigitIndex;
      // Digits are looked up in digitChars and drawn from digitImage; an unknown character throws
      // just as in drawLetters.
      if ((curDigitIndex = digitChars.indexOf(curDigit)) == -1) {
        throw new Error("Not supported symbol + '" + curDigit + "'");
      }

      g.drawImage(digitImage,
        startX + i * charWidth -
        curDigitIndex * (charWidth + charSpacing), y,
        Graphics.TOP | Graphics.LEFT);
		}
		return startX;
	}
	
	private static final void initFont(final String letterFileName,
			final String digitFileName, final String letters,
			final String digits, final int width, final int height,
			final int spacing) {
		charWidth = width;
		charSpacing = spacing;
		letterChars = letters;
		digitChars = digits;
		try {
			letterImage = Image.createImage(letterFileName);
			digitImage = Image.createImage(digitFileName);
			if (height == 0) {
				charHeight = letterImage.getHeight();
			} else {
				charHeight = height;
			}
		} catch (IOException e) {
			letterImage = null;
			digitImage = null;
		}
	}

}
