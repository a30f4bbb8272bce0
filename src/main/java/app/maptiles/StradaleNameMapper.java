/*
 * Builds Stradale tile paths from a 90 by 80 cell grid split into 10 by 10 blocks. Each block
 * column gets a west, center or east code and a mirrored digit, and each block row gets a letter.
 * The cell's position within its block gives two one-based numbers. Rows are shifted by 5 before
 * blocking, and the catalog coordinate reports only a block column offset from center.
 */
package app.maptiles;

import android.util.Log;

import app.catalog.map.GridPosition;

public class StradaleNameMapper implements NameMapper {
	public final Character westCode;
	public final Character eastCode;
	public final Character centerCode;
	public final Character[] columnDigits;
	public final Character[] rowLetters;
	public final String nameFormat;
	public final int tileWidth;
	public final int tileHeight;
	public final int centerColumn;
    public final int maxColumn;
    public final int maxRow;

	public StradaleNameMapper() {
		this.westCode = 'W';
		this.eastCode = 'E';
		this.centerCode = 'C';
		this.nameFormat = "Stradale/%c100_%c%c/%c100_%c%c_%02d_%02d.jpg";
		this.rowLetters = new Character[] { 'Z', 'A', 'B', this.centerCode, 'D', this.eastCode, 'F' };
		this.columnDigits = new Character[] { '4', '3', '2', '1', '0', '1', '2', '3', '4' };
		this.tileWidth = 10;
		this.tileHeight = 10;
		this.centerColumn = 4;
        this.maxColumn = 90;
        this.maxRow = 80;
        Log.e("j", "maxCol:" + this.maxColumn + " maxRow:" + this.maxRow);
	}

	@Override
	public GridPosition getCatalogCoord(int absCol, int absRow) {
		// Integer division truncates toward zero, so only inputs of -10 or below reach the null
		// branch; absCol 47 gives block 4 and row offset 0.
		int col = absCol / this.tileWidth;
		int row = absRow / this.tileHeight;

		if (col < 0 || row < 0) {
			Log.e("j", "getCatalogCoord return null");
			return null;
		}

		GridPosition pos = new GridPosition();
		pos.row = col - this.centerColumn;

		return pos;
	}

	@Override
	public String getTileName(int col, int row) {
		// Negative inputs are outside the grid, as are those past its last row or column.
		if (row >= this.maxRow || col >= this.maxColumn || row < 0 || col < 0)
			return "";

		int column = col / this.tileWidth;
		int firstNum = col - column * this.tileWidth;
		// With the shift, row 0 falls at position 5 of the first letter band; col 47 and row 12
		// trace to block 4, letter A and in-block digits 7 and 7, giving
		// Stradale/C100_0A/C100_0A_08_08.jpg.
		row += 5;
		int rowKind = row / this.tileHeight;
		int secondNum = row - rowKind * this.tileHeight;

		// Guards against rowKind reaching past the seven row letters, for example row 75 gives
		// 80/10 = 8.
		if (column >= this.columnDigits.length || rowKind >= this.rowLetters.length)
			return "";

		String nn;
		// Columns 0-3 are west, 4 is center and 5-8 are east, matching the mirrored columnDigits.
		if (column < this.centerColumn) {
			// West example: col 5, row 0 gives block 0, letter Z and
			// Stradale/W100_4Z/W100_4Z_06_06.jpg.
			nn = String.format(this.nameFormat, this.westCode, this.columnDigits[column], this.rowLetters[rowKind],
					this.westCode, this.columnDigits[column], this.rowLetters[rowKind], secondNum + 1, firstNum + 1);
		} else if (column == this.centerColumn) {
			nn = String.format(this.nameFormat, this.centerCode, this.columnDigits[column], this.rowLetters[rowKind],
					this.centerCode, this.columnDigits[column], this.rowLetters[rowKind], secondNum + 1, firstNum + 1);
		} else {
			nn = String.format(this.nameFormat, this.eastCode, this.columnDigits[column], this.rowLetters[rowKind],
					this.eastCode, this.columnDigits[column], this.rowLetters[rowKind], secondNum + 1, firstNum + 1);
		}

		return nn;
	}

	@Override
	public int getCatalogType() {
		return 2;
	}
}
