package app.ui;

/**
 * Implemented by screens that can reload their content when asked.
 */
public interface Refreshable
{
	public void refresh();
}
