package ui;

import app.location.LocationFinder;

/**
 * Work posted to the UI thread by a background task: kind tells what to do with target.
 * Kind 1: target is a LocationFinder.LocationTimeout whose provider search has ended; the
 * long-lived location listener is registered on the best provider found.
 */
public class UiTask implements Runnable {
    public final Object target;
    public final int kind;

    public UiTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kinds other than 1 do nothing.
        switch (kind) {
            case 1:
                ((LocationFinder.LocationTimeout) target).followBestProvider();
                break;
            default:
                break;
        }
    }
}
