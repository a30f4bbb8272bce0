// Stand-in for the XYSeries of the chart library the altitude profile was written against
// (achartengine, not served): a named list of (x, y) points.
package chartmodel;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public XYSeries(String title) {
        this.title = title;
    }

    /** Inserts the point (x, y) at position index. */
    public synchronized void add(int index, double x, double y) {
        points.add(index, new double[] {x, y});
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
