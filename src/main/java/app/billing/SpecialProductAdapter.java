/*
 * List adapter for a fixed set of special products. Each row shows a name, a description, a
 * drawable and a price or status label, all chosen by the product code. The labels and the price
 * text are read once in the constructor, the price from the activity's preferences with "..." as
 * the default. Rows reuse their views through ViewHolder tags, and item ids are taken from the
 * hash of each product code.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmerex.tabaccomapp.R;

import app.catalog.Product;
import app.catalog.ProductList;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import reporting.ErrorReporter;

public class SpecialProductAdapter extends BaseAdapter {

	/**
	 * The context must be an Activity, because the constructor casts it to read the activity's
	 * preferences.
	 */
	public SpecialProductAdapter(final Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.freeLabel = context.getString(R.string.free_download);
		this.touchLabel = context.getString(R.string.touch_to_view);
		// Until a price has been stored under this key, unpurchased paid items show "..."; the
		// field is not final, so it can be replaced later.
		this.priceText = ((Activity) context).getPreferences(Context.MODE_PRIVATE).getString("pref_key_special_product_price", "...");
		this.imageLoader = Picasso.get();
	}

	@Override
	public int getCount() {
		return this.products.size();
	}

	@Override
	public Object getItem(final int position) {
		return this.products.get(position);
	}

	@Override
	public long getItemId(final int position) {
		final Product product = this.products.get(position);
		// The id is the code's hash widened to long, so two products with the same code get the
		// same id.
		final int hashCode = product.code.hashCode();
		final long id = (long) hashCode;
		return id;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		int resourceId = -1;
		// A new row is inflated and its views are looked up once into a holder; a recycled row
		// reuses the holder from its tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.special_product_list_row, parent, false);
			holder = new ViewHolder();
			holder.image = convertView.findViewById(R.id.imageViewSpecialProductListRow);
			holder.name = convertView.findViewById(R.id.textViewSpecialProductListRowName);
			holder.description = convertView.findViewById(R.id.textViewSpecialProductListRowDescription);
			holder.price = convertView.findViewById(R.id.textViewSpecialProductListRowPrice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Product product = this.products.get(position);

		String nameString;
		final String descriptionString;

		// touchLabel stays as the price for purchased paid items and for downloaded free items.
		String priceString = this.touchLabel;

		// A null entry gets an empty row with the launcher icon, and the list contents are
		// reported.
		if (product == null) {
			nameString = "";
			descriptionString = "";
			resourceId = R.drawable.ic_launcher;
			ErrorReporter.getInstance().report(new UnsupportedOperationException("Cannot get at " + position + " from " + this.products));
		} else {
			switch (product.code) {
				case "SPSILE":
					nameString = this.context.getString(R.string.sile);
					descriptionString = this.context.getString(R.string.sile_dettaglio);
					resourceId = R.drawable.sile;
					// An unpurchased paid item shows the stored price. Once purchased, the name
					// gains a second line; for SPSILE it becomes the sile string, a newline, and
					// the acquistata string.
					if (!product.purchased) {
						priceString = this.priceText;
					} else {
						nameString += "\n" + this.context.getString(R.string.acquistata);
					}
					break;
				case "STE100":
					nameString = this.context.getString(R.string.fvg);
					descriptionString = this.context.getString(R.string.stradale) + " (E100)";
					resourceId = R.drawable.friuli;
					if (!product.purchased) {
						priceString = this.priceText;
					} else {
						nameString += "\n" + this.context.getString(R.string.acquistata);
					}
					break;
				case "STW100":
					nameString = this.context.getString(R.string.dolomiti);
					descriptionString = this.context.getString(R.string.stradale) + " (W100)";
					resourceId = R.drawable.dolomiti;
					if (!product.purchased) {
						priceString = this.priceText;
					} else {
						nameString += "\n" + this.context.getString(R.string.acquistata);
					}
					break;
				case "FRE02G":
					nameString = this.context.getString(R.string.cortina);
					descriptionString = "1:25.000";
					resourceId = R.drawable.free;
					// Free items show the free label until they are downloaded, then fall back to
					// touchLabel.
					if (!product.downloaded) {
						priceString = this.freeLabel;
					}
					break;
				case "FRE13G":
					nameString = this.context.getString(R.string.tarvisio);
					descriptionString = "1:25.000";
					resourceId = R.drawable.free;
					if (!product.downloaded) {
						priceString = this.freeLabel;
					}
					break;
				case "FRW10N":
					nameString = this.context.getString(R.string.rivadelgarda);
					descriptionString = "1:25.000";
					resourceId = R.drawable.free;
					if (!product.downloaded) {
						priceString = this.freeLabel;
					}
					break;
				// An unknown code gets an empty row with the launcher icon and is reported, so one
				// bad product does not break the list.
				default:
					nameString = "";
					descriptionString = "";
					resourceId = R.drawable.ic_launcher;
					ErrorReporter.getInstance().report(new Exception("Unhandled special code " + product.code));
			}
		}

		holder.name.setText(nameString);
		holder.description.setText(descriptionString);

        final Picasso imageLoader = this.imageLoader;
        
        // resourceId starts at -1 and every branch above sets a drawable, so this rejects only a
        // resource id that is itself zero.
        if (resourceId == 0) {
            throw new IllegalArgumentException("Resource ID must not be zero.");
        }
        RequestCreator request = imageLoader.load(resourceId);
        // Picasso loads the drawable into the row's image without a completion callback.
        request.into(holder.image, null);

		holder.price.setText(priceString);

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public final String freeLabel;

	public final Picasso imageLoader;

	public final String touchLabel;

	public String priceText;

	public final Context context;

	public final LayoutInflater inflater;

	/**
	 * getCount, getItem, getItemId and getView all read from this list.
	 */
	public final ProductList products = new ProductList(6);

	/**
	 * Holds the four row views found when the row is inflated, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {

		public TextView name;

		public TextView description;

		public ImageView image;

		public TextView price;
	}
}
