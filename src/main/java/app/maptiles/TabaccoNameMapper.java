/*
 * Builds Tabacco tile paths from a grid of 36 block columns and rows 10 through 229, splitting
 * cells into 10 by 10 blocks. Each block is named by a side code, a two-digit column label and a
 * letter from ProductsLoader.CODE_LETTERS. The mapper also turns absolute positions into a catalog
 * kind, row and column, and reports catalog type 1.
 */
package app.maptiles;

import android.util.Log;

import app.catalog.ProductsLoader;
import app.catalog.map.GridPosition;

public class TabaccoNameMapper implements NameMapper {
	public final Character westCode;
	public final Character eastCode;
	public final Character centerCode;
	public final char[] rowLetters;
	public final String[] columnNames;
	public final String nameFormat;
	public final int tileWidth;
	public final int tileHeight;
	public final int centerColumn;
    public final int maxColumn;
    public final int maxRow;

	public TabaccoNameMapper() {
		this.westCode = 'W';
		this.eastCode = 'E';
		this.centerCode = 'C';
		this.nameFormat = "Tabacco/%c%s%c/%c%s%c_%02d_%02d.jpg";
		this.rowLetters = ProductsLoader.CODE_LETTERS;
		// Labels mirror around the center: index 16 is center, 0 to 15 are west and 17 to 35 east,
		// giving 360 columns in all.
		this.columnNames = new String[] { "16", "15", "14", "13", "12", "11", "10", "09", "08", "07", "06", "05", "04", "03",
				"02", "01", "00", "00", "00", "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13",
				"14", "15", "16" };
		this.tileWidth = 10;
		this.tileHeight = 10;
		this.centerColumn = 16;
        this.maxColumn = this.columnNames.length * this.tileWidth;
        this.maxRow = 230;
	}

	@Override
	public GridPosition getCatalogCoord(int absCol, int absRow) {
		// The block from absCol sets kind and row, the one from absRow the column: blocks below 15
		// give kind 32 with row 16 minus block (3 gives 13), 15 to 20 give kind 0 and row 1, and
		// 21 up give kind 33 with block minus 19.
		int row = absCol / this.tileWidth;
		int col = absRow / this.tileHeight;
		GridPosition pos;

		if (row < 0 || col < 0) {
			Log.e("l", "getCatalogCoord return null");
			return null;
		}

		pos = new GridPosition();
		if (row < 15) {
			pos.kind = 32;
			pos.row = 16 - row;
		} else {
			if (row > 20) {
				pos.row = row - 20 + 1;
				pos.kind = 33;
			} else {
				pos.row = 1;
				pos.kind = 0;
			}
		}
		pos.column = col + 0;

		return pos;
	}

	@Override
	public String getTileName(int col, int row) {
		String nomeFile;
		
		if (row >= this.maxRow || row < 10 || col >= this.maxColumn || col < 0)
			return "";

		// Rows below 10 are rejected, so the shift makes row 10 the first letter band; col 163,
		// row 25 gives center label 00, the second letter and numbers 06 and 04.
		row -= 10;

		int column = col / this.tileWidth;
		int firstNum = col - column * this.tileWidth;
		int rowKind = row / this.tileHeight;
		int secondNum = row - rowKind * this.tileHeight;

		if (column < this.centerColumn) {
			nomeFile = String.format(this.nameFormat, this.westCode, this.columnNames[column], this.rowLetters[rowKind], this.westCode, this.columnNames[column],
					this.rowLetters[rowKind], secondNum + 1, firstNum + 1);
		} else if (column == this.centerColumn) {
			nomeFile = String.format(this.nameFormat, this.centerCode, this.columnNames[column], this.rowLetters[rowKind], this.centerCode, this.columnNames[column],
					this.rowLetters[rowKind], secondNum + 1, firstNum + 1);
		} else {
			nomeFile = String.format(this.nameFormat, this.eastCode, this.columnNames[column], this.rowLetters[rowKind], this.eastCode, this.columnNames[column],
					this.rowLetters[rowKind], secondNum + 1, firstNum + 1);
		}

		return nomeFile;
	}

	@Override
	public int getCatalogType() {
		return 1;
	}
}
