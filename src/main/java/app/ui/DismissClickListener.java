/*
 * Provides dialog button listeners that either dismiss the dialog they are attached to or ignore
 * the click, chosen by an integer kind. The shared DISMISS and NO_OP instances cover both kinds.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener DISMISS = new DismissClickListener(0);
    public static final DismissClickListener NO_OP = new DismissClickListener(1);

    private final int kind;

    public DismissClickListener(int kind) { this.kind = kind; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // A kind other than 0 or 1 matches no case, so the click is ignored, as with NO_OP.
            case 0: dismissClick(dialog, which); break;
            case 1: noOp(dialog, which); break;
        }
    }

    private static void dismissClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void noOp(final DialogInterface dialog, int which) {
        // Do nothing
    }
}
