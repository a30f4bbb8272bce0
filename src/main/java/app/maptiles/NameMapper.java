/*
 * Maps grid cells to tile file names and to catalog coordinates.
 */
package app.maptiles;

import app.catalog.map.GridPosition;

public interface NameMapper {

	public int getCatalogType();

	public GridPosition getCatalogCoord(int absCol, int absRow);

	public String getTileName(int column, int row);
}
