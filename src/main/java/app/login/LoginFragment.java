/*
 * Signs the user in to the community service, either with email and password or with the Facebook
 * user id that the Facebook login button returns. login validates the input, checks connectivity
 * and shows a ProgressDialogFragment. Unless the shared LoginViewModel already has a request
 * running, it then starts UserSession.login with a LoginResultCallback. That callback posts the
 * result code and the Facebook id into the view model's live data. loginResultObserver takes it
 * from there: it closes the spinner, logs a login analytics event and shows one message per result
 * code. Because the request and its result live in the view model, they outlive a recreated
 * fragment, and onAttachFragment reconnects a restored spinner.
 */
package app.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import app.ui.ActionClickListener;
import app.ui.DialogDismissListener;
import app.ui.UnselectCheckboxForgotClickListener;
import common.ConnectivityChecker;
import common.MessageDialog;
import reporting.ErrorReporter;
import androidx.core.util.Pair;

/**
 * Login fragment.
 */
public class LoginFragment extends Fragment implements ProgressDialogFragment.ProgressDialogHost {
 /**
  * Flag handling a pending log out event.
  */
 public static boolean loggingOutPending = false;
 public LoginFlowActivity activity;
 public EditText emailField, passwordField;
 public CallbackManager facebookCallbackManager;
 /**
  * Assigned in onAttachFragment whenever the child spinner is attached; the observer does nothing
  * while this is null.
  */
 public ProgressDialogFragment progressDialog;
 /**
  * Taken from the activity's ViewModelProvider, so every fragment of the activity shares one
  * instance with its inProgress flag, operation and result.
  */
 public LoginViewModel viewModel;
 //Observer for view model result.
 public final Observer<Pair<TabaccoCommunityOperation.CommunityResultCode, String>> loginResultObserver = new Observer<Pair<TabaccoCommunityOperation.CommunityResultCode, String>>() {@Override public void onChanged(Pair<TabaccoCommunityOperation.CommunityResultCode, String> result) {
  //Closing progress dialog.
  if (null != progressDialog) {
   // Dismissed before result is checked, so any emission closes the spinner.
   progressDialog.dismiss();
   if (null != result) {
    //Retrieving result code and Facebook id.
    TabaccoCommunityOperation.CommunityResultCode resultCode = result.first;
    String facebook_id = result.second;
    //Logging results to analytics.
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
    Bundle analyticsBundle = new Bundle();
    // A null Facebook id marks an email login, logged as "Classic"; any id logs "Facebook".
    // Success is 1 only for OK, so for example NOT_ACTIVATED logs 0.
    analyticsBundle.putString(FirebaseAnalytics.Param.METHOD, facebook_id == null ? "Classic" : "Facebook");
    analyticsBundle.putLong(FirebaseAnalytics.Param.SUCCESS, resultCode == TabaccoCommunityOperation.CommunityResultCode.OK ? 1 : 0);
    analytics.logEvent("login", analyticsBundle);
    //Showing login outcome.
    Dialog messageDialog;
    // For a Facebook attempt, COMMUNICATION_ERROR, USER_AUTHENTICATION_FAILED and every unlisted
    // code also log out of the Facebook SDK, which clears its current access token; OK and
    // NOT_ACTIVATED keep the session.
    switch (resultCode) {
     case COMMUNICATION_ERROR:
      messageDialog = new MessageDialog(activity, activity.getString(R.string.community_connection_fail));
      if (facebook_id != null) LoginManager.getInstance().logOut();
      break;
     case OK:
      // Set before the message is shown, so the activity returns RESULT_OK whenever it finishes,
      // even if the message is never dismissed.
      activity.setResult(Activity.RESULT_OK);
      messageDialog = new MessageDialog(activity, activity.getString(R.string.login_ok));
      // What follows a successful login runs only when the user dismisses this message.
      messageDialog.setOnDismissListener(new DialogDismissListener(LoginFragment.this, 1));
      break;
     case USER_AUTHENTICATION_FAILED:
      if (facebook_id == null) messageDialog = new MessageDialog(activity, activity.getString(R.string.login_wrong));
      else {
       messageDialog = new MessageDialog(activity, activity.getString(R.string.login_wrong_fb));
       LoginManager.getInstance().logOut();
      }
      break;
     case NOT_ACTIVATED:
      messageDialog = new MessageDialog(activity, activity.getString(R.string.login_not_activated));
      break;
     default:
      messageDialog = new MessageDialog(activity, activity.getString(R.string.login_generic_fail));
      if (facebook_id != null) LoginManager.getInstance().logOut();
    }
    messageDialog.show();
   }
  }
 }};

