package com.evmerex.tabaccomapp.augmentedreality;

import android.location.Location;
import android.os.SystemClock;
import android.view.View;

import com.evmerex.tabaccomapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.arview.ArContextWrapper;
import app.arview.Tally;
import app.datasource.DataSourceManager;
import app.location.LocationFinder;
import ar.brasalor.QueryManager;
import ar.brasalor.QueryRequest;
import ar.brasalor.QueryResult;
import geometry.camera.VirtualCamera;
import placemark.ArConfig;
import poi.PointOfInterest;
import sources.DataSourceEntry;

/**
 * The AR view's model for one session (one resume of the activity): asks the query worker for the
 * places of every enabled data source around the device, keeps them, and on each frame draws those
 * whose category filter is on and whose distance lies in the chosen range, placed by the device
 * orientation.
 */
public class ARState {

    /**
     * Distance bands of the range buttons (0-5, 5-10, 10-20, over 20 km), in metres.
     */
    public enum Range {
        NEAR(0, 5000),
        MEDIUM(5000, 10000),
        FAR(10000, 20000),
        INFINITE(20000, Double.POSITIVE_INFINITY);

        public final double minDistance;
        public final double maxDistance;

        Range(double minDistance, double maxDistance) {
            this.minDistance = minDistance;
            this.maxDistance = maxDistance;
        }

        /**
         * The lower bound is included and the upper excluded, so 5000 m is MEDIUM and 4999 m is
         * NEAR. INFINITE has no upper end.
         */
        public boolean contains(double distance) {
            return distance >= minDistance && distance < maxDistance;
        }
    }

    /**
     * Told of changes to the session; nothing listens yet.
     */
    public interface Listener {
    }

    /**
     * Load status of the places: NOT_STARTED, LOADING or READY.
     */
    public static class Progress {
        /**
         * Starting at NOT_STARTED makes the first frame with a fix start a round.
         */
        public int value = NOT_STARTED;
    }

    public static final int NOT_STARTED = 0;
    public static final int LOADING = 1;
    public static final int READY = 2;

    /** Moving this far (metres) from where the places were asked for asks again. */
    public static final float REQUERY_DISTANCE = 1000f;
    /** Results not back after this long (ms) are asked for again: a new fix drops the worker's queue. */
    public static final long RESULT_TIMEOUT = 8000L;
    /** Wait (ms) before asking again after a failed query. */
    public static final long RETRY_DELAY = 3000L;
    /** Query rounds tried per session before giving up on failed sources. */
    public static final int MAX_ROUNDS = 5;

    public final ArContextWrapper context;
    public Location lastLocation;
    /** Number of query rounds made in this session. */
    public final Tally stats = new Tally();
    public final Progress progress = new Progress();
    public DataSourceEntry.FilterType changedFilter = DataSourceEntry.FilterType.CIMA;
    public Range range = Range.NEAR;
    public boolean initialized;
    /** True while no fix is known; the first fix then starts the queries. */
    public boolean waitingForLocation;
    public VirtualCamera camera;

    /** Query ids still awaited, with their source. */
    public final Map<String, DataSourceEntry> pending = new HashMap<String, DataSourceEntry>();
    public final Map<DataSourceEntry.FilterType, List<PointOfInterest>> places =
            new EnumMap<DataSourceEntry.FilterType, List<PointOfInterest>>(DataSourceEntry.FilterType.class);
    public final List<PointOfInterest> visible = new ArrayList<PointOfInterest>();
    public long requestTime;
    public long nextRequestTime;
    public boolean roundFailed;

    public ARState(ArContextWrapper context) {
        this.context = context;
        this.lastLocation = ((LocationFinder) context.getLocationController()).getLastLocation();
        this.waitingForLocation = lastLocation == null;
    }

    public DataSourceManager getSources() {
        return (DataSourceManager) context.getDataSourceProvider();
    }

    /**
     * The data source of that category (the first, if there are several), or null.
     */
    public DataSourceEntry getFilter(DataSourceEntry.FilterType type) {
        for (DataSourceEntry source : getSources().entries) {
            if (source.type == type) {
                return source;
            }
        }
        return null;
    }

    public boolean isFilterEnabled(DataSourceEntry.FilterType type) {
        DataSourceEntry source = getFilter(type);
        // A category with no source counts as off.
        return source != null && source.enabled;
    }

    /**
     * Switches the category on or off. A category switched on is queried with the next frame.
     */
    public void toggleFilter(DataSourceEntry.FilterType type) {
        // The new state is the negation of the first source's and is applied to every source of
        // that type. If the first is on and a second off, both end up off.
        boolean enabled = !isFilterEnabled(type);
        for (DataSourceEntry source : getSources().entries) {
            if (source.type == type) {
                source.enabled = enabled;
            }
        }
        changedFilter = type;
        // Switching a category off keeps its stored places; draw only skips them. A category
        // switched on whose places are already stored is not queried again.
        if (enabled && !places.containsKey(type)) {
            // This also restarts a round that is still loading. Its late answers are still taken,
            // since every cached result is collected.
            progress.value = NOT_STARTED;
        }
    }

    public void setRange(Range range) {
        this.range = range;
    }

