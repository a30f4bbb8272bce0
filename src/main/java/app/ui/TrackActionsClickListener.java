/*
 * Handles clicks for three hosts with one listener class, choosing the behaviour by the action
 * code. Action 0 opens the map at the shown waypoint, and action 2 starts a restore operation when
 * the device is online. Any other action, including 1, clears every selection in the restore group
 * dialog. The host is cast without a check, so it must match the action.
 */
package app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.TracksListActivity;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.restore.RestoreActivity;

import app.restore.RestoreGroupSelectDialog;
import app.touch.Waypoint;
import callbacks.RestoreCallback;
import common.ConnectivityChecker;

public final class TrackActionsClickListener implements View.OnClickListener {
    public final int action;
    public final Object host;

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                WaypointListDetailsFragment detailsFragment = (WaypointListDetailsFragment) this.host;

                TracksListActivity tracksListActivity = (TracksListActivity) detailsFragment.requireActivity();
                Waypoint waypoint = detailsFragment.waypoint;

                Intent intent = new Intent(tracksListActivity.getApplicationContext(), MapViewActivity.class);
                // CLEAR_TOP returns to an existing map activity and closes the activities above it
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The map receives the waypoint as UTM easting, northing and zone, together with
                // coordinateType 2.
                intent.putExtra("coordinateType", 2);
                intent.putExtra("easting", waypoint.utm.easting);
                intent.putExtra("northing", waypoint.utm.northing);
                intent.putExtra("zoneNum", waypoint.utm.zone);
                tracksListActivity.startActivity(intent);
                return;
            case 2:
                RestoreActivity restoreActivity = (RestoreActivity) this.host;
                if (ConnectivityChecker.isOnline(restoreActivity.restoreActivity)) {
                    RestoreCallback restoreCallbackObject = new RestoreCallback(restoreActivity);

                    // Any restore task that is still running is cancelled, with interruption
                    // allowed, before a new operation starts.
                    AsyncTask restoreTask = RestoreActivity.runningTask;
                    if (restoreTask != null) {
                        restoreTask.cancel(true);
                    }
                    // Connectivity is checked again right before the operation starts; when
                    // offline the click does nothing and shows no message.
                    if (ConnectivityChecker.isOnline(restoreActivity.restoreActivity)) {
                        TabaccoCommunityOperation tabaccoCommunityOperation = new TabaccoCommunityOperation(4, null, restoreCallbackObject, restoreActivity.getApplicationContext());
                        tabaccoCommunityOperation.execute();
                        return;
                    }
                    return;
                }
                return;
            default:
                RestoreGroupSelectDialog restoreSelectDialog = (RestoreGroupSelectDialog) this.host;
                // Both selection arrays are cleared in place, then the selected size is reset and
                // the list is redrawn so the dialog shows nothing selected.
                int i = 0;
                while (true) {
                    boolean[] checkedProducts = restoreSelectDialog.productSelected;
                    if (i >= checkedProducts.length) {
                        break;
                    }
                    checkedProducts[i] = false;
                    i++;
                }
                int j = 0;
                while (true) {
                    boolean[] checkedDownloadFiles = restoreSelectDialog.downloadSelected;
                    if (j >= checkedDownloadFiles.length) {
                        // The reset runs in the loop's exit branch, so it happens only after every
                        // entry of the second array is cleared.
                        restoreSelectDialog.selectedSize = 0;
                        restoreSelectDialog.updateSizeText();
                        restoreSelectDialog.adapter.notifyDataSetChanged();
                        return;
                    }
                    checkedDownloadFiles[j] = false;
                    j++;
                }
        }
    }

    public TrackActionsClickListener(Object host, int action) {
        this.action = action;
        this.host = host;
    }
}
