// Stands in for com.facebook.login.widget.LoginButton (Facebook Login SDK, a sign-in service not
// served here): a plain button. Facebook sign-in cannot run, so a click never yields a token; it
// reports an error to the registered callback instead.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setPermissions(String... permissions) {
	}

	public void setFragment(Fragment fragment) {
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		// This click listener is the only sign-in hook, so a later setOnClickListener call removes
		// the error report; the SDK's button keeps both.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onError(new FacebookException("Facebook sign-in is not available"));
			}
		});
	}
}
