package app.restore;

import android.content.DialogInterface;

/**
 * A button listener that leaves the dialog to close by itself; being stateless, one shared
 * instance is enough.
 */
public final class DismissListener implements DialogInterface.OnClickListener {
	
	// ISTANZA SINGLETON, LA CLASSE NON ESPONE ALCUN VALORE REALMENTE VARIABILE
	public final static DismissListener NO_OP_LISTENER = new DismissListener();
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	}

}
