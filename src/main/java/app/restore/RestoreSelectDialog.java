/*
 * Checklist dialog for picking which products to restore, with every item ticked at start. It
 * keeps one selected flag per product and a running selectedSize. ItemToggleListener flips a flag,
 * adjusts the size, then calls updateSummary and refreshes the adapter, whose rows read the flags.
 * The OK button is enabled only while the selected size fits the free space.
 */
package app.restore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.catalog.Product;
import app.catalog.ProductList;
import common.ConnectivityChecker;
import format.SizeFormatter;
import app.login.RestoreSelectionListener;
import app.ui.ViewClickListener;

import com.evmerex.tabaccomapp.R;

public class RestoreSelectDialog extends AlertDialog {

	// STATI DEL DIALOG
	public final static int DEFAULT_STATE = 0;

	public TextView sizeText;
	public View dialogView;
	public Context context;
	public ListView listView;
	
	// STATO DI SELEZIONE DI OGNI PRODOTTO
	public boolean[] selected = null;
	/**
	 * Sum of totalSize over all products, fixed at construction.
	 */
	public int totalSize = 0;
	/**
	 * Bytes currently ticked; the toggle listener adds or subtracts each product's size.
	 */
	public int selectedSize = 0;
	
	// ADAPTER DELLA LISTA DEI PRODOTTI
	public ProductListAdapter adapter;

	@SuppressLint("InflateParams")
	public RestoreSelectDialog(final Context context, final ProductList products, final OnClickListener listener) {
		super(context);

		this.context = context;

		// SE NON CI SONO PRODOTTI DA SCARICARE MOSTRO SOLO UN MESSAGGIO
		if (products.size() == 0) {
			// With no products the constructor returns here, so selected, dialogView, listView and
			// adapter stay null and updateSummary must not be called.
			setMessage(context.getString(R.string.no_need_to_download));
			setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), DismissListener.NO_OP_LISTENER);

			return;
		}

		// SELEZIONO TUTTI I PRODOTTI DI DEFAULT
		selected = new boolean[products.size()];
		for (int i = 0; i < products.size(); ++i) selected[i] = true;

		for (Product product : products) {
			totalSize += product.totalSize;
		}
		// Everything starts ticked, so products of 10 and 30 bytes give 40 for both totalSize and
		// selectedSize.
		selectedSize = totalSize;
		setTitle(context.getString(R.string.select_restore));

		// Inflated with a null parent because setView attaches the view to the dialog.
		dialogView = getLayoutInflater().inflate(R.layout.dialog_recreate_select, null);
		setView(dialogView);

		// CREO L'ADAPTER PER L'OBJECT LIST
		listView = dialogView.findViewById(R.id.listViewRecreateSelectDialog);
		adapter = new ProductListAdapter(context, products);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemToggleListener(this, products));

		// LISTENER PER I BOTTONI SELEZIONA TUTTI E DESELEZIONA TUTTI
		dialogView.findViewById(R.id.buttonDialogRestoreSelectAll).setOnClickListener(new ViewClickListener(this, 1));
		dialogView.findViewById(R.id.buttonDialogRestoreUnselectAll).setOnClickListener(new RestoreSelectionListener(this, 1));

		// INTERCETTAZIONE DEI BOTTONI OK E CANCEL
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), listener);
		// OK and Cancel share one listener, which must tell them apart by the which argument;
		// RestoreChoiceListener acts only on BUTTON_POSITIVE.
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), listener);

		// AGGIORNAMENTO DEL ROW RIEPILOGATIVO
		updateSummary();

		// DIMENSIONE DELLO SPAZIO DISPONIBILE NELLA MEMORIA ESTERNA
		TextView textView = dialogView.findViewById(R.id.textViewRestoreSelectDialogAvailableSpace);
		// Shows the usable space of the app's external files directory, read through
		// ConnectivityChecker's static context.
		textView.setText(this.context.getString(R.string.AvailableSpace) + SizeFormatter.format(ConnectivityChecker.context.getExternalFilesDir(null).getUsableSpace(), 2));
	}

    // AGGIORNA I CONTENUTI DEL ROW RIEPILOGATIVO
    public void updateSummary() {
        // LA FINDVIEWBYID VIENE EFFETTUATA SOLO LA PRIMA VOLTA
        if (this.sizeText == null) {
            this.sizeText = this.dialogView.findViewById(R.id.textViewRestoreSelectDialogSize);
        }

        sizeText.setText(this.context.getString(R.string.SelectedSize) + SizeFormatter.format(this.selectedSize, 2));

        // AlertDialog buttons exist only once the dialog is created, so the call from the
        // constructor finds no button and skips this step; later toggles apply it.
        if (getButton(BUTTON_POSITIVE) != null) {
            // OK stays enabled only while ConnectivityChecker reports room for selectedSize.
            getButton(BUTTON_POSITIVE).setEnabled(ConnectivityChecker.hasEnoughSpace(this.selectedSize));
        }
    }

	/**
	 * Inner class so getView can read the dialog's selected flags; adapter positions match the
	 * indices of that array.
	 */
	public class ProductListAdapter extends ArrayAdapter<Product> {
		
		public final LayoutInflater inflater;
		
		public final ProductList products;
		
		public ProductListAdapter(final Context context, final ProductList products) {
			super(context, R.layout.special_product_list_row, products);

			this.products = products;
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			
			ProductRowHolder holder;
			
			// Rows are recycled: a view is inflated and its child views cached in a holder tag
			// only when no convertView is given.
			if (view == null) {
				// CREO LA VISTA DEL ROW
				view = inflater.inflate(R.layout.dialog_product_list_row, parent, false);
				
				holder = new ProductRowHolder();
				
				holder.nameText = view.findViewById(R.id.textViewProductListRowName);
				holder.sizeText = view.findViewById(R.id.textViewProductListRowSize);
				holder.checkBox = view.findViewById(R.id.checkBoxProductListRow);
				
				view.setTag(holder);
			} else {
				holder = (ProductRowHolder) view.getTag();
			}
			
			final Product product = products.get(position);
			
			// SETTO I VALORI ALL'INTERNO DELLE RISPETTIVE VISTE
			holder.nameText.setText(product.code);
			// The shown size is the value returned by refreshSize, recomputed each time the row is
			// bound.
			holder.sizeText.setText("(" + SizeFormatter.format(product.refreshSize(), 2) + ")");
			// The checkbox mirrors selected[position], so notifyDataSetChanged after a toggle
			// redraws the tick.
			holder.checkBox.setChecked(selected[position]);
			
			return view;
		}
		
	    /**
	     * Caches a row's child views so recycled rows skip findViewById.
	     */
	    private class ProductRowHolder {
	        TextView nameText;
	        TextView sizeText;
	        CheckBox checkBox;
	    }

	}

}
