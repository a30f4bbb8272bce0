/*
 * Flips a product's check state in the restore selection dialog when a row of its expandable list
 * is tapped, and keeps the dialog's selected byte total in step. Group 0 maps to the update list
 * and productSelected, group 1 to the download list and downloadSelected. After each flip it
 * refreshes the size label and redraws the rows.
 */
package app.restore;

import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import app.catalog.ProductList;

public final class ChildClickListener implements ExpandableListView.OnChildClickListener
{
	public final RestoreGroupSelectDialog dialog;
	public final ProductList updateList;
	public final ProductList downloadList;

	@Override
	public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
	{
		RestoreGroupSelectDialog selectDialog = dialog;
		// Defaults to the download list; only group 0 switches it to the update list.
		ProductList items = downloadList;

		boolean overrideDefaultAction = true;
		boolean[] selectedArray;
		switch(groupPosition)
		{
			case 0:
				selectedArray = selectDialog.productSelected;
				items = updateList;
				break;
			case 1:
				selectedArray = selectDialog.downloadSelected;
				break;
			default:
				Log.e("ProductExpandableListAdapter", "groupPosition " + groupPosition + " not handled.");
				// Returning false leaves the tap to the list view's default handling.
				return false;
		}
		// XOR with true flips the flag.
		selectedArray[childPosition] ^= true;
		// Worked example: unchecking a 5000-byte product subtracts 5000, checking it again adds
		// 5000, so the total stays the sum of checked rows.
		selectDialog.selectedSize += items.get(childPosition).totalSize * (selectedArray[childPosition]?1:-1);
		selectDialog.updateSizeText();
		// The redraw makes getChildView re-read the flipped flag, so the checkbox matches it.
		selectDialog.adapter.notifyDataSetChanged();
		return overrideDefaultAction;
	}

	public ChildClickListener(RestoreGroupSelectDialog dialog, ProductList updateList, ProductList downloadList)
	{
		this.dialog = dialog;
		this.updateList = updateList;
		this.downloadList = downloadList;
	}
}
