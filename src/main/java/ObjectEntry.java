// Объект уровня: тип и кадр в таблице спрайтов, вид и положение
public final class ObjectEntry {

	public int type;
	public int frame;
	/**
	 * GameDisplay treats kind 1 as the cursor and kind 0 as a mine.
	 */
	public int kind;
	public int x;
	public int y;
	public boolean hflip;
	public int spriteCount;
	public byte[] data;

}
