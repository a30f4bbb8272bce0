/*
 * Lists tracks from the application's database and opens the details of a tapped track. The
 * details go into the details pane when the activity shows a visible double container; otherwise
 * they replace the single container and go on the back stack. TrackAdapter keeps the full list and
 * rebuilds a filtered visible list whenever notifyDataSetChanged runs, which onStart and
 * deleteSelected call. A long click stores the pressed track and opens a delete confirmation, and
 * deleteSelected then removes that stored track. The selected position and id are kept across
 * recreation through the saved state.
 */
package app.ui;

import app.tracks.TrackDatabase;
import tracking.TrackSession;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.evmerex.tabaccomapp.GPXImportActivity;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.TracksListActivity;

import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Tracks are displayed inside the item list fragment.
 */
public class TrackListFragment extends ListFragment implements DeletableList {

    /**
     * Backs the list: allTracks is the list passed in, and visibleTracks is rebuilt from it on
     * each notifyDataSetChanged, so changes to allTracks show only after that call.
     */
    public class TrackAdapter extends BaseAdapter {
        public static final int NO_POSITION = 0;

        // Outer fragment, for use by the row click listeners
        public final TrackListFragment fragment = TrackListFragment.this;

        public final List<TrackSession> allTracks;
        public final LayoutInflater inflater;
        /**
         * Empty until the first notifyDataSetChanged; getCount, getItem and getItemId read only
         * this list, so list positions refer to visible tracks.
         */
        public final List<TrackSession> visibleTracks;

