package app.ui;

/**
 * Base type of the delegate a map screen hands to its popups (see BaseMapViewActivity.ArActivityHolder).
 */
public abstract class BaseDelegate {
}
