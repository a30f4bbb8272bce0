package app.catalog.map;

/* Position of a product cell on the catalog map. */
public class GridPosition {
    /**
     * Row and column are 1-based as set by ButtonBuilder; kind is 32, 0 or 33 for the outer, edge
     * and inner grids.
     */
    public int row;
    public int column;
    public int kind;
}
