/*
 * Turns grid cells into file paths by filling a MessageFormat pattern with one-based, two-digit
 * row and column numbers; it reports catalog type 0 and no catalog coordinate.
 */
package app.maptiles;

import java.text.DecimalFormat;
import java.text.MessageFormat;

import app.catalog.map.GridPosition;

public class FormatNameMapper implements NameMapper {
	public final int rowCount;
	public final int columnCount;
	public final MessageFormat nameFormat;

	public FormatNameMapper(String localPath, String category, String zone,
			String type, int colCount, int rowCount) {
		String format = localPath + "/" + category + "_" + zone + type;
		this.nameFormat = new MessageFormat(format);

		// Argument 0 gets the row and argument 1 the column, so the caller's pattern pieces must
		// hold {0} and {1} for them to appear; row 0, column 8 prints 01 and 09.
		DecimalFormat ndf = new DecimalFormat("##");
		ndf.setMinimumIntegerDigits(2);
		this.nameFormat.setFormatByArgumentIndex(0, ndf);
		this.nameFormat.setFormatByArgumentIndex(1, ndf);

		this.columnCount = colCount;
		this.rowCount = rowCount;
	}

	@Override
	public String getTileName(int column, int row) {
		// Cells outside the grid yield null rather than an empty string.
		if (row >= this.rowCount || row < 0 || column >= this.columnCount
				|| column < 0)
			return null;

		Object[] numbers = new Object[] { row + 1, column + 1 };
		return nameFormat.format(numbers, new StringBuffer(), null).toString();
	}

	@Override
	public int getCatalogType() {
		return 0;
	}

	@Override
	public GridPosition getCatalogCoord(int absCol, int absRow) {
		return null;
	}
}
