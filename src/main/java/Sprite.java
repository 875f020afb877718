/*
 * Describes a width by height rectangle at offsetX, offsetY inside a shared image. It is drawn by
 * clipping to the destination rectangle and drawing the whole image shifted so that rectangle
 * lands there. LevelRenderer builds sprites with only imageIndex and fills in image later; while
 * image is null, nothing is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public Image image = null;

	public int imageIndex;
	private int offsetX;
	private int offsetY;
	public int width;
	public int height;

	public Sprite(final int imageIndex, final int offsetX, final int offsetY,
      final int width, final int height) {
		this.imageIndex = imageIndex;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}
	
	public final void drawClipped(final int destX, final int destY,
      final boolean hflip, final Graphics g) {
		g.clipRect(destX, destY, width, height);
		if (image == null) {
			return;
		}
		g.drawImage(image, destX - offsetX, destY - offsetY,
        Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(final int destX, final int destY,
                         final Graphics g) {
		if (image == null) {
			return;
		}
		// clipRect intersects with the existing clip, so callers reset the clip between sprites.
		g.clipRect(destX, destY, width, height);
		g.drawImage(image, destX - offsetX, destY - offsetY,
			Graphics.TOP|Graphics.LEFT);
	}
	
	
}