    /**
     * The camera for a view of width x height pixels, 45 degrees wide.
     */
    public void setSize(int width, int height) {
        camera = new VirtualCamera(width, height);
        initialized = true;
    }

    /**
     * One frame: follows the orientation and the position, moves the queries on, then draws the
     * places in view, the most important last so that they lie on top.
     */
    public void draw(ArConfig config) {
        // Nothing is drawn before setSize has made the camera.
        if (camera == null) {
            return;
        }
        // Whatever writes context.orientation must lock the same object, or a half-updated
        // orientation could be copied.
        synchronized (context.orientation) {
            camera.orientation.copy(context.orientation);
        }

        LocationFinder finder = (LocationFinder) context.getLocationController();
        Location fix = finder.getLastLocation();
        // Without a fix, neither queries nor drawing move on.
        if (fix == null) {
            waitingForLocation = true;
            return;
        }
        lastLocation = fix;

        updateQueries(finder, fix);

        visible.clear();
        // Reused as the output array of Location.distanceBetween.
        float[] distance = new float[1];
        for (Map.Entry<DataSourceEntry.FilterType, List<PointOfInterest>> category : places.entrySet()) {
            if (!isFilterEnabled(category.getKey())) {
                continue;
            }
            for (PointOfInterest place : category.getValue()) {
                Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), place.getLatitude(),
                        place.getLongitude(), distance);
                if (!range.contains(distance[0])) {
                    continue;
                }
                // Only places in range are updated with the fix.
                place.onLocationChanged(fix);
                place.setDistance(distance[0]);
                visible.add(place);
            }
        }
        Collections.sort(visible);
        // Drawn from the end of the sorted list back to index 0, so the first place in
        // PointOfInterest's order is drawn last and lies on top.
        for (int i = visible.size() - 1; i >= 0; i--) {
            PointOfInterest place = visible.get(i);
            place.projectToScreen(camera, 0, 0);
            place.draw(config);
        }
    }

    /**
     * Asks the query worker for the places of every enabled source, collects the answers, and asks
     * again after a move, a failure or a lost answer.
     */
    public void updateQueries(LocationFinder finder, Location fix) {
        QueryManager queries = (QueryManager) context.getQueryManager();
        long now = SystemClock.elapsedRealtime();

        // Only a finished session re-queries after a move. The distance is measured from
        // finder.firstLocation, which is then moved to the fix: a fix 1200 m away starts a round,
        // and the next threshold counts from there. With firstLocation null it never re-queries.
        if (progress.value == READY && finder.firstLocation != null
                && fix.distanceTo(finder.firstLocation) > REQUERY_DISTANCE) {
            finder.firstLocation = fix;
            progress.value = NOT_STARTED;
        }

        // nextRequestTime starts at 0, so the first round goes out at once; only a failed round
        // sets a later time.
        if (progress.value == NOT_STARTED && now >= nextRequestTime) {
            // Ids from an earlier round are dropped, but their answers are still taken below.
            pending.clear();
            roundFailed = false;
            for (DataSourceEntry source : getSources().entries) {
                if (source.enabled) {
                    String id = queries.enqueue(new QueryRequest(source, ""));
                    // A null id leaves the source untracked, but its answer is still collected.
                    if (id != null) {
                        pending.put(id, source);
                    }
                }
            }
            // Timed-out restarts are counted too; the count limits only retries after failures.
            stats.count++;
            requestTime = now;
            progress.value = LOADING;
        }

        // Every answer is taken, also those of requests queued before this round (enqueue gives
        // no id for a source already waiting in the queue).
        Iterator<Map.Entry<String, QueryResult>> it = queries.resultCache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, QueryResult> answer = it.next();
            QueryResult result = answer.getValue();
            DataSourceEntry source = result.place != null ? result.place
                    : (result.request != null ? result.request.place : null);
            if (source == null) {
                // the worker's empty polls
                continue;
            }
            // Removed so each answer is handled once.
            it.remove();
            pending.remove(answer.getKey());
            if (result.failed) {
                // A failed answer leaves the category's earlier places in place.
                roundFailed = true;
            } else {
                List<PointOfInterest> found = result.places;
                // A null list is stored as empty, so the category counts as loaded and
                // toggleFilter does not query it again.
                places.put(source.type, found != null ? found : new ArrayList<PointOfInterest>());
            }
        }

        if (progress.value == LOADING) {
            // With no enabled source, pending stays empty and the round ends as READY in the same
            // call.
            if (pending.isEmpty()) {
                // Once MAX_ROUNDS (5) rounds have been made, a failed round is accepted as READY
                // with whatever arrived.
                if (roundFailed && stats.count < MAX_ROUNDS) {
                    nextRequestTime = now + RETRY_DELAY;
                    progress.value = NOT_STARTED;
                } else {
                    progress.value = READY;
                    hideProgress();
                }
            } else if (now - requestTime > RESULT_TIMEOUT) {
                // A timed-out round restarts on the next frame, without delay and regardless of
                // the round count.
                progress.value = NOT_STARTED;
            }
        }
    }

    public void hideProgress() {
        View bar = context.getActivity().findViewById(R.id.progressBarAR);
        // Nothing is hidden when the layout has no such bar.
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }
}
