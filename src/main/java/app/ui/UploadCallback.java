package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

/**
 * Gets the result of a community upload, which may arrive off the UI thread, and passes it to the
 * UI thread because the progress dialog and the message dialog must be touched there.
 */
public final class UploadCallback implements TabaccoCommunityOperation.OperationCallback {
    public final TrackShareFragment fragment;
    public final ProgressDialog progressDialog;
    public final Context context;

    public UploadCallback(TrackShareFragment fragment, ProgressDialog progressDialog, Context context) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.context = context;
    }

    @Override
    public final void onResult(final TabaccoCommunityOperation.CommunityResultCode result, Object userData) {

        final TrackShareFragment fragment;
        fragment = this.fragment;

        final ProgressDialog progressDialog;
        progressDialog = this.progressDialog;

        final Context context;
        context = this.context;

        // Posted through the main looper, not the fragment's activity, which is gone once the
        // fragment is detached; context is the activity that shows the progress dialog.
        new Handler(Looper.getMainLooper()).post(new UploadResultRunnable(progressDialog, context, result));
    }
}
