package app.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * A contract that requests openable content of the given MIME type
 * and receives its Uri back.
 */
public class OpenableContentContract extends ActivityResultContract<Object, Object> {

	@Override
	public Intent createIntent(Context context, Object _input) {
		String input = (String) _input;
		return new Intent(Intent.ACTION_GET_CONTENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType(input);
	}

	/**
	 * Returning null means the picker is always launched and never short-circuited.
	 */
	@Override
	public SynchronousResult getSynchronousResult(
		Context context,
		Object _input
	) {
		return null;
	}

	/**
	 * A cancelled result, or one without an intent, yields null. Otherwise it yields the chosen
	 * content Uri.
	 */
	@Override
	public Object parseResult(int resultCode, Intent intent) {
		return intent == null || resultCode != Activity.RESULT_OK ?
			null : intent.getData();
	}
}
