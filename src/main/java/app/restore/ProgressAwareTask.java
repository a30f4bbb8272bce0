/*
 * AsyncTask base that adds an abstract hook for reporting integer progress.
 */
package app.restore;

import android.os.AsyncTask;

public abstract class ProgressAwareTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public abstract void reportProgress(final int progress);
}
