package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evmerex.tabaccomapp.R;

import app.catalog.Product;
import format.SizeFormatter;

/**
 * Confirmation dialog that shows a product's download size before it starts.
 */
public class ProductDownloadConfirmDialog extends AlertDialog {
    public ProductDownloadConfirmDialog(Context context, Product product, DialogInterface.OnClickListener onClickListener) {
        super(context, 0);
        String string;
        // FR codes and products for which isPaid is true get the free text; the others get the
        // purchased text.
        if (product.code.startsWith("FR") || product.isPaid()) {
            string = context.getString(R.string.product_free_download, SizeFormatter.format(product.totalSize, 2));
        } else {
            string = context.getString(R.string.product_purchased_download, SizeFormatter.format(product.totalSize, 2));
        }
        setMessage(string);
        setTitle(product.code);
        // -1 is the positive button and -2 the negative one; cancel only dismisses the dialog.
        setButton(-1, context.getString(android.R.string.ok), onClickListener);
        setButton(-2, context.getString(android.R.string.cancel), DismissClickListener.NO_OP);
    }
}
