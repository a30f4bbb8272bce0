/*
 * Looks up toponyms of one filter type inside one or two zone boxes and a priority range. It
 * builds a parameterised selection over the toponyms table and wraps the resulting cursor in a
 * ToponymCursor tied to this repository.
 */
package app.arview;

import android.content.Context;
import net.sqlcipher.Cursor;
import android.graphics.RectF;

import app.toponym.ToponymCursor;
import app.toponym.ToponymRepository;
import sources.DataSourceEntry;

public class ToponymDatabase extends ToponymRepository
{
    public ToponymDatabase(Context context)
    {
        super(context);

    }
    /**
     * zoneBoxes[0] is the box for lonzone 32 and zoneBoxes[1] the box for lonzone 33, each as
     * easting left..right and northing bottom..top. Both entries being null throws. Priority
     * bounds are inclusive.
     */
    public ToponymCursor queryByZone(DataSourceEntry.FilterType type, RectF[] zoneBoxes, int priorityMin,
            int priorityMax)
    {
        String[] selectionArgs = null;
        String sql = "lonzone=? AND type=? AND easting BETWEEN ? AND ? AND northing BETWEEN ? AND ? AND priority BETWEEN ? AND ?";
        // With one box null, a single clause is queried for the other zone. For example, {box,
        // null} with type CIMA gives the arguments "32", the type, left, right, bottom, top, min
        // and max.
        if (zoneBoxes[0] == null || zoneBoxes[1] == null)
        {
            if (zoneBoxes[0] != null)
            {
                
                selectionArgs = new String[]
                        {
                                "32", String.valueOf(type.getType()), String.valueOf(zoneBoxes[0].left),
                                String.valueOf(zoneBoxes[0].right),
                                String.valueOf(zoneBoxes[0].bottom), String.valueOf(zoneBoxes[0].top),
                                String.valueOf(priorityMin), String.valueOf(priorityMax),
                        };
            }
            else
            {
                selectionArgs = new String[]
                        {
                                "33", String.valueOf(type.getType()), String.valueOf(zoneBoxes[1].left),
                                String.valueOf(zoneBoxes[1].right),
                                String.valueOf(zoneBoxes[1].bottom), String.valueOf(zoneBoxes[1].top),
                                String.valueOf(priorityMin), String.valueOf(priorityMax)
                        };
            }
        }
        else
        {
            // There are 16 arguments, in two runs of eight. Each run must match its clause's
            // placeholders in order: zone, type, left, right, bottom, top, min, max.
            selectionArgs = new String[]
                    {
                            "32", String.valueOf(type.getType()), String.valueOf(zoneBoxes[0].left),
                            String.valueOf(zoneBoxes[0].right),
                            String.valueOf(zoneBoxes[0].bottom), String.valueOf(zoneBoxes[0].top),
                            String.valueOf(priorityMin), String.valueOf(priorityMax),
                            "33", String.valueOf(type.getType()), String.valueOf(zoneBoxes[1].left),
                            String.valueOf(zoneBoxes[1].right),
                            String.valueOf(zoneBoxes[1].bottom), String.valueOf(zoneBoxes[1].top),
                            String.valueOf(priorityMin), String.valueOf(priorityMax)
                    };
            // SQL binds AND tighter than OR, so each clause groups as a whole without parentheses.
            sql = "lonzone=? AND type=? AND easting BETWEEN ? AND ? AND northing BETWEEN ? AND ? AND priority BETWEEN ? AND ?" +
                    " OR lonzone=? AND type=? AND easting BETWEEN ? AND ? AND northing BETWEEN ? AND ? AND priority BETWEEN ? AND ?";
        }
        // No group, having or order is given, so rows come back in whatever order the database
        // yields.
        Cursor cursor = getDatabase().query(
                "toponyms", COLUMNS,
                sql,
                selectionArgs, null, null, null);

        return new ToponymCursor(cursor, this);
    }
}
