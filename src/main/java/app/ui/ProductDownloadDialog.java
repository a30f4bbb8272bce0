/*
 * A horizontal progress dialog for a product download that starts as indeterminate and switches to
 * a KB counter once the total size is known. Hide only dismisses it, while both Cancel and the
 * back key run the caller's cancel listener.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evmerex.tabaccomapp.R;

public class ProductDownloadDialog extends ProgressDialog {

    public ProductDownloadDialog(Context context, OnClickListener cancelListener) {
        super(context);
        setTitle(context.getString(R.string.product_download));
        setProgressStyle(STYLE_HORIZONTAL);
        setIndeterminate(true); // Shows progress without knowing how much data
        setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.hide), DismissClickListener.DISMISS);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(android.R.string.cancel), cancelListener);
        setCanceledOnTouchOutside(false);
    }

    public void updateProgress(int downloadBytes, int maxBytes) {
        // Shifting right by 10 divides by 1024 and drops the remainder; for example, 1536 bytes
        // becomes 1 KB.
        int downloadKB = downloadBytes >> 10;
        int maxKB = maxBytes >> 10;

        // Max is set only on the first call, so a later, different maxBytes is ignored.
        if (isIndeterminate()) { // Initialize dialog when we know size of file
            setIndeterminate(false);
            setMax(maxKB);
            setProgressNumberFormat("%1d/%2d KB");
        }
        setProgress(downloadKB);
    }

    @Override public void onBackPressed() {
        // The back button triggers the Cancel button
        getButton(BUTTON_NEGATIVE).callOnClick();
    }
}
