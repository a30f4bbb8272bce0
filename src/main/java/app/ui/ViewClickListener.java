/*
 * Handles a view click by kind: kind 0 shows a camera popup above the clicked view, and any other
 * kind marks every entry of a restore selection dialog as selected.
 */
package app.ui;

import android.view.View;

import app.restore.RestoreSelectDialog;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ViewClickListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        // default is written first but only takes kinds other than 0, and case 0 never runs into
        // it.
        switch (this.kind) {
            default: {
                // Each flag is set, selectedSize is set to totalSize so the summary counts
                // everything, and then the list is refreshed; with an empty selected array, only
                // the size and summary change.
                final RestoreSelectDialog restoreSelectDialog = (RestoreSelectDialog) this.target;
                int n = 0;
                while (true) {
                    final boolean[] selected = restoreSelectDialog.selected;
                    if (n >= selected.length) {
                        break;
                    }
                    selected[n] = true;
                    ++n;
                }
                restoreSelectDialog.selectedSize = restoreSelectDialog.totalSize;
                restoreSelectDialog.updateSummary();
                restoreSelectDialog.adapter.notifyDataSetChanged();
                return;
            }
            case 0: {
                final CameraPopupWindow cameraPopupWindow = (CameraPopupWindow) this.target;
                // Moves the popup left by half of its own width and up so it sits above the
                // centre of the anchor view.
                final int xOffset = -cameraPopupWindow.getWidth() / 2;
                final int height = cameraPopupWindow.getHeight();
                // The y offset lifts the popup by its own height plus half the anchor's; for a 200
                // by 120 popup and an 80-high anchor, x is -100 and y is -(40 + 120) = -160.
                cameraPopupWindow.showAsDropDown(view, xOffset, -(view.getHeight() / 2 + height));
            }
        }
    }
}
