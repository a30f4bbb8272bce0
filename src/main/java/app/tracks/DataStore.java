package app.tracks;

/**
 * The store of tracks and waypoints as the screens, the map and the recording service hold it;
 * TrackDatabase is the one implementation, and holders cast to it.
 */
public interface DataStore {
}
