package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.tracks.TrackDatabase;
import tracking.TrackSession;

import com.evmerex.tabaccomapp.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Used to view (and update) the details of a saved track.
 *
 */
public class TrackDetailsFragment extends Fragment implements AddDetailsPane {

    /**
     * Shared application-wide track store, taken from BaseTrackApplication in onCreate; every read
     * and write in this fragment goes through it.
     */
    public TrackDatabase dataStore;

    /**
     * Stays -1 when no "id" argument was supplied, and that value is then passed to findTrack
     * unchanged.
     */
    public long trackId = -1;
    public TrackSession track;

    public EditText titleEdit;
    public EditText descriptionEdit;
    public CompoundButton enabledSwitch;

    /**
     * One image view per track colour, so the index into this array is the colour number stored in
     * track.status; it has to stay the same length and order as trackColorIconsUnselected and
     * trackColorIconsSelected.
     */
    public static final int[] trackColorViewIds = {
            R.id.imageViewTrackColor0,
            R.id.imageViewTrackColor1,
            R.id.imageViewTrackColor2,
            R.id.imageViewTrackColor3,
            R.id.imageViewTrackColor4,
            R.id.imageViewTrackColor5,
            R.id.imageViewTrackColor6,
            R.id.imageViewTrackColor7,
            R.id.imageViewTrackColor8,
            R.id.imageViewTrackColor9,
            R.id.imageViewTrackColor10,
            R.id.imageViewTrackColor11,
            R.id.imageViewTrackColor12,
            R.id.imageViewTrackColor13,
            R.id.imageViewTrackColor14,
            R.id.imageViewTrackColor15,
    };


    public TrackDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Shows the confirmation toast first, then writes the edited fields and reloads the track
     * list. The track is keyed by its timestamp, not by trackId, and the colour is saved back as
     * whatever track.status already holds.
     */
    @Override // AddDetailsPane
    public void save() {

        Context context = requireActivity().getApplicationContext();
        CharSequence text = getResources().getString(R.string.changes_saved);
        int duration = Toast.LENGTH_SHORT;
        Toast.makeText(context, text, duration).show();

        // The switch state is stored as an int: checked becomes 1, unchecked becomes 0.
        dataStore.updateTrack(track.id, titleEdit.getText().toString(), descriptionEdit.getText().toString(), enabledSwitch.isChecked() ? 1 : 0, track.color);

        // Reloads the track list so other screens reading the store see the new title, description
        // and enabled state.
        dataStore.loadTracks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The store is read before super.onCreate, which works because the activity is already
        // attached at this point.
        BaseTrackApplication mapApplication = (BaseTrackApplication) requireActivity().getApplication();
        dataStore = mapApplication.recorder;

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            trackId = args.getLong("id");
        }
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.fragment_track_details, container, false);
        View goButton = ret.findViewById(R.id.goButton);
        goButton.setVisibility(View.GONE);

        // Each colour view gets a listener that carries its own index, so view i reports colour i.
        for (int i = 0; i < trackColorViewIds.length; i++) {
            ret.findViewById(trackColorViewIds[i]).setOnClickListener(new ImageSelectClickListener(this, i));
        }
        ((Button) ret.findViewById(R.id.goToProfileButton)).setOnClickListener(new MultiPurposeClickListener(this, 0));

        return ret;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Looked up here, not in onCreate, so every time the fragment starts again it shows the
        // current stored version of the track.
        track = dataStore.findTrack(trackId);
        // A track that is no longer stored has nothing to show or save, so the screen closes.
        if (track == null) {
            requireActivity().finish();
            return;
        }

        titleEdit = requireActivity().findViewById(R.id.textViewTrackTitle);
        // The title field shows the saved title; a track not yet named (as after recording) gets
        // the current date and time, which saving without editing keeps as its title.
        titleEdit.setText(track.name.isEmpty() ? DateFormat.getInstance().format(new Date()) : track.name);
        descriptionEdit = requireActivity().findViewById(R.id.textViewTrackDescription);
        descriptionEdit.setText(track.notes);
        enabledSwitch = requireActivity().findViewById(R.id.switchCompatTrackEnabled);
        enabledSwitch.setChecked(track.visible);

        // track.status is used straight as an array index, so it must be between 0 and 15 or this
        // throws.
        ImageView currentColorImageView = requireActivity().findViewById(trackColorViewIds[track.color]);
        currentColorImageView.setImageResource(trackColorIconsSelected[track.color]);
    }

    /**
     * The "_a" drawables, indexed by colour number like trackColorViewIds.
     */
    public static final int[] trackColorIconsUnselected = {
            R.drawable.track_color_0_a,
            R.drawable.track_color_1_a,
            R.drawable.track_color_2_a,
            R.drawable.track_color_3_a,
            R.drawable.track_color_4_a,
            R.drawable.track_color_5_a,
            R.drawable.track_color_6_a,
            R.drawable.track_color_7_a,
            R.drawable.track_color_8_a,
            R.drawable.track_color_9_a,
            R.drawable.track_color_10_a,
            R.drawable.track_color_11_a,
            R.drawable.track_color_12_a,
            R.drawable.track_color_13_a,
            R.drawable.track_color_14_a,
            R.drawable.track_color_15_a,
    };

    /**
     * The "_b" drawables, indexed the same way; onStart draws the current colour with one of
     * these.
     */
    public static final int[] trackColorIconsSelected = {
            R.drawable.track_color_0_b,
            R.drawable.track_color_1_b,
            R.drawable.track_color_2_b,
            R.drawable.track_color_3_b,
            R.drawable.track_color_4_b,
            R.drawable.track_color_5_b,
            R.drawable.track_color_6_b,
            R.drawable.track_color_7_b,
            R.drawable.track_color_8_b,
            R.drawable.track_color_9_b,
            R.drawable.track_color_10_b,
            R.drawable.track_color_11_b,
            R.drawable.track_color_12_b,
            R.drawable.track_color_13_b,
            R.drawable.track_color_14_b,
            R.drawable.track_color_15_b,
    };
}