 /**
  * Starting login.<br>
  * Facebook login is used when a Facebook user Id is given.
  *
  * @param fb_id
  * 		Facebook user Id if facebook login is used, <code>null</code> otherwise.
  */
 public final void login(String fb_id) {
  //Checking fields.
  if (null == fb_id && emailField.getText().length() < 3) {
   // A Facebook login skips this check. For an email login, fewer than three characters (for
   // example "ab") stop here, before any network or dialog work.
   new MessageDialog(activity, activity.getString(R.string.valid_address)).show();
   return;
  }
  //Check for network.
  if (!ConnectivityChecker.checkConnection(activity)) return;
  //Now starting progress dialog and requesting login operation.
  FragmentManager childFragmentManager = getChildFragmentManager();
  // Showing it through the child fragment manager triggers onAttachFragment, which stores it and
  // sets its host, so cancelling the dialog can cancel the request.
  ProgressDialogFragment dialog = new ProgressDialogFragment();
  dialog.host = this;
  dialog.show(childFragmentManager, "ProgressDialogFragment");
  //Now starting login operation, unless one is already running.
  String email = emailField.getText().toString();
  String password = passwordField.getText().toString();
  // inProgress stops a second concurrent request, and LoginResultCallback clears it when the
  // result arrives. The returned operation is kept so that cancelOperation can cancel its call.
  if (!viewModel.inProgress) {
   viewModel.inProgress = true;
   LoginResultCallback callback = new LoginResultCallback(viewModel, fb_id);
   // The Facebook branch passes null email and password and only the Facebook id; the email branch
   // passes null as the Facebook id.
   if (fb_id != null) viewModel.operation = UserSession.login(viewModel.getApplication(), null, null, fb_id, callback);
   else viewModel.operation = UserSession.login(viewModel.getApplication(), email, password, null, callback);
  }
 }

 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
  // The Facebook SDK completes a login started by the LoginButton only once this result is
  // forwarded, because setFragment makes the button launch from this fragment.
  facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
 }

 @Override
 public void onAttach(Context context) {
  super.onAttach(context);
  activity = (LoginFlowActivity) context;
 }

 @Override
 public void onAttachFragment(Fragment fragment) {
  super.onAttachFragment(fragment);
  // Runs both for a spinner shown by login and for one restored after recreation, so a restored
  // spinner gets this fragment as its host again.
  if (fragment instanceof ProgressDialogFragment) {
   progressDialog = (ProgressDialogFragment)fragment;
   progressDialog.host = this;
  }
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  viewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
  //Closing a leftover progress dialog and setting listeners.
  if (!viewModel.inProgress && progressDialog != null) progressDialog.dismiss();
  // Removing the observer first leaves a single registration if onCreate runs again. A new
  // observation receives the latest stored result again, but the observer acts only while a
  // spinner is attached.
  viewModel.result.removeObserver(loginResultObserver);
  viewModel.result.observe(this, loginResultObserver);
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  if (container==null) return null;
  View view = inflater.inflate(R.layout.fragment_login, container, false);
  //Managing Facebook login.
  facebookCallbackManager = CallbackManager.Factory.create();
  LoginButton loginButton = view.findViewById(R.id.login_button);
  // Only the email permission is requested, and setFragment sends the Facebook activity result to
  // this fragment's onActivityResult.
  loginButton.setPermissions("email");
  loginButton.setFragment(this);
  // Callback registration.
  loginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
   // The Facebook user id goes into login, which takes the Facebook branch; a cancel is ignored
   // and an error is only reported.
   @Override public void onSuccess(LoginResult loginResult) {login(loginResult.getAccessToken().getUserId());}
   @Override public void onCancel() {/*Do nothing.*/}
   @Override public void onError(FacebookException error) {ErrorReporter.getInstance().report(error);}
  });
  //Managing mail login.
  emailField = view.findViewById(R.id.editTextEmail);
  //Setting saved login id.
  emailField.setText(UserSession.getLoginId());
  //Setting saved password.
  passwordField = view.findViewById(R.id.editTextPassword);
  passwordField.setText(UserSession.password);
  //Submitting on enter key.
  passwordField.setOnKeyListener(new LoginKeyListener(this));
  View buttonLogin = view.findViewById(R.id.ButtonGoLogin);
  buttonLogin.setOnClickListener(new ActionClickListener(this, 1));
  //Setting listeners.
  View buttonForgotPassword = view.findViewById(R.id.ButtonForgotPassword);
  buttonForgotPassword.setOnClickListener(new UnselectCheckboxForgotClickListener(this, 2));
  return view;
 }

 @Override
 public void onDestroyView() {
  super.onDestroyView();
  passwordField.setOnKeyListener(null);
 }

 @Override
 public void onResume() {
  super.onResume();
  //Logging out of a still valid Facebook session when a log out is pending.
  AccessToken accessToken = AccessToken.getCurrentAccessToken();
  // Only a token that is present and not expired counts as live. Without a live token, the pending
  // flag stays set for a later resume.
  boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
  if (isLoggedIn && loggingOutPending) {
   LoginManager.getInstance().logOut();
   loggingOutPending = false;
  }
 }
}
