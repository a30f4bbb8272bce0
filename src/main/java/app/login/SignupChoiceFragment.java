/*
 * Offers two sign up choices: a Facebook connect image wired to MultiPurposeClickListener with 3,
 * and a mail signup button wired to ActionClickListener with 2. The activity is cached on attach,
 * and the listeners are attached once the layout exists, in onViewCreated.
 */
package app.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import app.camera.ActionClickListener;
import app.ui.MultiPurposeClickListener;

/**
 * Signup choice fragment.
 */
public class SignupChoiceFragment extends Fragment {
	public LoginFlowActivity activity;

	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		activity = (LoginFlowActivity) _activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container nothing is inflated, so onViewCreated does not run and no listeners
		// are set.
		if (container==null) return null;
		return inflater.inflate(R.layout.fragment_signup, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//Setting listeners.
		View facebookLogin = view.findViewById(R.id.imageViewFacebookConnect);
		facebookLogin.setOnClickListener(new MultiPurposeClickListener(this, 3));
		View buttonMailSignup = view.findViewById(R.id.ButtonMailSignup);
		buttonMailSignup.setOnClickListener(new ActionClickListener(this, 2));
	}
}
