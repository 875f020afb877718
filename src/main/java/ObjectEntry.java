// Объект уровня: строка и столбец в таблице спрайтов, вид и положение
public final class ObjectEntry {

	public int row;
	public int column;
	public int kind;
	public int x;
	public int y;
	public boolean clip;
	public int spriteCount;
	public byte[] data;

}
