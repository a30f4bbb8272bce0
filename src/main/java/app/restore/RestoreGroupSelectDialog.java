/*
 * Builds the dialog where the user picks which updatable and downloadable products to restore,
 * with every product selected at first. Two boolean arrays hold the check state by list position.
 * ChildClickListener flips those flags and adjusts selectedSize, then updateSizeText shows the new
 * total and enables OK only when ConnectivityChecker.hasEnoughSpace accepts it. The inner adapter
 * draws the two lists as groups 0 and 1 from the same arrays. When both lists are empty, the
 * dialog shows only a message with an OK button, and its arrays, views and adapter stay null.
 */
package app.restore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evmerex.tabaccomapp.R;

import app.catalog.Product;
import app.catalog.ProductList;
import common.ConnectivityChecker;
import app.login.RestoreSelectionListener;
import app.ui.TrackActionsClickListener;
import format.SizeFormatter;

public class RestoreGroupSelectDialog extends AlertDialog
{
	public static final int DEFAULT_VALUE = 0;
	public Context context;
	public View dialogView;
	public TextView sizeText;
	public ExpandableListView listView;
	public ProductListAdapter adapter;
	/**
	 * Sum of the sizes of both lists, computed once in the constructor.
	 */
	public int totalBytes;
	/**
	 * Sum of the sizes of the checked products; it starts equal to totalBytes because every
	 * product starts checked.
	 */
	public int selectedSize;
	/**
	 * Entry i belongs to position i of the update list (group 0); downloadSelected does the same
	 * for the download list.
	 */
	public boolean[] productSelected = null;
	public boolean[] downloadSelected = null;

	@SuppressLint("InflateParams")
	public RestoreGroupSelectDialog(Context context, ProductList updatableItems, ProductList downloadableItems, DialogInterface.OnClickListener listener)
	{
		super(context);
		int i;
		totalBytes = 0;
		selectedSize = 0;
		this.context = context;
		// This early return leaves dialogView null, so updateSizeText must not be called on such a
		// dialog.
		if(updatableItems.isEmpty() && downloadableItems.isEmpty())
		{
			CharSequence message = context.getString(R.string.restore_dialog_message_unnecessary);
			this.setMessage(message);
			this.setButton(BUTTON_POSITIVE, this.context.getString(android.R.string.ok), NoOpClickListener.INSTANCE);
			return;
		}
		productSelected = new boolean[updatableItems.size()];
		i = 0;
		for(; i < productSelected.length; i += 1)
			productSelected[i] = true;
		downloadSelected = new boolean[downloadableItems.size()];
		i = 0;
		for(; i < downloadSelected.length; i += 1)
			downloadSelected[i] = true;
		// Worked example: updates of 3000 and 2000 bytes plus a 1000-byte download give totalBytes
		// 6000.
		for(Product product:updatableItems)
			totalBytes += product.totalSize;
		for(Product product:downloadableItems)
			totalBytes += product.totalSize;
		selectedSize = totalBytes;
		this.setTitle(R.string.restore_dialog_title);
		dialogView = getLayoutInflater().inflate(R.layout.dialog_restore_select, null);
		setView(dialogView);
		listView = dialogView.findViewById(R.id.expandableListViewRestoreSelectDialog);
		adapter = new ProductListAdapter(context, updatableItems, downloadableItems);
		listView.setAdapter(adapter);
		// The listener gets the same lists as the adapter, so child positions index the same
		// products.
		listView.setOnChildClickListener(new ChildClickListener(this, updatableItems, downloadableItems));
		dialogView.findViewById(R.id.buttonDialogRestoreSelectAll).setOnClickListener(new RestoreSelectionListener(this, 2));
		dialogView.findViewById(R.id.buttonDialogRestoreUnselectAll).setOnClickListener(new TrackActionsClickListener(this, 3));
		// Both buttons share the caller's listener, which tells them apart by the button value it
		// receives.
		this.setButton(BUTTON_POSITIVE, this.context.getString(android.R.string.ok), listener);
		this.setButton(BUTTON_NEGATIVE, this.context.getString(android.R.string.cancel), listener);
		// The positive button may not exist yet before the dialog is shown, which is why
		// updateSizeText checks it for null.
		updateSizeText();
		TextView availableSpaceView = dialogView.findViewById(R.id.textViewRestoreSelectDialogAvailableSpace);
		// Free space is measured on the app's external files directory, reached through
		// ConnectivityChecker.context rather than this dialog's context.
		String availableSpaceText = this.context.getString(R.string.AvailableSpace) + SizeFormatter.format(ConnectivityChecker.context.getExternalFilesDir(null).getUsableSpace(), 2);
		availableSpaceView.setText(availableSpaceText);
		return;
	}

	public final void updateSizeText()
	{
		// The label view is looked up on the first call and then cached.
		if(sizeText == null)
			sizeText = dialogView.findViewById(R.id.textViewRestoreSelectDialogSize);
		String sizeLabel = context.getString(R.string.SelectedSize) + SizeFormatter.format(selectedSize, 2);
		sizeText.setText(sizeLabel);
		// Rechecked on every selection change, so OK turns off as soon as the selected bytes no
		// longer fit.
		if(getButton(BUTTON_POSITIVE) != null)
			getButton(BUTTON_POSITIVE).setEnabled(ConnectivityChecker.hasEnoughSpace(selectedSize));
	}

