/*
 * Shows the restore screen with two buttons and a badge that counts updatable items from the
 * application's update manager. runningTask is static, so a task started here outlives the
 * activity instance. When the activity is relaunched through onNewIntent and that task is a
 * RestoreDownloadTask, its progress dialog is shown again. Each onResume re-attaches the click
 * listeners and refreshes the badge.
 */
package com.evmerex.tabaccomapp.restore;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evmerex.tabaccomapp.MyTabaccoApplication;
import com.evmerex.tabaccomapp.R;

import app.catalog.ProductsLoader;

import app.restore.RestoreDownloadTask;

import app.ui.ActionClickListener;
import app.ui.TrackActionsClickListener;

public class RestoreActivity extends AppCompatActivity {
	public static AsyncTask runningTask;
	public static int nextNotificationId = 99;
	public RestoreActivity restoreActivity;
	public ProductsLoader badgeSource;

	public void updateBadge() {
		TextView badge = findViewById(R.id.textViewBadge);
		// Returns early when the layout has no badge view or the activity is closing, so no view
		// on a finishing screen is touched.
		if (badge == null || isFinishing())
			return;
		// With no source, or nothing updatable, the badge is hidden but keeps its layout space,
		// since INVISIBLE is used rather than GONE.
		if (badgeSource != null && badgeSource.hasUpdatable()) {
			badge.setText(String.valueOf(badgeSource.updatableCount()));
			badge.setVisibility(View.VISIBLE);
		} else
			badge.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore);
		restoreActivity = this;
		MyTabaccoApplication app = (MyTabaccoApplication) getApplication();
		badgeSource = app.updateManager;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	// called when this activity is relaunched while it is already in the back stack
	@Override
	public void onNewIntent(Intent intent) {
		intent.toString();
		// if a restore task is running, show its progress dialog again
		if ((runningTask instanceof RestoreDownloadTask) && !isFinishing())
			((RestoreDownloadTask) runningTask).progressDialog.show();
		super.onNewIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		Button button = findViewById(R.id.buttonRestore);
		button.setOnClickListener(new TrackActionsClickListener(this, 2));
		button = findViewById(R.id.buttonRecreate);
		button.setOnClickListener(new ActionClickListener(this, 2));
		updateBadge();
	}

}
