/*
 * Lists the waypoints from the application's recorder store and opens a details fragment for the
 * clicked row. In two-pane layout the details replace the right pane, skipping the swap when the
 * same waypoint is already shown; in single-pane layout they replace the list and go on the back
 * stack. The adapter keeps its own copy that leaves out embedded waypoints and rebuilds it on
 * every notifyDataSetChanged, which runs when the view is created, on each start and after a
 * delete. The last shown row survives recreation through the saved state and is shown again in
 * two-pane mode. deleteSelected deletes whatever waypoint the waypoint field holds, so that field
 * must be set before it is called.
 */
package app.ui;

import reporting.ErrorReporter;
import app.touch.Waypoint;
import app.touch.WaypointIcons;
import app.tracks.TrackDatabase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.evmerex.tabaccomapp.GPXImportActivity;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.TracksListActivity;

import java.util.ArrayList;

public class WaypointListFragment extends ListFragment implements DeletableList {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Also used as the back stack entry name for single-pane details.
     */
    private static final String DEFAULT_TAG = "WayPointListFragment";

    /**
     * Bundle key under which currentPosition is saved and restored.
     */
    private static final String CURRENT_POSITION = "current position";

    public WaypointAdapter adapter = null;

    public Waypoint waypoint;

    /**
     * -1 means no row has been shown yet.
     */
    public int currentPosition = -1;

    /**
     * Set in onViewCreated from the visibility of the activity's double container.
     */
    public boolean twoPane;

    /**
     * The application's recorder store; the adapter reads it when it is built, so it must be
     * assigned first.
     */
    public TrackDatabase waypointStore;

    public WaypointListFragment() {
        super();
    }

    @Override
    public void deleteSelected() {
        // The waypoint field must be non-null here; its id is logged before the store removes it.
        Log.e("WayPointListFragment", "deleteWaypoint->id: " + this.waypoint.id);
        this.waypointStore.deleteWaypoint(this.waypoint, true);
        // Rebuilds the filtered copy from the store, so the deleted row disappears.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        this.showDetails(position);
    }

