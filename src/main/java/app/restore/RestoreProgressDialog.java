/*
 * Progress dialog for fetching product info that starts indeterminate, so the first progress
 * update can switch it to a bar and set its maximum.
 */
package app.restore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evmerex.tabaccomapp.R;

public class RestoreProgressDialog extends ProgressDialog {

	public RestoreProgressDialog(final Context context, final OnClickListener cancelListener) {
		super(context);

		// TITOLO DEL RECUPERO INFORMAZIONI PRODOTTI
		setTitle(context.getString(R.string.fetch_products_info));

		setProgressStyle(STYLE_HORIZONTAL);
		setIndeterminate(true);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), cancelListener);
		setCanceledOnTouchOutside(false);
	}
	
	@Override
	public void onBackPressed() {
		// Back is routed to the Cancel button's listener instead of a plain cancel, so both paths
		// cancel the task the same way.
		this.getButton(DialogInterface.BUTTON_NEGATIVE).callOnClick();
	}
}
