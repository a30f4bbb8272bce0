package app.ui;

/**
 * Base type of the delegate a map screen hands to its popups (see MapViewActivity2.ArActivityHolder).
 */
public abstract class BaseDelegate {
}
