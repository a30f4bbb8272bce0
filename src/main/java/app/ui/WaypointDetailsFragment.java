package app.ui;

import app.touch.Waypoint;
import app.touch.WaypointIcons;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.tracks.TrackDatabase;

import com.evmerex.tabaccomapp.R;

/**
 * Used to view (and update) the details of a saved waypoint.
 *
 */
public class WaypointDetailsFragment extends Fragment implements AddDetailsPane {

    /**
     * Log tag, taken from the class name.
     */
    public final static String TAG = WaypointDetailsFragment.class.getSimpleName();

    public TrackDatabase dataStore;

    /**
     * Stays -1 when no "id" argument was supplied.
     */
    public long wayPointId = -1;
    public Waypoint wayPoint;

    public EditText titleEdit;
    public EditText descriptionEdit;
    public CompoundButton enabledSwitch;

    public WaypointDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Copies the edited fields onto the loaded waypoint object and stores it; the icon index was
     * already set on it by WaypointDetailsIconClickListener.
     */
    @Override // AddDetailsPane
    public void save() {

        Toast.makeText(requireActivity(), R.string.changes_saved, Toast.LENGTH_LONG).show();

        wayPoint.name = titleEdit.getText().toString();
        wayPoint.descr = descriptionEdit.getText().toString();
        wayPoint.visible = enabledSwitch.isChecked();
        dataStore.updateWaypoint(wayPoint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseTrackApplication mapApplication = (BaseTrackApplication) requireActivity().getApplication();
        dataStore = mapApplication.recorder;

        Bundle args = getArguments();
        if (args != null) {
            wayPointId = args.getLong("id");
        }
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_waypoint_details, container, false);
        View goButton = ret.findViewById(R.id.goButton);
        goButton.setVisibility(View.GONE);

        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();

        // When nothing is found an error is logged and the screen closes, as there is nothing to
        // show or save.
        wayPoint = dataStore.findWaypoint(wayPointId);
        if (wayPoint == null) {
            Log.e(TAG, "onStart: wayPoint " + wayPointId + " == null");
            requireActivity().finish();
            return;
        }

        titleEdit = requireActivity().findViewById(R.id.textViewTrackTitle);
        // The fields start from the stored title, description and enabled flag.
        titleEdit.setText(wayPoint.name);
        descriptionEdit = requireActivity().findViewById(R.id.textViewTrackDescription);
        descriptionEdit.setText(wayPoint.descr);
        enabledSwitch = requireActivity().findViewById(R.id.switchCompatWaypointEnabled);
        enabledSwitch.setChecked(wayPoint.visible);

        int[] waypointIconViews = WaypointIcons.ICON_VIEW_IDS;
        // Starts at 1, so icon 0 is never highlighted here and never gets a click listener.
        for (int i = 1; i < waypointIconViews.length; i++) {
            if (i == wayPoint.image) {
                ((ImageView) requireActivity().findViewById(waypointIconViews[i])).setImageResource(WaypointIcons.ACTIVE_ICONS[i]);
            }
            requireActivity().findViewById(waypointIconViews[i]).setOnClickListener(new WaypointDetailsIconClickListener(this, waypointIconViews, i));
        }
    }
}
