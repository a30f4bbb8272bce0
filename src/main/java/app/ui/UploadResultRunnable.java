package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import common.MessageDialog;

/**
 * Runs on the UI thread. It closes the progress dialog, then shows success, or failure followed by
 * the result code's name; nothing when the activity that showed the dialog is destroyed.
 */
public final class UploadResultRunnable implements Runnable {
    public final ProgressDialog progressDialog;
    public final Context context;
    public final TabaccoCommunityOperation.CommunityResultCode result;

    public UploadResultRunnable(ProgressDialog progressDialog, Context context, TabaccoCommunityOperation.CommunityResultCode result) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.result = result;
    }

    @Override
    public final void run() {

        final ProgressDialog progressDialog;
        progressDialog = this.progressDialog;

        final Context context;
        context = this.context;

        final TabaccoCommunityOperation.CommunityResultCode result;
        result = this.result;

        // Once the activity that showed the progress dialog is destroyed its windows are gone, and
        // dismissing or showing a dialog there would throw.
        if (context instanceof Activity && ((Activity) context).isDestroyed())
            return;
        progressDialog.dismiss();

        String msg;
        if (result == TabaccoCommunityOperation.CommunityResultCode.OK) {
            msg = context.getString(R.string.upload_success);
        } else {
            // For example, a failure shows the upload_fail text followed by "(" + the enum name +
            // ")."
            msg = context.getString(R.string.upload_fail) + "(" + result.name() + ").";
        }

        MessageDialog messageDialog;
        messageDialog = new MessageDialog(context, msg);
        messageDialog.show();
    }
}
