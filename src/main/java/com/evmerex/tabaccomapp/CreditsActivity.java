/*
 * Shows the credits screen by loading its layout; the screen has no other behaviour.
 */
package com.evmerex.tabaccomapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CreditsActivity extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
	}

}
