/*
 * Hosts the login screens in one container: first creation adds a LoginHomeFragment, and
 * replaceFragment later swaps in a LoginFragment with a back-stack entry, so Back returns to the
 * previous screen. currentFragment tracks the fragment in the container.
 */
package com.evmerex.tabaccomapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.login.LoginFragment;
import app.login.LoginHomeFragment;

import com.evmerex.tabaccomapp.R;

public class LoginFlowActivity extends AppCompatActivity {
	public FragmentManager fragmentManager;
	public Fragment currentFragment;

	/**
	 * Needs fragmentManager, which onCreate sets. A true argument commits with
	 * commitAllowingStateLoss, which does not throw after the state is saved, though the change
	 * may then be lost on restore.
	 */
	public void replaceFragment(boolean immediate) {
		currentFragment = new LoginFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.frameLayoutLoginContainer, currentFragment);
		transaction.addToBackStack(null);
		if (immediate)
			transaction.commitAllowingStateLoss();
		else
			transaction.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// request progress indicator
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_flow);

		fragmentManager = getSupportFragmentManager();
		// After recreation the FragmentManager has already restored the container's fragment, so
		// it is looked up rather than added a second time.
		if (savedInstanceState == null) {
			currentFragment = new LoginHomeFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.frameLayoutLoginContainer, currentFragment);
			transaction.commit();
		} else {
			currentFragment = fragmentManager
					.findFragmentById(R.id.frameLayoutLoginContainer);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		getIntent();
	}
}
