/*
 * Handles three different button clicks chosen by kind: kind 0 marks every track in a
 * TrackSelectDialog selected, kind 1 starts a LoginFragment login, and any other kind starts a
 * restore from RestoreActivity. The target is stored untyped and cast in onClick, so the caller
 * must pair each kind with the matching target type or the click throws ClassCastException.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.restore.RestoreActivity;

import app.login.LoginFragment;
import common.ConnectivityChecker;
import restore.RestoreCallback;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                TrackSelectDialog trackSelectDialog = (TrackSelectDialog) this.target;
                // Marks every row; the adapter reads this array in getView, so
                // notifyDataSetChanged is needed for the checkboxes to show the change.
                for (int i = 0; i < trackSelectDialog.selected.length; i++) {
                    trackSelectDialog.selected[i] = true;
                }
                trackSelectDialog.adapter.notifyDataSetChanged();
                trackSelectDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                return;
            case 1:
                LoginFragment loginFragment = (LoginFragment) this.target;
                loginFragment.login(null);
                return;
            default:
                RestoreActivity restoreActivity = (RestoreActivity) this.target;
                // Nothing happens offline. When online, any restore task still running is
                // cancelled before the new operation is built, and the operation runs only on
                // Wi-Fi, so on other networks the click does nothing more.
                if (ConnectivityChecker.isOnline(restoreActivity.restoreActivity)) {
                    RestoreCallback restoreCallback = new RestoreCallback(restoreActivity);
                    AsyncTask asyncTask = RestoreActivity.runningTask;
                    if (asyncTask != null) {
                        asyncTask.cancel(true);
                    }
                    TabaccoCommunityOperation tabaccoCommunityOperation = new TabaccoCommunityOperation(4, null, restoreCallback, restoreActivity.getApplicationContext());
                    if (ConnectivityChecker.isWifi(restoreActivity.restoreActivity)) {
                        tabaccoCommunityOperation.execute();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
