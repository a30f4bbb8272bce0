/*
 * Shows and edits one track in the tracks list screen. It reads the track id from its arguments or
 * saved state, loads the track from the application's track database, fills the title, notes and
 * visible switch on start, and writes them back on each pause. The options menu opens a track
 * selection dialog, wired back to this fragment through a kind 0 click listener, or deletes the
 * track and hides the details. shareTrack reads selectedTracks and selectableTracks, which it
 * never sets itself, so both must be filled before it is called.
 */
package app.ui;

import app.touch.TrackUtils;
import app.touch.Waypoint;
import app.tracks.TrackDatabase;
import tracking.TrackPoint;
import tracking.TrackSession;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.TracksListActivity;

import util.DateUtil;
import reporting.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * This fragment shows the details of a single track from {@link TracksListActivity}.
 */
public class TrackListDetailsFragment extends Fragment {

    /**
     * Taken from the application on the first loadTrack call; onOptionsItemSelected and onPause
     * use it directly, so onStart (which calls loadTrack) must have run before them.
     */
    public TrackDatabase database;
    /**
     * Stays -1 until onCreate or onCreateView reads it; the bundle key is "position", but it holds
     * the track id.
     */
    public long trackId = -1L;
    /**
     * Null until loadTrack runs; onStart and shareTrack load it on demand.
     */
    public TrackSession track;

    /**
     * Indexed in step with selectableTracks (the tracks the selection dialog listed): entry i
     * chooses the i-th of them for the GPX export.
     */
    public boolean[] selectedTracks;
    /**
     * shareTrack reads this list at the index of each true entry in selectedTracks, so it needs at
     * least as many entries as that array.
     */
    public List<TrackSession> selectableTracks;
    /**
     * Set by the delete menu item so that onPause does not write back to a row that has been
     * removed.
     */
    public boolean deleted = false;
    /**
     * The three edit views are bound in onStart; onPause reads them, so they are null before the
     * first start.
     */
    public EditText titleEdit;
    public EditText descriptionEdit;
    public CompoundButton enabledSwitch;
    /**
     * Holds the file written by the most recent shareTrack call.
     */
    public File gpxFile;

    /**
     * Sixteen colour swatch views; position i is colour index i, and it matches position i in both
     * drawable arrays.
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
            R.id.imageViewTrackColor15
    };

    /**
     * The A and B drawables follow the same colour index order as trackColorViewIds.
     */
    public static final int[] trackColorDrawablesA = {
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
            R.drawable.track_color_15_a
    };

    /**
     * onStart puts the B drawable of the track's colour on that colour's swatch.
     */
    public static final int[] trackColorDrawablesB = {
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
            R.drawable.track_color_15_b
    };

    /**
     * Loads the track with the current id from the database.
     */
    public final void loadTrack() {
        // The database is looked up only when none is held yet, so loadTrack works even when
        // nothing has assigned it beforehand.
        if (null == database) {
            BaseTrackApplication application = (BaseTrackApplication) requireActivity()
                    .getApplication();
            database = application.recorder;
        }
        // Whatever findTrack returns for trackId replaces the track held before.
        track = database.findTrack(trackId);
    }

    /**
     * Escapes text for use inside XML elements and attributes.
     */
    private static String escapeXml(final String text) {
        // Null becomes an empty element, not the text "null".
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first; otherwise the ampersands of the later entities would be
        // escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Writes the selected tracks to a GPX file and shares it.
     */
    public void shareTrack() {
        // The activity is taken once and reused for the content URI and for the chooser title.
        final Activity context = requireActivity();
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // This FileProvider authority is the package name plus ".provider", and it must match the
        // authority the app's provider is declared with.
        final String authority = context.getApplicationContext().getPackageName() + ".provider";

        // The current track's name is needed both for the analytics event and for the file name,
        // so it is loaded here if onStart has not done so yet.
        if (null == track) {
            loadTrack();
        }

        // log the share event
        {
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            final Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "GPX");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "track");
            // The event carries the current track's name, even when other tracks are the ones
            // selected for export.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, track.name);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
        }
        // Each run of non-word characters becomes one underscore; for example, "Hike #2 (day)"
        // becomes "Hike_2_day_.gpx" in the external cache directory.
        gpxFile = new File(requireActivity().getExternalCacheDir(),
                track.name.replaceAll("\\W+", "_") + ".gpx");
        // The URI is built before the file exists; the file is written below, before the chooser
        // is started.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, gpxFile));

