package app.map.view;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Two-dimensional scroll container over a map content of contentWidth x contentHeight pixels
 * (unscaled), shown multiplied by scaleFactor. Every layer added with addLayer covers the whole
 * scaled content. Touch gestures are reported to touchListeners, pinch steps and scroll changes
 * to scaleListeners; all points are in content pixels (scaled, scroll offset included).
 */
public class MapViewBase extends ViewGroup {

    /**
     * Gestures on the map. Points are in scaled content pixels.
     */
    public interface MapTouchListener {
        void onTap();

        void onPress(Point position);

        void onClick(Point position);

        void onDown(Point position);

        void onUp(Point position);

        void onDragStart(Point position);

        void onRelease(Point position);

        void onLongPress(Point position);

        void onFling(Point position);

        void onPan(Point oldPoint, Point newPoint);
    }

    /**
     * Scale and scroll changes. Scale values are absolute, not ratios.
     */
    public interface MapScaleListener {
        void onScaleIdle();

        void onScrollChanged(int dx, int dy);

        void onScaleStart(double scale);

        void onScale(double scale);

        void onScaleEnd(double scale);
    }

    public final Collection<MapTouchListener> touchListeners = new ArrayList<MapTouchListener>();
    public final Collection<MapScaleListener> scaleListeners = new ArrayList<MapScaleListener>();

    /** Fling and animated scrolls; a started scroll redraws the view until it ends. */
    public final Scroller scroller;

    /** True from a fling until its scroll has ended. */
    public boolean flinging;

    /** Unscaled content size. */
    public int contentWidth, contentHeight;

    /** Content size multiplied by the current scale; the layers have this size. */
    public int scaledWidth, scaledHeight;

    /** The current scale. */
    public double scaleFactor = 1.0;

    /** Set by callers that keep their own minimum scale. */
    public boolean scaleFixed;

    /** Minimum scale. */
    public double minScale = 0.0;

    /** Maximum scale. */
    public double maxScale = Double.POSITIVE_INFINITY;

    /** The scale reset() restores; callers apply it with setScale. */
    public double currentScale = 1.0;

    /** The content point kept in the middle of the view, in scaled content pixels. */
    public final Point centerPoint = new Point(0, 0);

    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    public boolean dragging;
    public boolean longPressed;
    public final Point lastTouch = new Point();

