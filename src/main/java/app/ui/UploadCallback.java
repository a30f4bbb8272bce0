package app.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

/**
 * Gets the result of a community upload, which may arrive off the UI thread, and passes it to the
 * UI thread because the progress dialog and the message dialog must be touched there.
 */
public final class UploadCallback implements TabaccoCommunityOperation.OperationCallback {
    public final UploadFragment fragment;
    public final ProgressDialog progressDialog;
    public final Context context;

    public UploadCallback(UploadFragment fragment, ProgressDialog progressDialog, Context context) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.context = context;
    }

    @Override
    public final void onOperationFinished(final TabaccoCommunityOperation.CommunityResultCode result, Object userData) {

        final UploadFragment fragment;
        fragment = this.fragment;

        final ProgressDialog progressDialog;
        progressDialog = this.progressDialog;

        final Context context;
        context = this.context;

        final int defaultValue = fragment.INITIAL_STATE;

        fragment.requireActivity().runOnUiThread(new UploadResultRunnable(progressDialog, context, result));
    }
}
