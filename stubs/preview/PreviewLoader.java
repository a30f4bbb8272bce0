// Replacement for the pinch-zoom helper the product preview used (PhotoView's PhotoViewAttacher:
// a constructor taking the ImageView, and update() named refresh() here), which is not served.
// It fits the image into the view, then lets the user zoom with two fingers (1x to 4x), pan with
// one finger and double-tap to go back to the fitted image.
package preview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PreviewLoader implements View.OnTouchListener, View.OnLayoutChangeListener {

	/**
	 * PhotoView's attacher stops at 3x by default; the ceiling here is 4x.
	 */
	private static final float MAX_ZOOM = 4f;

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public PreviewLoader(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float current = zoom();
						float factor = detector.getScaleFactor();
						float target = Math.max(1f, Math.min(MAX_ZOOM, current * factor));
						factor = target / current;
						zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						apply();
						return true;
					}
				});
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				zoomMatrix.postTranslate(-distanceX, -distanceY);
				apply();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// PhotoView steps the zoom up on a double tap; here it only returns to the fitted
				// image.
				zoomMatrix.reset();
				apply();
				return true;
			}
		});
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		refresh();
	}

	/** Fits the current image into the view again, at zoom 1. */
	public void refresh() {
		zoomMatrix.reset();
		Drawable drawable = imageView.getDrawable();
		int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		baseMatrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (imageView.getDrawable() == null)
			return false;
		if (view.getParent() != null)
			view.getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || zoom() > 1f);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			refresh();
	}

	private float zoom() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Keeps the zoomed image over the view (no empty border while zoomed in), then shows it. */
	private void apply() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
			float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
			float dx = correction(rect.left, rect.right, viewWidth);
			float dy = correction(rect.top, rect.bottom, viewHeight);
			if (dx != 0 || dy != 0) {
				zoomMatrix.postTranslate(dx, dy);
				drawMatrix.postTranslate(dx, dy);
			}
		}
		imageView.setImageMatrix(drawMatrix);
	}

	/** Shift that centres an edge pair smaller than the view, or removes a gap at either side. */
	private static float correction(float start, float end, float size) {
		float length = end - start;
		if (length <= size)
			return (size - length) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