        shareIntent.setType("application/gpx+xml");
        // Lets the receiving app read the content URI without needing its own storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final StringBuilder output = new StringBuilder();
        output.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<gpx")
                .append(" version=\"1.1\"")
                .append(" creator=\"HikeAtlas - http://www.hikeatlas.example\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns=\"http://www.topografix.com/GPX/1/1\"")
                .append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"")
                .append(" xmlns:tm=\"HikeAtlas\">\n")
                .append("<metadata>\n")
                .append("<time>").append(DateUtil.currentTime()).append("</time>\n")
                .append("</metadata>\n");
        TrackDatabase db = database;
        // GPX 1.1 wants every wpt before the first trk, so the trk elements are collected apart
        // and appended after all waypoints.
        final StringBuilder trkOutput = new StringBuilder();
        // Tracks are written in the order of selectableTracks, not in the order the user picked
        // them.
        for (int i = 0; i < selectedTracks.length; i++) {
            if (selectedTracks[i]) {
                final TrackSession trackSession = selectableTracks.get(i);
                final List<TrackPoint> points = db.loadTrackPoints(trackSession.id);
                // A selected track with no points is dropped as a whole, waypoints included,
                // because continue also skips the waypoint loop below.
                if (points.isEmpty()) {
                    continue;
                }
                trkOutput
                        .append("<trk>\n")
                        .append("<name>")
                        .append(escapeXml(trackSession.name))
                        .append("</name>\n")
                        .append("<desc>")
                        .append(escapeXml(trackSession.notes))
                        .append("</desc>\n")
                        .append("<trkseg>\n");
                // Latitude, longitude, altitude and date are appended in their default string
                // form, with one trkpt per stored point, all in a single trkseg.
                for (final TrackPoint trackPoint : points) {
                    trkOutput
                            .append("<trkpt lat=\"")
                            .append(trackPoint.latitude)
                            .append("\" lon=\"")
                            .append(trackPoint.longitude)
                            .append("\">\n")
                            .append("<ele>")
                            .append(trackPoint.altitude)
                            .append("</ele>\n")
                            .append("<time>")
                            .append(trackPoint.date)
                            .append("</time>\n")
                            .append("</trkpt>\n");
                }
                trkOutput
                        .append("</trkseg>\n")
                        .append("</trk>\n");
                // The waypoints go straight into the document, ahead of all trk elements.
                for (final Waypoint waypoint : trackSession.waypoints) {
                    // Each waypoint writes its image value as tm:type, in the tm namespace
                    // declared on the gpx element; values from 0 to 21 and any negative values are
                    // written unchanged.
                    output
                            .append("<wpt lat=\"")
                            .append(waypoint.latitude)
                            .append("\" lon=\"")
                            .append(waypoint.longitude)
                            .append("\">\n")
                            .append("<ele>")
                            .append(waypoint.altitude)
                            .append("</ele>\n")
                            .append("<time>")
                            .append(waypoint.date)
                            .append("</time>\n")
                            .append("<name>")
                            .append(escapeXml(waypoint.name))
                            .append("</name>\n")
                            .append("<desc>")
                            .append(escapeXml(waypoint.descr))
                            .append("</desc>\n")
                            .append("<extensions>\n")
                            .append("<tm:type>")
                            .append(
                                    // types above 21 are exported as 0
                                    waypoint.image > 21
                                            ? 0
                                            : waypoint.image
                            )
                            .append("</tm:type>\n")
                            .append("</extensions>\n")
                            .append("</wpt>\n");
                }
            }
        }
        // The collected trk elements follow all waypoints; with nothing selected, or only empty
        // tracks, the document holds just the metadata.
        output.append(trkOutput).append("</gpx>\n");

        // the file - textual data
        FileOutputStream out = null;
        // A failed write is reported and nothing is shared, so no missing or partial file is sent.
        try {
            // Any existing file of the same name is overwritten; the UTF-8 bytes match the
            // encoding named in the XML header.
            out = new FileOutputStream(gpxFile);
            out.write(output.toString().getBytes(Charset.forName("UTF-8")));
        } catch (final Exception e) {
            ErrorReporter.getInstance().report(e);
            return;
        } finally {
            // close runs whether or not the write succeeded; a close error is only reported, and
            // after a full write the share still goes ahead.
            if (null != out) {
                try {
                    out.close();
                } catch (final IOException e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        }

        // The chooser title comes from the share_with string, and the chooser is reached only
        // after the write has not thrown.
        startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        TrackUtils.describeObject(arguments);

        if (null != arguments) {
            // getLong returns 0 when the key is missing, so arguments without "position" give id 0
            // rather than -1.
            trackId = arguments.getLong("position");
        }

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     * android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_track_details, menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        if (null != savedInstanceState) {
            // onCreateView runs after onCreate, so a saved id takes precedence over the one from
            // the arguments.
            trackId = savedInstanceState.getLong("position");
        }

        final View view = inflater.inflate(R.layout.fragment_track_details, container, false);
        for (int i = 0; i < trackColorViewIds.length; i++) {
            // Each swatch gets its own listener carrying its index i (0 to 15) and kind 0.
            view.findViewById(trackColorViewIds[i]).setOnClickListener(new TrackTypeClickListener(this, i, 0));
        }

        // go
        ((Button) view.findViewById(R.id.goButton)).setOnClickListener(new MapOrFreeProductClickListener(this, 0));
        // profile
        ((Button) view.findViewById(R.id.goToProfileButton)).setOnClickListener(new MultiPurposeClickListener(this, 1));

        return view;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.itemNewShareTrack:
                // The dialog gets the current track's id and this fragment through a kind 0 click
                // listener; track must already be loaded, which onStart ensures.
                final TrackSelectDialog dialog = new TrackSelectDialog(
                        requireActivity(),
                        database,
                        track.id,
                        new DialogClickListener(this, 0)
                );
                dialog.show();
                return true;

            case R.id.itemDeleteTrack:
                // deleted is set right after the row is removed, so a later onPause does not
                // update the removed track.
                database.deleteTrack(track.id);
                deleted = true;
                ((TracksListActivity) requireActivity()).hideDetailFragment();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        // Writes title, notes and the visible switch back on each pause; the colour is kept as
        // track.color.
        if (!deleted) {
            // The list adapters are refreshed only after the row is written.
            database.updateTrack(
                    track.id,
                    titleEdit.getText().toString(),
                    descriptionEdit.getText().toString(),
                    enabledSwitch.isChecked() ? 1 : 0,
                    track.color
            );

            ((TracksListActivity) requireActivity()).refreshListAdapters();
        }

        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saved under the same "position" key that onCreateView reads back.
        outState.putLong("position", trackId);
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // The track is loaded only when none is held yet; a later start keeps the object loaded
        // earlier.
        if (null == track) {
            loadTrack();
        }

        final TracksListActivity finalContext = (TracksListActivity) requireActivity();
        // The views are found through the activity, where this fragment's attached view can be
        // reached by onStart.
        titleEdit = finalContext.findViewById(R.id.textViewTrackTitle);
        titleEdit.setText(track.name);
        descriptionEdit = finalContext.findViewById(R.id.textViewTrackDescription);
        descriptionEdit.setText(track.notes);
        enabledSwitch = finalContext.findViewById(R.id.switchCompatTrackEnabled);
        enabledSwitch.setChecked(track.visible);
        // The listener is attached after setChecked, so filling the switch from the track does not
        // trigger it.
        enabledSwitch.setOnCheckedChangeListener(new TrackCheckedListener(this));

        // track.color indexes the 16-entry arrays, so it must be from 0 to 15; for example, 3
        // selects imageViewTrackColor3 and track_color_3_b.
        final int drawableIndex = track.color;
        final ImageView colorView = finalContext.findViewById(trackColorViewIds[drawableIndex]);
        // set the color icon
        colorView.setImageResource(trackColorDrawablesB[drawableIndex]);
    }
}
