package app.touch;

import android.view.MotionEvent;

/**
 * The layer that takes the touches meant for callouts (CalloutLayout).
 */
public interface TouchHandler {

    /**
     * As with View.onTouchEvent, true means the event was consumed.
     */
    boolean onTouchEvent(MotionEvent event);
}
