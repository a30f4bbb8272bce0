/*
 * Asks the community web service to send a password reset for the email address typed by the user.
 * Both the reset button and the enter key lead to submitReset. submitReset checks connectivity,
 * shows a modal spinner and starts the reset operation. The operation gets a ResetPasswordCallback
 * that holds this fragment and that spinner, so the result can later close the spinner and show
 * the outcome on the UI thread.
 */
package app.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import app.camera.ActionClickListener;
import common.ConnectivityChecker;

/**
 * Forgot password fragment.
 */
public class ForgotPasswordFragment extends Fragment {
 public LoginFlowActivity activity;
 public EditText emailField;

 @Override
 public void onAttach(Context context) {
  super.onAttach(context);
  // Cached here because submitReset and the result handling both use this activity: submitReset
  // for the connectivity check and the spinner, the result handling for its message dialogs.
  activity = (LoginFlowActivity) context;
 }

 /**
  * Handling password reset submit.
  */
 public final void submitReset() {
  //Check for network.
  if (!ConnectivityChecker.checkConnection(activity)) return;
  //Requesting password reset from the community web service.
  ProgressDialog dialog = ProgressDialog.show(activity, null, null, true);
  new TabaccoCommunityOperation(TabaccoCommunityOperation.OPERATION_RESET_PASSWORD, emailField.getText().toString(),
   new ResetPasswordCallback(this, dialog), requireContext()).execute();
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  // With no container nothing is inflated and emailField stays unset, so a reset can only be
  // submitted once a view exists.
  if (container==null) return null;
  View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
  emailField = view.findViewById(R.id.editTextEmail);
  //Setting saved login id.
  emailField.setText(UserSession.getLoginId());
  //Submitting on enter key.
  emailField.setOnKeyListener(new ForgotPasswordKeyListener(this));
  View buttonResetPassword = view.findViewById(R.id.ButtonResetPassword);
  buttonResetPassword.setOnClickListener(new ActionClickListener(this, 1));
  return view;
 }
}
