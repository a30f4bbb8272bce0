/*
 * Shows the live camera image on a surface view by reacting to the surface's lifecycle callbacks.
 * surfaceCreated opens the camera and attaches it to the surface. surfaceChanged picks a preview
 * size for the new dimensions and starts the preview. surfaceDestroyed stops and releases the
 * camera. The camera field is shared by all three callbacks and is null whenever no camera is
 * held, and surfaceChanged returns early in that case.
 */
package app.arview;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{

    public SurfaceHolder holder;

    public Camera camera;

    public CameraPreview(Context context)
    {
        super(context);
        try
        {
            // If the context is not an AugmentedRealityActivity, this cast throws before the
            // callback is registered, and the exception is swallowed, so no surface callbacks
            // arrive.
            AugmentedRealityActivity activity = (AugmentedRealityActivity) context;
            holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height)
    {
        try
        {
            if (camera == null)
            {
                return; // no camera initialized yet
            }
            Camera.Parameters parameters = camera.getParameters();

            try
            {
                // choose a preview size no wider than the surface, preferring larger aspect ratios and widths
                List<Camera.Size> sizes = CameraCompat.getSupportedPreviewSizes(parameters);
                int resultWidth = 0;
                int resultHeight = 0;
                {
                    float targetRatio = (float) width / height;
                    float m = 0;
                    for (Camera.Size size : sizes)
                    {
                        int sizeWidth = size.width;
                        int sizeHeight = size.height;
                        float sizem = (float) sizeWidth / sizeHeight;
                        // The first test reduces to sizem >= m. A size therefore replaces the
                        // current pick when its ratio is at least as large, it fits the surface
                        // width, and it is at least as wide. Take an 800x480 surface with sizes
                        // 640x480, 800x480 and 1280x720: 640x480 is taken first, then 800x480
                        // replaces it, and 1280x720 is skipped because it is wider than 800.
                        if (targetRatio - sizem <= targetRatio - m && sizeWidth <= width && sizeWidth >= resultWidth)
                        {
                            resultWidth = sizeWidth;
                            resultHeight = sizeHeight;
                            m = sizem;
                        }
                    }
                }

                // if we found no matching sizes, fall back to a default
                if (resultWidth == 0 || resultHeight == 0)
                {
                    resultWidth = 480;
                    resultHeight = 320;
                }
                parameters.setPreviewSize(resultWidth, resultHeight);
            }
            catch (Exception e)
            {
                // fall back to a default size
                parameters.setPreviewSize(480, 320);
            }
            // If the camera rejects the parameters, the outer catch only prints the trace and the
            // preview is not started.
            camera.setParameters(parameters);
            camera.startPreview();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0)
    {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        try
        {
            // Any camera still held is released before opening again. Stop and release each sit in
            // their own try, so a failing stop still lets release run.
            if (camera != null)
            {
                try
                {
                    camera.stopPreview();
                }
                catch (Exception e)
                {
                }
                try
                {
                    camera.release();
                }
                catch (Exception e)
                {
                }
                camera = null;
            }
            camera = Camera.open();
            camera.setPreviewDisplay(arg0);
        }
        catch (Exception exception)
        {
            // Setting the field to null on failure makes surfaceChanged return early instead of
            // using a half-set-up camera.
            try
            {
                if (camera != null)
                {
                    try
                    {
                        camera.stopPreview();
                    }
                    catch (Exception e)
                    {
                    }
                    try
                    {
                        camera.release();
                    }
                    catch (Exception e)
                    {
                    }
                    camera = null;
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0)
    {
        try
        {
            if (camera != null)
            {
                try
                {
                    camera.stopPreview();
                }
                catch (Exception e)
                {
                }
                try
                {
                    camera.release();
                }
                catch (Exception e)
                {
                }
                // Clearing the field keeps a later surfaceCreated from releasing this camera a
                // second time.
                camera = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
