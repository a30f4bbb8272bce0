package com.evmerex.tabaccomapp.community;

import android.util.Log;

import java.io.IOException;

import http.HttpResponse;
import http.RequestHandle;
import http.ResponseCallback;

import reporting.ErrorReporter;

public class LoginResponseHandler implements ResponseCallback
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
	public void onFailure(RequestHandle request, IOException error)
	{
		ErrorReporter.getInstance().reportException(error);
		operation.resultCode = TabaccoCommunityOperation.CommunityResultCode.COMMUNICATION_ERROR;
		Log.e("Error", "Can't login. " + error);
		operation.callback.onComplete(operation.resultCode, null);
		operation.request = null;
	}

	@Override
	public void onResponse(RequestHandle request, HttpResponse response)
	{
		TabaccoCommunityOperation.sessionReady = true;
		operation.request = null;
		operation.proceed();
	}
}