    public MapViewBase(Context context) {
        super(context);
        // ViewGroups skip their own drawing by default; this turns it on.
        setWillNotDraw(false);
        // Layers are larger than the view, so they are clipped to its bounds.
        setClipChildren(true);

        scroller = new Scroller(context) {
            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                super.startScroll(startX, startY, dx, dy, duration);
                // A plain Scroller only computes positions; the redraw starts the computeScroll
                // loop that moves the view.
                postInvalidateOnAnimation();
            }
        };

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling where it is.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                // Per-gesture flags start over at every touch down.
                flinging = false;
                dragging = false;
                longPressed = false;
                Point p = contentPoint(e);
                lastTouch.set(p.x, p.y);
                for (MapTouchListener l : touchListeners) {
                    l.onDown(p);
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Point p = contentPoint(e);
                for (MapTouchListener l : touchListeners) {
                    l.onPress(p);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Point p = contentPoint(e);
                for (MapTouchListener l : touchListeners) {
                    // Every listener gets onTap before any listener gets onClick.
                    l.onTap();
                }
                for (MapTouchListener l : touchListeners) {
                    l.onClick(p);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    // the pinch moves the map
                    return false;
                }
                Point p = contentPoint(e2);
                if (!dragging) {
                    dragging = true;
                    for (MapTouchListener l : touchListeners) {
                        l.onDragStart(p);
                    }
                }
                // old and new finger positions, both on the content as it lay before this step
                Point old = new Point(lastTouch);
                // Fractions of a pixel are dropped; scrollTo keeps the result inside the content.
                scrollBy((int) distanceX, (int) distanceY);
                Point now = contentPoint(e2);
                // Stored after the scroll, so the next step starts from it. E.g. finger 100 to 90
                // on screen, scroll 0 to 10: p = 90, lastTouch = 100.
                lastTouch.set(now.x, now.y);
                for (MapTouchListener l : touchListeners) {
                    l.onPan(old, p);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressed = true;
                Point p = contentPoint(e);
                for (MapTouchListener l : touchListeners) {
                    l.onLongPress(p);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flinging = true;
                // Velocities are negated because the scroll offset moves opposite to the finger;
                // the bounds keep the fling on the content.
                scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
                        0, maxScrollX(getWidth()), 0, maxScrollY(getHeight()));
                postInvalidateOnAnimation();
                Point p = contentPoint(e2);
                for (MapTouchListener l : touchListeners) {
                    l.onFling(p);
                }
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                flinging = false;
                for (MapScaleListener l : scaleListeners) {
                    l.onScaleStart(scaleFactor);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous event, so it is multiplied
                // onto the current absolute scale.
                double s = clampScale(scaleFactor * detector.getScaleFactor());
                applyScale(s, detector.getFocusX(), detector.getFocusY());
                for (MapScaleListener l : scaleListeners) {
                    l.onScale(s);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                for (MapScaleListener l : scaleListeners) {
                    // Reports the clamped scale actually applied, not the gesture's raw value.
                    l.onScaleEnd(scaleFactor);
                }
            }
        });
    }

    /** Event position in scaled content pixels. */
    public final Point contentPoint(MotionEvent e) {
        // Fractional touch positions are truncated.
        return new Point((int) e.getX() + getScrollX(), (int) e.getY() + getScrollY());
    }

    /**
     * Adds a layer that covers the whole scaled content.
     */
    public void addLayer(View layer) {
        addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public double getScale() {
        return scaleFactor;
    }

    /**
     * Sets the scale, limited to minScale ... maxScale, keeping the middle of the view in
     * place, and reports it to the scale listeners as the end of a scale change.
     */
    public void setScale(double scale) {
        double s = clampScale(scale);
        // The middle of the view is used as the focus.
        applyScale(s, getWidth() * 0.5f, getHeight() * 0.5f);
        for (MapScaleListener l : scaleListeners) {
            l.onScaleEnd(s);
        }
    }

    /**
     * Back to the start: no scroll running, the origin in view, currentScale 1.
     */
    public void reset() {
        // Only currentScale changes here; scaleFactor and the layer sizes stay until setScale is
        // called.
        scroller.forceFinished(true);
        flinging = false;
        currentScale = 1.0;
        centerPoint.set(0, 0);
        // The origin always lies inside the content, so the clamp is bypassed.
        super.scrollTo(0, 0);
    }

    public final double clampScale(double scale) {
        // If minScale exceeds maxScale, minScale wins.
        return Math.max(minScale, Math.min(maxScale, scale));
    }

    /**
     * Changes the scale; the content point under (focusX, focusY) stays where it is on screen.
     */
    public void applyScale(double scale, float focusX, float focusY) {
        double old = scaleFactor;
        scaleFactor = scale;
        currentScale = scale;
        scaledWidth = (int) (contentWidth * scale);
        scaledHeight = (int) (contentHeight * scale);
        // An old scale of 0 would divide by zero, so it counts as no change.
        double ratio = old > 0 ? scale / old : 1.0;
        // E.g. scroll 100, focus 50, scale 1 to 2: content point 150 becomes 300, so the new
        // scroll is 250.
        int x = (int) Math.round((getScrollX() + focusX) * ratio - focusX);
        int y = (int) Math.round((getScrollY() + focusY) * ratio - focusY);
        // The scaled sizes are already set, so the clamp in scrollTo uses the new content bounds.
        applyContentSize();
        scrollTo(x, y);
        // Before layout the view has no size to derive the middle from, so the stored centre is
        // scaled instead.
        if (getWidth() == 0 || getHeight() == 0) {
            centerPoint.set((int) (centerPoint.x * ratio), (int) (centerPoint.y * ratio));
        } else {
            centerPoint.set(getScrollX() + getWidth() / 2, getScrollY() + getHeight() / 2);
        }
    }

    /**
     * Lays the layers out again after contentWidth/Height or scaledWidth/Height changed.
     */
    public void applyContentSize() {
        requestLayout();
        invalidate();
        // Pulls the current scroll back inside content that may have shrunk.
        scrollTo(getScrollX(), getScrollY());
    }

    public final int maxScrollX(int viewWidth) {
        // Content smaller than the view gives 0, so it cannot scroll.
        return Math.max(0, scaledWidth - viewWidth);
    }

    public final int maxScrollY(int viewHeight) {
        return Math.max(0, scaledHeight - viewHeight);
    }

    /**
     * Scrolls, kept inside the scaled content.
     */
    @Override
    public void scrollTo(int x, int y) {
        int nx = Math.max(0, Math.min(x, maxScrollX(getWidth())));
        int ny = Math.max(0, Math.min(y, maxScrollY(getHeight())));
        super.scrollTo(nx, ny);
    }

    /** True when the point (scaled content pixels) lies on the content. */
    public boolean isInside(Point p) {
        // Both edges count as inside, so scaledWidth itself is still on the content.
        return p.x >= 0 && p.y >= 0 && p.x <= scaledWidth && p.y <= scaledHeight;
    }

    /** Moves the point onto the content. */
    public void clampPoint(Point p) {
        p.x = Math.max(0, Math.min(p.x, scaledWidth));
        p.y = Math.max(0, Math.min(p.y, scaledHeight));
    }

    /** Keeps this content point in the middle of the view, also when the view size changes. */
    public void setCenterPoint(Point p) {
        // Only stored; it acts on the next size change, and any scroll before that replaces it.
        centerPoint.set(p.x, p.y);
    }

    /** Scrolls so that the point is the top-left corner of the view. */
    public void setScrollPoint(Point p) {
        scrollTo(p.x, p.y);
    }

    /**
     * Scrolls so that the point is in the middle of a view of viewWidth x viewHeight pixels; the
     * size is passed because the view may not be laid out yet. With keepInside the view stays on
     * the content.
     */
    public void showPointAt(Point p, int viewWidth, int viewHeight, boolean keepInside) {
        centerPoint.set(p.x, p.y);
        int x = p.x - viewWidth / 2;
        int y = p.y - viewHeight / 2;
        if (keepInside) {
            x = Math.max(0, Math.min(x, maxScrollX(viewWidth)));
            y = Math.max(0, Math.min(y, maxScrollY(viewHeight)));
        }
        // Bypasses the clamp in scrollTo, so without keepInside the view may leave the content.
        super.scrollTo(x, y);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame moves to the scroller's position and asks for the next frame until the
            // scroll ends.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (flinging) {
            // Cleared so that onScaleIdle fires once per fling.
            flinging = false;
            for (MapScaleListener l : scaleListeners) {
                l.onScaleIdle();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Before layout the size is 0, so the stored centre is left alone.
        if (getWidth() > 0 && getHeight() > 0) {
            centerPoint.set(l + getWidth() / 2, t + getHeight() / 2);
        }
        for (MapScaleListener listener : scaleListeners) {
            // Listeners get the change since the last scroll, not the new offset.
            listener.onScrollChanged(l - oldl, t - oldt);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the content point that was in the middle stays in the middle
        scrollTo(centerPoint.x - w / 2, centerPoint.y - h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector goes first, so isInProgress is already current when onScroll runs.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            Point p = contentPoint(event);
            // onRelease only ends a long press; onUp follows for every lift.
            if (longPressed) {
                longPressed = false;
                for (MapTouchListener l : touchListeners) {
                    l.onRelease(p);
                }
            }
            dragging = false;
            for (MapTouchListener l : touchListeners) {
                l.onUp(p);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            longPressed = false;
        }
        // Every touch is consumed so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Layers are measured at the scaled content size, not the view size; scrolling moves them
        // inside the view.
        int cw = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(cw, ch);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, scaledWidth, scaledHeight);
            }
        }
    }
}
