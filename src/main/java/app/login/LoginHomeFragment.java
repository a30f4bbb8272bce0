/*
 * Shows the first screen of the login flow and routes its two buttons through the hosting
 * activity. The login button is handed to the activity's own fragment switch, while the sign-up
 * button swaps in a SignupChoiceFragment directly through the activity's fragment manager and
 * records it as the current fragment.
 */
package app.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

/**
 * First screen of the login flow: leads to the login form or to the sign-up choice.
 */
public class LoginHomeFragment extends Fragment {
	public LoginFlowActivity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast only succeeds when the host is a LoginFlowActivity, and any other host throws
		// ClassCastException here. Both click handlers depend on this reference.
		activity = (LoginFlowActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nowhere to show the layout, so no view is inflated.
		if (container==null) return null;
		View view = inflater.inflate(R.layout.fragment_login_home, container, false);
		//Login form.
		view.findViewById(R.id.ButtonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.replaceFragment(false);
			}
		});
		//Sign-up choice, Back returns here.
		view.findViewById(R.id.ButtonSignup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.currentFragment = new SignupChoiceFragment();
				FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
				transaction.replace(R.id.frameLayoutLoginContainer, activity.currentFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		return view;
	}
}
