/*
 * Acts as the OkHttp callback for a login request. On failure it reports the error and sends
 * COMMUNICATION_ERROR to the operation's callback. On any response it sets the shared directPost
 * flag and posts the operation again.
 */
package com.evmerex.tabaccomapp.community;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import reporting.ErrorReporter;

public class LoginResponseHandler implements Callback
/**
 * Handles a login HTTP response.
 */
{
	public final TabaccoCommunityOperation operation;

	public LoginResponseHandler(TabaccoCommunityOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void onFailure(Call request, IOException error)
	{
		ErrorReporter.getInstance().report(error);
		operation.result = TabaccoCommunityOperation.CommunityResultCode.COMMUNICATION_ERROR;
		Log.e("Error", "Can't login. " + error);
		operation.callback.onResult(operation.result, null);
		// The call is cleared only after the callback returns, so during onResult the operation
		// still holds it.
		operation.call = null;
	}

	@Override
	public void onResponse(Call request, Response response)
	{
		response.close();
		// The flag is static, so it is set for every operation, not just this one.
		TabaccoCommunityOperation.directPost = true;
		operation.call = null;
		operation.post();
	}
}
