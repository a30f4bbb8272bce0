package app.result;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import androidx.activity.result.ActivityResult;

/**
 * A contract that just passes through the provided {@link Intent}
 * and wraps the result in an {@link ActivityResult}.
 */

public final class PassThroughContract extends ActivityResultContract<Object, Object> {
	/**
	 * The caller's intent is launched unchanged.
	 */
	@Override
	public Intent createIntent(Context context, Object _input) {
		return (Intent) _input;
	}

	/**
	 * The result code and intent are always wrapped, whether or not the result is OK, so callers
	 * must check the code.
	 */
	@Override
	public Object parseResult(int resultCode, Intent intent) {
		return new ActivityResult(resultCode, intent);
	}
}
