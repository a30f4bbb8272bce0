package app.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Progress dialog fragment for login operations.
 */
public class ProgressDialogFragment extends DialogFragment {
 /**
  * Login progress dialog host interface.
  * <p>
  * Objects implementing this interface can host a progress dialog for login operation.
  */
 public interface ProgressDialogHost {
 }

 /**
  * LoginFragment sets this both when showing the dialog and when re-attaching it.
  */
 public ProgressDialogHost host;

 @Override
 public void onCancel(DialogInterface dialog) {
  super.onCancel(dialog);
  // The host is cast to LoginFragment, so any other host throws ClassCastException.
  if (null != host) ((LoginFragment)host).viewModel.cancelOperation();
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Back cancels and reaches onCancel; a tap outside does not (see onCreateDialog).
  setCancelable(true);
 }

 @Override
 public Dialog onCreateDialog(Bundle savedInstanceState) {
  ProgressDialog dialog = new ProgressDialog(requireActivity(), getTheme());
  dialog.setIndeterminate(true);
  dialog.setCanceledOnTouchOutside(false);
  return dialog;
 }
}
