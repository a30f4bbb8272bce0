/*
 * Ordered list of map layers that ZoomController indexes by zoom level.
 */
package app.map;

import java.util.LinkedList;

public class TileSpecList extends LinkedList<TileSpec> {

    private static final long serialVersionUID = -1742428277010988084L;

}
