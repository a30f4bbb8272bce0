/*
 * Hosts one SurfaceView for the camera preview and fits it to a supported preview size. onMeasure
 * picks previewSize from supportedSizes by closeness to the measured view. onLayout then centres
 * the surface, letterboxed to that size's aspect. The surface callbacks start the preview on the
 * camera field, which callers set together with supportedSizes.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

import reporting.ErrorReporter;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    public Camera camera;
    public SurfaceHolder holder;
    /**
     * Chosen in onMeasure; while null, onLayout uses the view's own aspect.
     */
    public Camera.Size previewSize;
    public List<Camera.Size> supportedSizes;

    public CameraPreview(Context context) {
        super(context);

        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView);

        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Older devices need push buffers for a camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width;
        int height;

        if (changed && getChildCount() > 0) {
            View child = getChildAt(0);
            width = right - left;
            height = bottom - top;

            int previewW;
            int previewH;
            if (previewSize != null) {
                previewW = previewSize.width;
                previewH = previewSize.height;
            } else {
                previewW = width;
                previewH = height;
            }

            // Cross-multiplying compares width/height with previewW/previewH without division. For
            // a 1080x1920 view and a 1920x1080 preview, 1166400 < 3686400, so the surface spans
            // the full width at height 1166400 / 1920 = 607, centred vertically.
            int previewWfull = width * previewH;
            int previewHfull = height * previewW;
            // A view wider than the preview aspect gets full height and a narrower, horizontally
            // centred width.
            if (previewWfull > previewHfull) {
                previewWfull = previewHfull / previewH;
                child.layout((width - previewWfull) / 2, 0, (width + previewWfull) / 2, height);
            } else {
                previewH = previewWfull / previewW;
                child.layout(0, (height - previewH) / 2, width, (height + previewH) / 2);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (supportedSizes != null) {
            double targetRatio = (double) width / height;
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            if (supportedSizes != null) {
                double minHeightDiff = Double.MAX_VALUE;
                for (Camera.Size size : supportedSizes) {
                    double aspectRatio = (double) size.width / size.height;
                    // Sizes whose aspect is more than 0.117 from the view's are skipped; among the
                    // rest, the height nearest the view's height wins.
                    if (Math.abs(aspectRatio - targetRatio) > 0.117) {
                        continue;
                    }

                    if (Math.abs(size.height - height) < minHeightDiff) {
                        optimalSize = size;
                        minHeightDiff = Math.abs(size.height - height);
                    }
                }

                // If no size is within that tolerance, the nearest height is taken whatever its
                // aspect.
                if (optimalSize == null) {
                    for (Camera.Size size : supportedSizes) {
                        if (Math.abs(size.height - height) < minDiff) {
                            optimalSize = size;
                            minDiff = Math.abs(size.height - height);
                        }
                    }
                }
            }

            // Stays null when supportedSizes is empty.
            previewSize = optimalSize;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing can be shown until the surface exists.
        if (this.holder.getSurface() == null) {
            return;
        }
        if (camera == null) {
            return;
        }

        // The preview is stopped before its size is changed.
        try {
            camera.stopPreview();
        } catch (Exception exception) {
            // a failure to stop the preview is ignored
        }

        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(params);
        // Triggers onLayout again so the surface is re-fitted to the chosen size.
        requestLayout();

        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception exception) {
            ErrorReporter.getInstance().report(exception);
            exception.getMessage();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If no camera is set yet, the preview starts later in surfaceChanged.
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException exception) {
            ErrorReporter.getInstance().report(exception);
            Log.e("CameraPreview", "IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
