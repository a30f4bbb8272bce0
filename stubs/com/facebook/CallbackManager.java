// Stands in for com.facebook.CallbackManager (Facebook Login SDK, a sign-in service not served here).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	/** @return true when the activity result belonged to a Facebook sign-in; never the case here. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	final class Factory {
		private Factory() {
		}

		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
