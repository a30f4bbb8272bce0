package common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that shows one message with an OK button.
 */
public class MessageDialog extends AlertDialog {

    public MessageDialog(Context context, String message) {
        super(context);
        setMessage(message);
        // With a null listener, OK only closes the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (DialogInterface.OnClickListener) null);
    }

    /** The message is the string resource formatted with the given arguments. */
    public MessageDialog(Context context, int messageRes, Object... formatArgs) {
        // Without arguments the plain getString is used, so a % in the resource text is not read
        // as a format.
        this(context, formatArgs.length == 0 ? context.getString(messageRes)
                : context.getString(messageRes, formatArgs));
    }
}
