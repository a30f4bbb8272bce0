/*
 * Callbacks that a delete confirmation host receives; DeleteConfirmDialogFragment requires its
 * activity to implement them.
 */
package app.ui;

public interface YesNoDialogListener {
    void onNo();

    void onYes();
}
