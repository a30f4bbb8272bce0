/*
 * Downloads the purchased products of a list in the background, reporting byte progress to a
 * notification and a progress dialog. onPreExecute registers the task as
 * RestoreActivity.runningTask, posts the notification and shows the dialog. doInBackground sums
 * the purchased sizes, then downloads each product; Product.download reports bytes back through
 * reportProgress. onPostExecute or onCancelled clears runningTask and dismisses the dialog.
 * Success is judged by comparing the returned list's size with the input count.
 */
package app.restore;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.restore.RestoreActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;

import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductsLoader;
import common.MessageDialog;
import app.ui.ProductDownloadDialog;
import format.SizeFormatter;

public class RestoreDownloadTask extends ProgressAwareTask
{
	/**
	 * Running total of bytes reported through reportProgress since the download loop began.
	 */
	public int downloadedSize;
	public int totalSize;
	public ProductDownloadDialog progressDialog;
	public final WeakReference<RestoreActivity> activityRef;
	public final NotificationManager notificationManager;
	public final int notificationId;
	public final RestoreNotificationBuilder notificationBuilder;
	/**
	 * Time of the last shown progress update, used to throttle refreshes to one per 200 ms.
	 */
	public long lastUpdateTime;
	/**
	 * Input list size; onPostExecute treats any shortfall as a partial failure.
	 */
	public int expectedCount;
	public final ProductsLoader loader;

	public RestoreDownloadTask(RestoreActivity activity, ProductsLoader loader)
	{
		super();
		activityRef = new WeakReference<>(activity);
		this.loader = loader;
		notificationBuilder = new RestoreNotificationBuilder(activity);
		notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Taken from a shared counter so that each task gets its own notification.
		notificationId = RestoreActivity.nextNotificationId++;
	}

	@Override
	public Object doInBackground(Object[] params)
	{
		// The first parameter is the list to restore, so params must really be a ProductList[].
		ProductList items = ((ProductList[])params)[0];
		expectedCount = items.size();
		ProductList downloadedItems = new ProductList(expectedCount);
		totalSize = 0;
		for(Product product:items)
		{
			// Only purchased products count toward the total, because unpurchased ones are passed
			// through without downloading.
			if(product.purchased)
				totalSize += product.totalSize;
		}
		{
			String.format("%d", totalSize);
		}

		RestoreActivity activity = activityRef.get();
		// Returns the still-empty list, which onPostExecute reads as a shortfall unless the input
		// was empty.
		if(activity == null)
			return downloadedItems;
		File filesDir = activity.getExternalFilesDir(null);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		if(isCancelled())
			return downloadedItems;

		// lastUpdateTime starts at 0, so this first 0-of-total update passes the throttle.
		publishProgress(new Integer[]{totalSize, 0});
		downloadedSize = 0;

		for(Product product:items)
		{
			product.toString();
			if(isCancelled())
				return downloadedItems;
			if(!product.purchased)
			{
				downloadedItems.add(product);
				continue;
			}
			// A zero return means success. Only then is the product marked downloaded at its
			// current version and counted; a failed product is left out of the result.
			if(product.download(this, filesDir, activity.getApplicationContext()) == 0)
			{
				product.setDownloaded(true, product.version);
				downloadedItems.add(product);
			}
			if(loader != null)
			{
				// The product leaves the loader's updatable set whether or not its download
				// succeeded. The listener is told only when something was actually removed.
				if(loader.products.updatable.remove(product))
					if(loader.listener != null)
						loader.listener.onLoaded();
			}
		}
		return downloadedItems;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCancelled(Object result)
	{
		notificationManager.cancel(notificationId);
		RestoreActivity activity = activityRef.get();
		// isDestroyed exists only from API 17, so older versions rely on the isFinishing check
		// alone.
		if((activity != null) && !activity.isFinishing())
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				if(!activity.isDestroyed())
					progressDialog.dismiss();
			}
			else
				progressDialog.dismiss();
		}
		// Cleared even when the dialog could not be dismissed.
		RestoreActivity.runningTask = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPostExecute(Object result)
	{
		ProductList downloadedItems = (ProductList)result;
		RestoreActivity.runningTask = null;
		RestoreActivity activity = activityRef.get();

		if((activity != null) && !activity.isFinishing())
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				if(!activity.isDestroyed())
					progressDialog.dismiss();
			}
			else
				progressDialog.dismiss();
		}
		// Worked example: 5 products in and one failed download gives 4 back, so the notification
		// is removed and an error dialog is shown. Otherwise the notification switches to the done
		// text with its progress reset to 0 of 0.
		if(downloadedItems.size() != expectedCount)
		{
			notificationManager.cancel(notificationId);
			if((activity != null) && !activity.isFinishing())
				new MessageDialog(activity, activity.getString(R.string.partial_download_error_dialog)).show();
		}
		else
		{
			notificationBuilder.setProgress(0, 0, false);
			notificationBuilder.setContentText(notificationBuilder.doneText);
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
		// The badge is refreshed even while the activity is finishing.
		if(activity != null)
		{
			activity.updateBadge();
		}
	}

	@Override
	public void onPreExecute()
	{
		// Registered before any work starts, so the activity can find the running task.
		RestoreActivity.runningTask = this;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// A channel is required from Android O; creating one with an existing ID is harmless.
			NotificationChannel channel = new NotificationChannel(RestoreNotificationBuilder.CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
		notificationManager.notify(notificationId, notificationBuilder.build());
		RestoreActivity activity = activityRef.get();
		if((activity == null) || activity.isFinishing())
			return;
		// The cancel listener gets this task, so cancelling the dialog can stop the download.
		progressDialog = new ProductDownloadDialog(activity, new CancelTaskListener(this));
		progressDialog.show();
	}

	@Override
	public void onProgressUpdate(Object[] values)
	{
		Integer[] count = (Integer[])values;
		// Drops updates that arrive within 200 ms of the last shown one. For example, updates at
		// 1000 ms and 1150 ms: the second is skipped.
		if((System.currentTimeMillis() - lastUpdateTime) <= 200)
			return;
		int max = count[0];
		int progress = count[1];
		notificationBuilder.setContentText(SizeFormatter.format(progress, 2) + "/" + SizeFormatter.format(max, 2));
		notificationBuilder.setProgress(max, progress, false);
		notificationManager.notify(notificationId, notificationBuilder.build());
		// The dialog takes progress first and max second, the reverse of the array's order.
		progressDialog.updateProgress(count[1], count[0]);
		lastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public void reportProgress(int progress)
	{
		// Each call adds an increment, not a running total: chunks of 4096 and 2048 bytes give
		// 6144.
		downloadedSize += progress;
		publishProgress(new Integer[]{totalSize, downloadedSize});
	}
}
