/*
 * Keeps the recording, pause and follow flags, restores them from the private preferences file
 * appStatus when constructed, and writes one flag back per saveState call. The constructor reads
 * the same keys that saveState writes: rec, pau and follow. stopRecording changes and persists
 * only the record flag and leaves the pause flag as it was.
 */
package tracking;

import android.content.Context;
import android.content.SharedPreferences;

public class AppStatus {
    public final Context context;
    public RecordState recordState;
    public PauseState pauseState;
    // 2 = following, 1 = not following
    public int followState;
    public boolean started = true;
    // coordinates shown on the map: 1 = latitude/longitude, 2 = UTM (set from the settings)
    public int coordinateType = 1;
    public int retryCount;

    public enum RecordState {
        REC_OFF,
        REC_ON
    }

    public enum PauseState {
        PAUSE_OFF,
        PAUSE_ON
    }

    public AppStatus(Context context) {
        this.context = context;
        SharedPreferences appStatuses = context.getSharedPreferences("appStatus", Context.MODE_PRIVATE);
        boolean rec = false, paused = false, following = false;
        try {
            rec = appStatuses.getBoolean("rec", false);
            paused = appStatuses.getBoolean("pau", false);
            following = appStatuses.getBoolean("follow", false);
        } catch (ClassCastException e) {
            appStatuses.edit().remove("rec").remove("pau").remove("follow").apply();
            reporting.ErrorReporter.getInstance().report(e);
        }
        if (rec) {
            recordState = RecordState.REC_ON;
        } else {
            recordState = RecordState.REC_OFF;
        }
        if (paused) {
            pauseState = PauseState.PAUSE_ON;
        } else {
            pauseState = PauseState.PAUSE_OFF;
        }
        if (following) {
            followState = 2;
        } else {
            followState = 1;
        }
    }

    public boolean isRecording() {
        return recordState == RecordState.REC_ON;
    }

    public void stopRecording() {
        this.recordState = RecordState.REC_OFF;
        saveState(0);
    }

    public boolean isFollowing() {
        return followState == 2;
    }

    /**
     * property selects the key: 0 is record, 1 is pause, 2 is follow, and any other value writes
     * nothing. apply stores asynchronously, and the method is synchronized on this instance, so
     * calls from several threads run one at a time.
     */
    public final synchronized void saveState(int property) {
        SharedPreferences.Editor appStatuses = context.getSharedPreferences("appStatus", Context.MODE_PRIVATE).edit();
        switch (property) {
            case 0: // record state
                appStatuses.putBoolean("rec", this.recordState == RecordState.REC_ON);
                break;
            case 1: // pause state
                appStatuses.putBoolean("pau", this.pauseState == PauseState.PAUSE_ON);
                break;
            case 2: // follow state
                appStatuses.putBoolean("follow", this.followState == 2);
                break;
        }
        appStatuses.apply();
    }
}
