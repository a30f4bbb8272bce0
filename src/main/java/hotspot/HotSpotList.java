package hotspot;

import java.util.ArrayList;
import java.util.List;

/**
 * The clickable areas of the map, tested in order by TiledMapView; the first hit wins.
 */
public class HotSpotList {

    public final List<OverlayItem> items;

    public HotSpotList(int initialCapacity) {
        // The capacity only presizes the list; it does not limit how many items fit.
        this.items = new ArrayList<OverlayItem>(initialCapacity);
    }
}
