/*
 * Builds the confirmation dialog shown before a product download, with the product code as title
 * and its total size, formatted by SizeFormatter with argument 2, in the message. Codes starting
 * with "FR" and products whose isPaid returns true get the free-download text; all others get the
 * purchased-download text. OK runs the caller's listener.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evmerex.tabaccomapp.R;

import app.catalog.Product;
import format.SizeFormatter;

public class ProductDownloadConfirmDialog extends AlertDialog {
    public ProductDownloadConfirmDialog(Context context, Product product, DialogInterface.OnClickListener onClickListener) {
        super(context, 0);
        String string;
        if (product.code.startsWith("FR") || product.isPaid()) {
            string = context.getString(R.string.product_free_download, SizeFormatter.format(product.totalSize, 2));
        } else {
            string = context.getString(R.string.product_purchased_download, SizeFormatter.format(product.totalSize, 2));
        }
        setMessage(string);
        setTitle(product.code);
        // Cancel only dismisses the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), DismissClickListener.NO_OP);
    }
}
