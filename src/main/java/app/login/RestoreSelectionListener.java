package app.login;

import android.view.View;

import app.restore.RestoreSelectDialog;
import app.restore.RestoreGroupSelectDialog;

/**
 * Select-all / unselect-all buttons of the restore dialogs; kind picks the dialog type of target.
 * Kind 1 clears every row of a RestoreSelectDialog; kind 2 selects every row of both groups of a
 * RestoreGroupSelectDialog.
 */
public final class RestoreSelectionListener implements View.OnClickListener {
	public final Object target;
	public final int kind;

	public RestoreSelectionListener(Object target, int kind) {
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void onClick(View view) {
		switch (kind) {
			case 1: {
				RestoreSelectDialog dialog = (RestoreSelectDialog) target;
				for (int i = 0; i < dialog.selected.length; i++)
					dialog.selected[i] = false;
				// Nothing selected, so the selected size drops to 0 and the summary follows.
				dialog.selectedSize = 0;
				dialog.updateSummary();
				// Redraws the rows so their check boxes match the arrays.
				dialog.adapter.notifyDataSetChanged();
				return;
			}
			// Every kind other than 1 lands here; the cast fails if target is not a
			// RestoreGroupSelectDialog.
			default: {
				RestoreGroupSelectDialog dialog = (RestoreGroupSelectDialog) target;
				for (int i = 0; i < dialog.productSelected.length; i++)
					dialog.productSelected[i] = true;
				for (int i = 0; i < dialog.downloadSelected.length; i++)
					dialog.downloadSelected[i] = true;
				// Everything selected, so the selected size equals the total of both groups.
				dialog.selectedSize = dialog.totalBytes;
				dialog.updateSizeText();
				dialog.adapter.notifyDataSetChanged();
			}
		}
	}
}
