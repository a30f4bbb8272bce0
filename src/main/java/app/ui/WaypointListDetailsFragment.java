/*
 * Shows one waypoint, found by its database position, for editing its name, description,
 * visibility and icon, and lets the user share it as a GPX file or delete it. The position comes
 * from the arguments or the saved state. onStart fetches the waypoint from the application's track
 * database and binds the activity's views. onPause writes the edited text back unless the waypoint
 * was deleted. Sharing writes the GPX file only when a target app is chosen, and onDestroy removes
 * that file.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.ActionProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.TracksListActivity;

import java.io.File;

import app.touch.Waypoint;
import app.touch.WaypointIcons;
import app.tracks.TrackDatabase;

public class WaypointListDetailsFragment extends Fragment implements ShareActionProvider.OnShareTargetSelectedListener {
    /**
     * Set when the waypoint is deleted, so that onPause skips saving it.
     */
    public boolean deleted = false;
    public EditText descriptionField;
    public TrackDatabase recorder;
    public File shareFile;
    /**
     * Database position of the waypoint; it stays -1 until the arguments or the saved state supply
     * it.
     */
    public long position = -1;
    public Waypoint waypoint;
    public EditText titleField;
    public CompoundButton enabledSwitch;

    /**
     * The position travels in the arguments bundle, so it survives when the fragment is recreated.
     */
    public static WaypointListDetailsFragment newInstance(long position) {
        WaypointListDetailsFragment waypoint = new WaypointListDetailsFragment();
        Bundle args = new Bundle();
        args.putLong("position", position);
        waypoint.setArguments(args);
        return waypoint;
    }

    /**
     * Falls back to the application's track database when no recorder is set yet, then loads the
     * waypoint at the current position. Only onPause checks the result for null.
     */
    public final void loadWaypoint() {
        if (this.recorder == null) {
            this.recorder = ((BaseTrackApplication) requireActivity().getApplication()).recorder;
        }
        this.waypoint = this.recorder.findWaypoint(this.position);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.position = arguments.getLong("position");
        }
        // Needed so that onCreateOptionsMenu is called to add the share and delete items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_waypoint_details, menu);
        MenuItem findItem = menu.findItem(R.id.itemShareWaypoint);
        ActionProvider actionProvider;
        // The share provider can only be reached through the support menu item interface;
        // otherwise sharing is turned off below.
        if (findItem instanceof SupportMenuItem) {
            actionProvider = ((SupportMenuItem) findItem).getSupportActionProvider();
        } else {
            Log.w("MenuItemCompat", "getActionProvider: item does not implement SupportMenuItem; returning null");
            actionProvider = null;
        }
        ShareActionProvider shareActionProvider = (ShareActionProvider) actionProvider;
        if (shareActionProvider != null) {
            shareActionProvider.setOnShareTargetSelectedListener(this);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            Activity activity = requireActivity();

            // The authority is the package name plus ".provider", and it must match the
            // FileProvider declared for the app.
            String uri = activity.getApplicationContext().getPackageName() + ".provider";
            if (this.waypoint == null) {
                loadWaypoint();
            }
            // Runs of non-word characters become underscores, so "My Spot!" gives "My_Spot_.gpx"
            // in the external cache directory. Only the file name is set here;
            // onShareTargetSelected writes the content.
            this.shareFile = new File(requireActivity().getExternalCacheDir(), this.waypoint.name.replaceAll("\\W+", "_") + ".gpx");
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, uri, this.shareFile));
            share.setType("application/gpx+xml");
            shareActionProvider.setShareIntent(share);
            // Full alpha shows the item as active; without a provider the item is disabled and
            // drawn at half alpha.
            findItem.getIcon().setAlpha(255);
            return;
        }
        findItem.setEnabled(false);
        findItem.getIcon().setAlpha(128);
    }

    /**
     * Writes the waypoint as a GPX file into shareFile just before the chosen app reads it.
     * Returns false so the provider still starts the share intent.
     */
    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        // The waypoint is loaded here if it has not been loaded yet.
        if (this.waypoint == null) {
            loadWaypoint();
        }
        Waypoint wp = this.waypoint;
        StringBuilder gpx = new StringBuilder();
        // Name and description are escaped with htmlEncode, so characters such as < and & stay
        // valid XML. Image values above 21 are written as type 0.
        gpx.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"TABACCOmapp - http://www.mapsapp.example\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns=\"http://www.topografix.com/GPX/1/1\"")
                .append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"")
                .append(" xmlns:tm=\"TABACCOmapp\">\n")
                .append("<metadata>\n<time>").append(util.DateUtil.currentTime()).append("</time>\n</metadata>\n")
                .append("<wpt lat=\"").append(wp.latitude).append("\" lon=\"").append(wp.longitude).append("\">\n")
                .append("<ele>").append(wp.altitude).append("</ele>\n")
                .append("<time>").append(wp.date).append("</time>\n")
                .append("<name>").append(android.text.TextUtils.htmlEncode(wp.name)).append("</name>\n")
                .append("<desc>").append(android.text.TextUtils.htmlEncode(wp.descr)).append("</desc>\n")
                .append("<extensions>\n<tm:type>").append(wp.image > 21 ? 0 : wp.image).append("</tm:type>\n</extensions>\n")
                .append("</wpt>\n")
                .append("</gpx>\n");
        // A write failure is reported and the share still goes ahead with whatever the file
        // contains.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(this.shareFile)) {
            out.write(gpx.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            reporting.ErrorReporter.getInstance().report(e);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Button goButton;
        // A saved position overrides the one from the arguments.
        if (bundle != null) {
            this.position = bundle.getLong("position");
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_waypoint_details, viewGroup, false);
        goButton = inflate.findViewById(R.id.goButton);
        // The go button opens the map at this waypoint through the shared click listener with
        // action 0.
        TrackActionsClickListener trackActionsClickListener = new TrackActionsClickListener(this, 0);
        goButton.setOnClickListener(trackActionsClickListener);
        return inflate;
    }

    @Override
    public void onDestroy() {
        // The shared GPX file is kept only as long as the fragment exists.
        File file = this.shareFile;
        if (file != null) {
            file.delete();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.itemDeleteWaypoint) {
            return super.onOptionsItemSelected(menuItem);
        }
        // deleted is set before the database delete, so onPause does not reload and save the
        // removed waypoint. The recorder used here is the one set in onStart.
        long position = this.position;
        this.deleted = true;
        Waypoint findWaypoint = this.recorder.findWaypoint(position);
        this.waypoint = findWaypoint;
        this.recorder.deleteWaypoint(findWaypoint, true);
        TracksListActivity tracksListActivity = (TracksListActivity) requireActivity();
        FragmentManager fragmentManager = tracksListActivity.getSupportFragmentManager();
        // The list fragment is refreshed if it is present. In two-pane layout the details fragment
        // is then removed; in single-pane layout the back stack is popped only when a details
        // fragment is showing.
        WaypointListFragment waypointListFragment = (WaypointListFragment) fragmentManager.findFragmentById(R.id.list_fragment);
        if (waypointListFragment != null) {
            waypointListFragment.adapter.notifyDataSetChanged();
        }
        if (tracksListActivity.isTwoPane) {
            WaypointListDetailsFragment waypointDetailsFragment = (WaypointListDetailsFragment) fragmentManager.findFragmentById(R.id.details_fragment);
            if (waypointDetailsFragment != null) {
                waypointDetailsFragment.deleted = true;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(waypointDetailsFragment);
                transaction.commit();
            }
        } else if (fragmentManager.findFragmentById(R.id.single_container) instanceof WaypointListDetailsFragment) {
            fragmentManager.popBackStack();
        }
        return true;
    }

    @Override
    public void onPause() {
        if (!this.deleted) {
            // The waypoint is reloaded from the database and only its name and description are
            // taken from the fields; a missing waypoint throws NullPointerException naming the
            // position.
            this.waypoint = this.recorder.findWaypoint(this.position);
            if (this.waypoint == null) {
                throw new NullPointerException("Cannot getWayPointWithId " + this.position);
            }
            this.waypoint.name = this.titleField.getText().toString();
            this.waypoint.descr = this.descriptionField.getText().toString();
            this.recorder.updateWaypoint(this.waypoint);
            ((TracksListActivity) requireActivity()).refreshListAdapters();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved so that onCreateView can restore the position after recreation.
        bundle.putLong("position", this.position);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The views are looked up in the activity rather than in this fragment's view, so the
        // activity's layout must contain them.
        this.recorder = ((BaseTrackApplication) requireActivity().getApplication()).recorder;
        if (this.waypoint == null) {
            loadWaypoint();
        }
        this.titleField = requireActivity().findViewById(R.id.textViewTrackTitle);
        this.titleField.setText(this.waypoint.name);
        this.descriptionField = requireActivity().findViewById(R.id.textViewTrackDescription);
        this.descriptionField.setText(this.waypoint.descr);
        this.enabledSwitch = requireActivity().findViewById(R.id.switchCompatWaypointEnabled);
        this.enabledSwitch.setChecked(this.waypoint.visible);
        this.enabledSwitch.setOnCheckedChangeListener(new WaypointEnabledListener(this));
        int[] iconViewIds = WaypointIcons.ICON_VIEW_IDS;
        // Icons start at index 1, so the view at index 0 gets no listener. Only the current
        // image's view switches to its active icon; the others keep their layout image.
        for (int i = 1; i < iconViewIds.length; i++) {
            if (i == this.waypoint.image) {
                ((ImageView) requireActivity().findViewById(iconViewIds[i])).setImageResource(WaypointIcons.ACTIVE_ICONS[i]);
            }
            requireActivity().findViewById(iconViewIds[i]).setOnClickListener(new WaypointIconClickListener(this, iconViewIds, i));
        }
    }
}
