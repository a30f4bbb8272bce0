package tracking;

import android.os.Handler;
import android.os.Looper;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.gps.TabaccoGPSTrackService;

/**
 * Callback for the result of sending a safety track.
 */
public final class SafetyTrackCallback implements TabaccoCommunityOperation.OperationCallback {
    public final TabaccoGPSTrackService service;
    public final int pointCount;

    public SafetyTrackCallback(TabaccoGPSTrackService service, int pointCount) {
        this.service = service;
        this.pointCount = pointCount;
    }

    @Override
    final public void onResult(TabaccoCommunityOperation.CommunityResultCode resultCode, Object customVal) {
        // Each callback keeps its point count; on success it overwrites the stored value, so a
        // later-finishing older request can lower it.
        if (resultCode == TabaccoCommunityOperation.CommunityResultCode.OK) {
            // remember the last request that succeeded
            service.uploadedCount = pointCount;
        } else {
            resultCode.name();
            if (resultCode == TabaccoCommunityOperation.CommunityResultCode.INACTIVE_SAFETY_SERVICE) {
                // show the returned message to the user
                new Handler(Looper.getMainLooper()).post(new ShowToastRunnable(service, customVal));
            } else {
                reporting.ErrorReporter.getInstance()
                        .log("D/" + "TabaccoGPSTrackService" + ": sendSafetyTrack failed " + resultCode.name()
                                + " " + customVal);
            }
        }
    }

}