	/**
	 * An inner class, so it reads the outer dialog's selection arrays directly.
	 */
	public class ProductListAdapter extends BaseExpandableListAdapter
	{
		public final LayoutInflater inflater;
		public final ProductList updateItems;
		public final ProductList downloadItems;

		/**
		 * Group 0 holds the updates, matching productSelected; group 1 the downloads.
		 */
		public ProductListAdapter(Context context, ProductList updateItems, ProductList downloadItems)
		{
			inflater = LayoutInflater.from(context);
			this.updateItems = updateItems;
			this.downloadItems = downloadItems;
		}

		@Override
		public Product getChild(int groupPosition, int childPosition)
		{
			Product product;
			// An unknown group is logged and yields null.
			switch(groupPosition)
			{
				case 0:
					product = updateItems.get(childPosition);
					break;
				case 1:
					product = downloadItems.get(childPosition);
					break;
				default:
					Log.e("ProductExpandableListAdapter", "groupPosition " + groupPosition + " not handled.");
					product = null;
					break;
			}
			return product;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Each id is the child's position within its own group.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			ChildViewHolder viewHolder;
			Product product;
			boolean checked;
			View view;
			// A new row view is inflated and given a holder in its tag; a recycled row reuses the
			// holder it already carries.
			if(convertView == null)
			{
				view = this.inflater.inflate(R.layout.dialog_product_list_row, parent, false);
				viewHolder = new ChildViewHolder();
				viewHolder.nameText = view.findViewById(R.id.textViewProductListRowName);
				viewHolder.sizeText = view.findViewById(R.id.textViewProductListRowSize);
				viewHolder.checkBox = view.findViewById(R.id.checkBoxProductListRow);
				view.setTag(viewHolder);
			}
			else
			{
				view = convertView;
				viewHolder = (ChildViewHolder)convertView.getTag();
			}
			product = getChild(groupPosition, childPosition);
			viewHolder.nameText.setText(product.code);
			// The displayed size comes from refreshSize(), not from the totalSize used in the
			// selected total.
			String sizeText = "(" + SizeFormatter.format(product.refreshSize(), 2) + ")";
			viewHolder.sizeText.setText(sizeText);
			CheckBox checkBox = viewHolder.checkBox;
			// The checkbox is set from the selection array on every redraw, so it shows the flag
			// ChildClickListener last flipped.
			switch(groupPosition)
			{
				case 0:
					checked = productSelected[childPosition];
					break;
				case 1:
					checked = downloadSelected[childPosition];
					break;
				default:
					Log.e("ProductExpandableListAdapter", "groupPosition " + groupPosition + " not handled.");
					checked = false;
					break;
			}
			checkBox.setChecked(checked);
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			int len;
			switch(groupPosition)
			{
				case 0:
					// Array lengths equal the list sizes set in the constructor.
					len = productSelected.length;
					break;
				case 1:
					len = downloadSelected.length;
					break;
				default:
					Log.e("ProductExpandableListAdapter", "groupPosition " + groupPosition + " not handled.");
					len = 0;
					break;
			}
			return len;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			ProductList list;
			switch(groupPosition)
			{
				case 0:
					list = updateItems;
					break;
				case 1:
					list = downloadItems;
					break;
				default:
					Log.e("ProductExpandableListAdapter", "groupPosition " + groupPosition + " not handled.");
					list = null;
					break;
			}
			return list;
		}

		@Override
		public int getGroupCount()
		{
			// Always two groups; an empty list simply gives its group zero children.
			return 2;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			GroupViewHolder viewHolder;
			String title;
			View view;
			if(convertView == null)
			{
				view = this.inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
				viewHolder = new GroupViewHolder();
				viewHolder.titleText = view.findViewById(android.R.id.text1);
				view.setTag(viewHolder);
			}
			else
			{
				view = convertView;
				viewHolder = (GroupViewHolder)convertView.getTag();
			}
			switch(groupPosition)
			{
				case 0:
					// The header formats its string resource with the group's item count.
					title = context.getString(R.string.restore_group_type_updatable, productSelected.length);
					break;
				case 1:
					title = context.getString(R.string.restore_group_type_downloable, downloadSelected.length);
					break;
				default:
					Log.e("ProductExpandableListAdapter", "groupPosition " + groupPosition + " not handled.");
					title = "";
					break;
			}
			viewHolder.titleText.setText(title);
			return view;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			// Children must be selectable for taps to reach ChildClickListener.
			return true;
		}

		/**
		 * Caches a row's views so a recycled row skips the findViewById lookups.
		 */
		public class ChildViewHolder
		{
			public TextView nameText;
			public TextView sizeText;
			public CheckBox checkBox;
		}

		public final class GroupViewHolder
		{
			public TextView titleText;
		}
	}
}
