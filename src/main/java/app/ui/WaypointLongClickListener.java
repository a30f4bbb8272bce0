/*
 * Long-pressing a waypoint row stores that row's waypoint in the list fragment and shows the
 * delete confirmation dialog under the tag "waypointDialog". Returning true consumes the long
 * press, so no ordinary click follows it.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.touch.Waypoint;

public final class WaypointLongClickListener implements AdapterView.OnItemLongClickListener {
    public final WaypointListFragment listFragment;

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        WaypointListFragment fragment = this.listFragment;

        fragment.waypoint = (Waypoint) adapterView.getItemAtPosition(position);
        new DeleteConfirmDialogFragment().show(fragment.requireActivity().getSupportFragmentManager(), "waypointDialog");
        return true;
    }

    public WaypointLongClickListener(WaypointListFragment waypointListFragment) {
        this.listFragment = waypointListFragment;
    }
}
