/*
 * Shows the help page in a web view with pinch and built-in zoom enabled; the page address comes
 * from a string resource rather than being fixed in code.
 */
package com.evmerex.tabaccomapp;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity
extends AppCompatActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		WebView helpView = findViewById(R.id.webViewHelp);
		helpView.getSettings().setBuiltInZoomControls(true);
		helpView.getSettings().setSupportZoom(true);
		helpView.loadUrl(
			getString(R.string.help_html_asset_path)
		);
	}

	@Override
	public boolean onSearchRequested()
	{
		// We do not search in help activity.
		return false;
	}

}
