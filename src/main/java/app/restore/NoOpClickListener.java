/*
 * A shared do-nothing button listener; pressing the button just lets the dialog close.
 */
package app.restore;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener
{
	public static final NoOpClickListener INSTANCE = new NoOpClickListener();

	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
