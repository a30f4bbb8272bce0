/*
 * Extends the track details screen with a share chooser. The first choice uploads the selected
 * tracks and their photos to an online service, and the second falls back to the inherited
 * sharing. For the upload, each checked track with at least one stored point becomes a hand-built
 * GPX 1.1 document string, and each of its images is read fully into memory and Base64-encoded.
 * The GPX strings and the image objects are collected into one JSON object and passed to a
 * community operation, together with an UploadCallback that holds the progress dialog.
 * selectedTracks and selectableTracks must be set before shareTrack runs, which the selection
 * dialog's positive-button listener does.
 */
package app.ui;

import common.ConnectivityChecker;
import app.touch.Waypoint;
import app.tracks.TrackDatabase;
import util.DateUtil;
import tracking.TrackPoint;
import tracking.TrackSession;
import reporting.ErrorReporter;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackShareFragment extends TrackListDetailsFragment {

    @Override
    public void shareTrack() {
        // The lambda only forwards the dialog and the tapped position, and handleShareChoice picks
        // the action by that position in the share_providers array.
        DialogInterface.OnClickListener itemListener = (dialog, item) -> handleShareChoice(dialog, item);
        AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
        b.setItems(R.array.share_providers, itemListener);
        b.setTitle(R.string.share_with);
        b.show();
    }

    // Escapes text for use as XML element content
    private static String escapeXml(String text) {
        // Null becomes an empty element, not the text "null".
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * item is the position tapped in the share_providers list; any position other than 0 or 1 does
     * nothing.
     */
    private void handleShareChoice(DialogInterface dialog, int item) {
        switch (item) {
            case 0:
                // The share event is logged before the connectivity check, so it is recorded even
                // when the device is offline and nothing is uploaded.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
                Bundle bundle = new Bundle();
                String method = "HikerHub";
                bundle.putString("method", method);
                bundle.putString("content_type", "track");
                mFirebaseAnalytics.logEvent("share", bundle);
                Context context = requireContext();
                // When the device is offline, the choice ends here with no dialog and no message.
                if (ConnectivityChecker.isOnline(context)) {
                    // The indeterminate progress dialog has no title or message; it is handed to
                    // UploadCallback below rather than dismissed in this method.
                    ProgressDialog progressDialog = ProgressDialog.show(context, null, null, true);
                    JSONObject json = new JSONObject();
                    JSONArray gpsTrack = new JSONArray();
                    JSONArray images = new JSONArray();
                    // One 8 KB buffer is reused to read every image of every selected track.
                    byte[] buffer = new byte[8192];
                    // Index t into selectedTracks matches the position in selectableTracks, the
                    // list the selection dialog showed.
                    for (int t = 0; t < selectedTracks.length; t++) {
                        if (selectedTracks[t]) {
                            TrackSession track = selectableTracks.get(t);
                            // The cast assumes loadTrackPoints returns an ArrayList.
                            ArrayList<TrackPoint> points = (ArrayList<TrackPoint>) database.loadTrackPoints(track.id);
                            // A track with no points is left out entirely, including its waypoints
                            // and images.
                            if (!points.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
                                sb.append("<gpx");
                                sb.append(" version=\"1.1\"");
                                sb.append(" creator=\"TrailApp - " + "http://www.trailapp.example\"");
                                sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
                                sb.append(" xmlns=\"http://www.topografix.com/GPX/1/1\"");
                                sb.append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");
                                // The tm prefix declared here qualifies the tm:type element
                                // written in each waypoint's extensions.
                                sb.append(" xmlns:tm=\"TABACCOmapp\">\n");
                                // metadata
                                String timeNow = DateUtil.currentTime();
                                // The metadata time is when this document is built, not when the
                                // track was recorded.
                                sb.append("<metadata>\n");
                                sb.append("<time>");
                                sb.append(timeNow);
                                sb.append("</time>\n");
                                sb.append("</metadata>\n");
                                // Waypoints come before <trk>, as the GPX 1.1 schema requires.
                                for (Waypoint m : track.waypoints) {
                                    sb.append("<wpt lat=\"");
                                    // Coordinates, elevation and time are appended in their
                                    // default string form without escaping; only the name and desc
                                    // text go through escapeXml.
                                    sb.append(m.latitude);
                                    sb.append("\" lon=\"");
                                    sb.append(m.longitude);
                                    sb.append("\">\n");
                                    sb.append("<ele>");
                                    sb.append(m.altitude);
                                    sb.append("</ele>\n");
                                    sb.append("<time>");
                                    sb.append(m.date);
                                    sb.append("</time>\n");
                                    sb.append("<name>");
                                    sb.append(escapeXml(m.name));
                                    sb.append("</name>\n");
                                    sb.append("<desc>");
                                    sb.append(escapeXml(m.descr));
                                    sb.append("</desc>\n");
                                    sb.append("<extensions>\n");
                                    // Icon numbers above 21 are written as type 0, so a
                                    // non-negative value ends up in 0..21; for example, 25 becomes
                                    // 0 while 7 stays 7.
                                    int type = m.image > 21 ? 0 : m.image;
                                    sb.append("<tm:type>");
                                    sb.append(type);
                                    sb.append("</tm:type>\n");
                                    sb.append("</extensions>\n");
                                    sb.append("</wpt>\n");
                                }
                                // A single trk with one trkseg holds all of the track's points, in
                                // the order loadTrackPoints returned them.
                                sb.append("<trk>\n");
                                sb.append("<name>");
                                sb.append(escapeXml(track.name));
                                sb.append("</name>\n");
                                sb.append("<desc>");
                                sb.append(escapeXml(track.notes));
                                sb.append("</desc>\n");
                                sb.append("<trkseg>\n");
                                String lat, lon, alt, time;
                                for (TrackPoint tp : points) {
                                    lat = String.valueOf(tp.latitude);
                                    lon = String.valueOf(tp.longitude);
                                    alt = String.valueOf(tp.altitude);
                                    time = tp.date;
                                    sb.append("<trkpt lat=\"");
                                    sb.append(lat);
                                    sb.append("\" lon=\"");
                                    sb.append(lon);
                                    sb.append("\">\n");
                                    sb.append("<ele>");
                                    sb.append(alt);
                                    sb.append("</ele>\n");
                                    sb.append("<time>");
                                    sb.append(time);
                                    sb.append("</time>\n");
                                    sb.append("</trkpt>\n");
                                }
                                sb.append("</trkseg>\n");
                                sb.append("</trk>\n");
                                sb.append("</gpx>\n");
                                // Each exported track adds its own complete GPX document, so
                                // gpx_track holds one string per track that has points.
                                gpsTrack.put(sb.toString());
                                Cursor imagesCursor = database.queryImages(track.id);
                                // The row count sizes labels so that the loop below fills exactly
                                // one slot per image row.
                                int numImages = imagesCursor.getCount();
                                TrackDatabase.Label[] labels = new TrackDatabase.Label[numImages];
                                int pathColumn = imagesCursor.getColumnIndex("path");
                                int latitudeColumn = imagesCursor.getColumnIndex("latitude");
                                int longitudeColumn = imagesCursor.getColumnIndex("longitude");
                                TrackDatabase.Label label;
                                // i advances with the cursor, so labels[i] follows the row order
                                // of queryImages.
                                for (int i = 0; imagesCursor.moveToNext(); ++i) {
                                    String path = imagesCursor.getString(pathColumn);
                                    double latitude = imagesCursor.getDouble(latitudeColumn);
                                    double longitude = imagesCursor.getDouble(longitudeColumn);
                                    label = new TrackDatabase.Label(path, latitude, longitude);
                                    labels[i] = label;
                                }
                                imagesCursor.close();
                                String name;
                                for (int i = 0; i < labels.length; i++) {
                                    InputStream in = null;
                                    label = labels[i];
                                    ContentResolver resolver;
                                    Uri uri;
                                    try {
                                        if (label.text.startsWith("/")) {
                                            // Absolute file path; otherwise a content URI
                                            File file = new File(label.text);
                                            // A file that no longer exists is skipped silently,
                                            // with no report.
                                            if (!file.exists()) {
                                                continue;
                                            }
                                            in = new FileInputStream(file);
                                            name = file.getName();
                                        } else {
                                            Context context2 = requireContext();
                                            resolver = context2.getContentResolver();
                                            uri = Uri.parse(label.text);
                                            in = resolver.openInputStream(uri);
                                            // The query only supplies the display name, and
                                            // try-with-resources closes that cursor. The stream
                                            // opened just above is still closed in finally when
                                            // continue skips the image.
                                            try (Cursor cursor2 = resolver.query(uri, null, null, null, null)) {
                                                // Like a missing file, an image the provider no
                                                // longer describes is skipped.
                                                if (cursor2 == null || !cursor2.moveToFirst()) {
                                                    continue;
                                                }
                                                int nameIndex = cursor2.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                                name = cursor2.getString(nameIndex);
                                            }
                                        }
                                        // The whole image is copied into memory before encoding,
                                        // and Base64 output is about four thirds of the input
                                        // size; Base64.DEFAULT also inserts line breaks.
                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                        int numBytes;
                                        while ((numBytes = in.read(buffer)) != -1) {
                                            out.write(buffer, 0, numBytes);
                                        }
                                        in.close();
                                        byte[] bytes = out.toByteArray();
                                        String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
                                        JSONObject jsonImage = new JSONObject();
                                        // Each image object pairs the file name or display name
                                        // with the encoded bytes.
                                        jsonImage.put("name", name);
                                        jsonImage.put("value", encoded);
                                        images.put(jsonImage);
                                    } catch (JSONException | IOException | SecurityException e) {
                                        ErrorReporter.getInstance().report(e);
                                    } finally {
                                        if (in != null) {
                                            try {
                                                in.close();
                                            } catch (IOException e) {
                                                ErrorReporter.getInstance().report(e);
                                            }
                                        }
                                    }
                                } // end images
                            } // end if points
                        } // end if selectedTracks
                    } // end tracks
                    try {
                        // putOpt skips only null values, so both keys are written even when the
                        // arrays are empty, for example when every selected track had no points.
                        json.putOpt("gpx_track", gpsTrack);
                        json.putOpt("photos", images);
                    } catch (JSONException e) {
                        ErrorReporter.getInstance().report(e);
                    }
                    // The callback receives this fragment, the progress dialog shown above and the
                    // context, so it can act on them once the operation reports back.
                    UploadCallback callback = new UploadCallback(this, progressDialog, context);
                    Context context2 = requireContext();
                    TabaccoCommunityOperation op =
                            new TabaccoCommunityOperation(2, json, callback, context2);
                    op.execute();
                }
                break;
            case 1:
                // The second choice uses the sharing inherited from TrackListDetailsFragment,
                // which reads the same selection fields.
                super.shareTrack();
                break;
        }
    }
}