    public final void showDetails(int index) {
        if (this.twoPane) {
            // Highlights the row; single-choice mode is set in two-pane mode only.
            getListView().setItemChecked(index, true);
            WaypointListDetailsFragment detailsFragment = (WaypointListDetailsFragment) this.getParentFragmentManager().findFragmentById(
                R.id.details_fragment);
            // This is the waypoint id returned by getItemId, not the row index, and it is passed
            // on as the "position" argument.
            long position = getListView().getItemIdAtPosition(index);
            // If waypoint details fragment with new position doesn't
            // currently exist then show a new one
            if (detailsFragment == null || detailsFragment.getArguments().getLong("position", 0) != position) {
                WaypointListDetailsFragment newDetailsFragment = WaypointListDetailsFragment
                    .newInstance(position);
                FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.details_fragment, newDetailsFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } else {
            WaypointListDetailsFragment newDetailsFragment = WaypointListDetailsFragment
                .newInstance(getListView().getItemIdAtPosition(index));
            FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.single_container, newDetailsFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Lets Back return from the details to the list.
            transaction.addToBackStack(DEFAULT_TAG);
            transaction.commit();
        }
        // Recorded in both layouts, so a switch to two-pane after recreation can show the same
        // row.
        this.currentPosition = index;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_waypoint_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read with default 0 here; onViewCreated reads it again with default -1 and wins.
            this.currentPosition = savedInstanceState.getInt(CURRENT_POSITION);
        }
        return inflater.inflate(R.layout.fragment_waypoint_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();

        if (itemId == R.id.itemImportGPX) {
            final TracksListActivity activity = (TracksListActivity) this.requireActivity();
            final Intent importGpxIntent = new Intent(activity, GPXImportActivity.class);
            try {
                activity.startActivity(importGpxIntent);
            } catch (final ActivityNotFoundException e) {
                ErrorReporter.getInstance().report(e);
            }
            return true;

        } else if (itemId == R.id.itemGoToTracks) {
            final TracksListActivity tracksListActivity = (TracksListActivity) this.requireActivity();
            // Switches the host activity to its track fragments, yet returns false so the item is
            // not marked as consumed.
            tracksListActivity.setupFragments(null, true);
            return false;

        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        // The host must be a TracksListActivity or the cast throws.
        final TracksListActivity activity = (TracksListActivity) this.requireActivity();
        activity.setTitle(R.string.waypoints);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after super so it sits in the same bundle that onCreateView and onViewCreated
        // read.
        outState.putInt(CURRENT_POSITION, this.currentPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refilters on every start, picking up waypoints the store gained or lost while stopped.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View detailsFrame = this.requireActivity().findViewById(R.id.double_container);
        // Two-pane only when the double container exists and is visible.
        this.twoPane = (detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE);
        final BaseTrackApplication mapApplication = (BaseTrackApplication) this.requireActivity().getApplication();
        this.waypointStore = mapApplication.recorder;
        // Built after waypointStore is set because the adapter's field initializer reads the
        // store's size.
        this.adapter = new WaypointAdapter(this.requireActivity());
        this.setListAdapter(this.adapter);
        // Filled now, not only in onStart, so the saved row below can be shown again.
        this.adapter.notifyDataSetChanged();
        if (savedInstanceState != null) {
            this.currentPosition = savedInstanceState.getInt(CURRENT_POSITION, -1);
        }
        if (this.twoPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (this.currentPosition != -1) {
                // Re-shows the saved row, e.g. after a rotation into the two-pane layout.
                this.showDetails(this.currentPosition);
            }
        }
        // Long clicks are handed to WaypointLongClickListener with this fragment.
        getListView().setOnItemLongClickListener(new WaypointLongClickListener(this));
        this.setHasOptionsMenu(true);
    }

    public class WaypointAdapter extends BaseAdapter {

        public final static int DEFAULT_FLAG = 0;

        // Outer fragment, for use by the row click listeners
        public final WaypointListFragment fragment = WaypointListFragment.this;

        public final LayoutInflater inflater;

        /**
         * Capacity comes from the store size at construction; contents are filled only by
         * notifyDataSetChanged.
         */
        public final ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>(WaypointListFragment.this.waypointStore.waypoints.size());

        public WaypointAdapter(final Context context) {
            this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return this.waypoints.size();
        }

        public Object getItem(final int position) {
            return this.waypoints.get(position);
        }

        public long getItemId(final int position) {
            // Ids are waypoint ids, which showDetails passes to the details fragment.
            return this.waypoints.get(position).id;
        }

        public View getView(final int position, View view, final ViewGroup parent) {
            ViewHolder holder;
            // A null view means no row to recycle, so one is inflated and its child views cached
            // in a holder.
            if (view == null) {
                view = this.inflater.inflate(R.layout.waypoint_list_row, parent,
                    false);
                holder = new ViewHolder();
                holder.checkBox = view
                    .findViewById(R.id.checkBoxWaypointListRow);
                holder.nameView = view
                    .findViewById(R.id.textViewWaypointListRowName);
                holder.descriptionView = view
                    .findViewById(R.id.textViewWaypointListRowDescription);
                holder.imageView = view.findViewById(R.id.waypointImage);
                view.setTag(holder);
                // One listener per inflated row; it finds its waypoint through the checkbox tag
                // set below.
                holder.checkBox.setOnClickListener(new UnselectCheckboxForgotClickListener(this, 1));
            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) view.getTag();
            }
            final Waypoint waypoint = this.waypoints.get(position);
            // The stored date must be ISO-8601 instant text, otherwise Instant.parse throws.
            holder.descriptionView.setText(TimeFormatUtil.formatter.format(org.threeten.bp.Instant.parse(waypoint.date)));
            holder.nameView.setText(waypoint.name);
            holder.checkBox.setChecked(waypoint.visible);
            // Retagged on every bind so a recycled checkbox always points at the waypoint it now
            // shows.
            holder.checkBox.setTag(waypoint);
            holder.imageView.setImageDrawable(WaypointListFragment.this.getResources().getDrawable(
                WaypointIcons.icons[waypoint.image]));
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // Cleared before the filtered refill, so repeated calls never duplicate rows.
            this.waypoints.clear();
            for (final Waypoint waypoint : WaypointListFragment.this.waypointStore.waypoints) {
                // Hidden waypoints are not listed
                if (!waypoint.embedded) {
                    this.waypoints.add(waypoint);
                }
            }
            super.notifyDataSetChanged();
        }

        public class ViewHolder {

            public CheckBox checkBox;

            public TextView nameView;

            public TextView descriptionView;

            public ImageView imageView;
        }
    }

}
