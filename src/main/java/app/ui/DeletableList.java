package app.ui;

/**
 * Implemented by list screens that delete the item last long-pressed, once the user confirms.
 */
public interface DeletableList
{
	/**
	 * Takes no argument, so each implementation must remember for itself which item was
	 * long-pressed.
	 */
	public void deleteSelected();
}