        /**
         * @param trackList all tracks; only those passing the filter are shown
         */
        public TrackAdapter(final Context context, final List<TrackSession> trackList) {
            super();

            allTracks = trackList;
            // Sized to the full list, since at most all of the tracks can be visible.
            visibleTracks = new ArrayList<TrackSession>(allTracks.size());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return visibleTracks.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(final int index) {
            return visibleTracks.get(index);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(final int index) {
            // The row id is the track's id, which the list view passes on as the id in
            // onListItemClick.
            return visibleTracks.get(index).id;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, final View rowView, final ViewGroup parent) {
            View view = rowView;
            ViewHolder holder;
            // Rows are reused: a new row is inflated and its views cached in a ViewHolder tag only
            // when no recycled row is given.
            if (null == view) {
                view = inflater.inflate(R.layout.track_list_row, parent, false);
                holder = new ViewHolder();
                holder.checkBox = view.findViewById(R.id.checkBoxTrackListRow);
                holder.nameView = view.findViewById(R.id.textViewTrackListRowName);
                holder.descriptionView = view.findViewById(R.id.textViewTrackListRowDescription);
                holder.colorView = view.findViewById(R.id.viewTrackColor);
                view.setTag(holder);
                // The checkbox listener is attached once per new row, while the checkbox tag is
                // reset to the displayed track on every call below.
                holder.checkBox.setOnClickListener(new OptionsCheckboxBuyClickListener(this, 1));
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final TrackSession trackSession = visibleTracks.get(position);
            // trackSession.date must be an ISO-8601 instant string, because Instant.parse throws
            // on anything else; it is shown with the shared short formatter in the default zone.
            holder.descriptionView.setText(
                    TimeFormatUtil.formatter.format(
                            org.threeten.bp.Instant.parse(trackSession.date)
                    )
            );
            holder.nameView.setText(trackSession.name);
            holder.checkBox.setChecked(trackSession.visible);
            holder.checkBox.setTag(trackSession);
            // background color
            holder.colorView.setBackgroundDrawable(null);

            return view;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.BaseAdapter#notifyDataSetChanged()
         */
        @Override
        public void notifyDataSetChanged() {
            // The visible list is rebuilt before notifying, so the list view reads the new count;
            // tracks marked embedded are left out.
            visibleTracks.clear();
            for (final TrackSession trackSession : allTracks) {
                if (!trackSession.embedded) {
                    visibleTracks.add(trackSession);
                }
            }
            super.notifyDataSetChanged();
        }

        public class ViewHolder {
            public CheckBox checkBox;
            public TextView nameView;
            public TextView descriptionView;
            public ImageView colorView;
        }
    }

    /**
     * The back stack entry name used when the details replace the single container.
     */
    public static final String TAG = TrackListFragment.class.getSimpleName();

    /**
     * True only when the activity has a double_container and it is visible; set in onViewCreated.
     */
    public boolean dualPane;
    public TrackAdapter adapter = null;

    public TrackDatabase database;

    /**
     * -1 means no selection; onViewCreated reopens the details only for a position other than -1.
     */
    public int selectedPosition = -1;
    public long selectedId = -1L;

    /**
     * Set by the long click listener before the delete dialog opens; deleteSelected deletes this
     * track.
     */
    public TrackSession selectedTrack;

    /* (non-Javadoc)
     * @see app.ui.DeletableList#deleteSelected()
     */
    @Override
    public void deleteSelected() {
        final long timestamp = selectedTrack.id;
        // Deletes by the track's id, then hides the details fragment and refilters the list.
        database.deleteTrack(timestamp);
        ((TracksListActivity) requireActivity()).hideDetailFragment();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        showTrackDetails(position, id);
    }

    /**
     * @param position
     * @param id
     */
    @SuppressWarnings("deprecation")
    public final void showTrackDetails(final int position, final long id) {
        // In dual pane the row is checked, and the details pane is replaced only when it is empty
        // or shows another id, so tapping the track already shown changes nothing.
        if (dualPane) {
            // deprecated
            getListView().setItemChecked(position, true);
            final FragmentManager fragmentManager = getParentFragmentManager();
            TrackListDetailsFragment details = (TrackListDetailsFragment) fragmentManager.findFragmentById(R.id.details_fragment);

            // The stored "position" argument holds the track id and is compared with the tapped
            // row id; a missing argument reads as 0.
            if (details == null || details.getArguments().getLong("position", 0) != id) {
                final TracksListActivity activity = (TracksListActivity) requireActivity();
                // Make new fragment to show this selection.
                details = activity.createDetailFragment(id);

                // Execute FragmentTransaction to replace fragment
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(
                        R.id.details_fragment,
                        details
                );
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commit is skipped while the activity is finishing.
                if (!requireActivity().isFinishing()) {
                    transaction.commit();
                }
            }
        } else {

            final TracksListActivity activity = (TracksListActivity) requireActivity();
            // Make new fragment to show this selection.
            final TrackListDetailsFragment details = activity.createDetailFragment(id);

            final FragmentManager manager = getParentFragmentManager();
            final FragmentTransaction transaction = manager.beginTransaction();

            // Execute FragmentTransaction to replace fragment
            transaction.replace(
                    R.id.single_container,
                    details
            );
            // With this call, you're telling the system to keep track of
            // modifications to the set of fragments over a span of time
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Put on the back stack so that Back returns to the list in single pane; the dual-pane
            // branch does not do this.
            transaction.addToBackStack(TAG);
            if (!requireActivity().isFinishing()) {
                transaction.commit();
            }
        }

        // Remembered in both modes so that onSaveInstanceState can keep the selection.
        selectedPosition = position;
        selectedId = id;

    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_track_list, menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        if (null != savedInstanceState) {
            // onViewCreated reads this key again with -1 as its default.
            selectedPosition = savedInstanceState.getInt("current position");
        }

        return inflater.inflate(R.layout.fragment_tracks_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        TracksListActivity activity;
        switch (item.getItemId()) {
            case R.id.itemGoToWayPoints: {
                activity = (TracksListActivity) requireActivity();
                // Two-pane here means that single_container is absent, while dualPane uses the
                // visibility of double_container.
                activity.isTwoPane = activity.findViewById(R.id.single_container) == null;
                final Fragment fragment = new WaypointListFragment();
                // The waypoint list gets the activity's intent extras as its arguments.
                fragment.setArguments(activity.getIntent().getExtras());
                final FragmentManager manager = activity.getSupportFragmentManager();
                if (activity.isTwoPane) {
                    final Fragment detailsFragment = manager.findFragmentById(R.id.details_fragment);
                    // The details fragment is removed first, so no track details stay beside the
                    // waypoint list.
                    if (detailsFragment != null) {
                        final FragmentTransaction removal = manager.beginTransaction();
                        removal.remove(detailsFragment);
                        removal.commit();
                    }
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.list_fragment, fragment);
                    transaction.commit();
                } else {
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.single_container, fragment);
                    transaction.commit();
                }
                return true;
            }
            case R.id.itemImportGPX: {
                activity = (TracksListActivity) requireActivity();
                final Intent intent = new Intent(activity, GPXImportActivity.class);
                try {
                    // If no activity can be started, this is reported and the item still counts as
                    // handled.
                    activity.startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    ErrorReporter.getInstance().report(e);
                }
                return true;
            }
            default:
        }
        // Returns false for any other item, so other handlers can process it.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.ListFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // update the activity title
        ((TracksListActivity) requireActivity())
                .setTitle(
                        (requireActivity())
                                .getString(R.string.tracks)
                );

        // refresh the list of tracks
        ((TracksListActivity) requireActivity())
                .refreshListAdapters();
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.ListFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read back in onCreateView and onViewCreated.
        outState.putInt("current position", selectedPosition);
        outState.putLong("current id", selectedId);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // adapter is created in onViewCreated, which runs before onStart, so it is already set
        // here.
        adapter.notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View detailsFrame = requireActivity().findViewById(R.id.double_container);
        dualPane = null != detailsFrame && View.VISIBLE == detailsFrame.getVisibility();

        // The database is the application's recorder, the same one the details fragment falls back
        // to.
        database = ((BaseTrackApplication) requireActivity().getApplication()).recorder;

        // The adapter starts with an empty visible list, which onStart's notifyDataSetChanged
        // fills.
        adapter = new TrackAdapter(requireActivity(), database.getTracks());
        setListAdapter(adapter);

        if (null != savedInstanceState) {
            // The -1 defaults keep the no-selection state when the keys are missing.
            selectedPosition = savedInstanceState.getInt("current position", -1);
            selectedId = savedInstanceState.getLong("current id", -1L);
        }

        if (dualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Reopens the saved selection in the details pane after recreation.
            if (-1 != selectedPosition) {
                showTrackDetails(selectedPosition, selectedId);
            }
        }

        // A long press opens the delete confirmation for the pressed track.
        getListView().setOnItemLongClickListener(new TrackLongClickListener(this));

        setHasOptionsMenu(true);
    }
}
