package app.arview;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Looks up camera and display methods by reflection, so the code still loads on platform versions
 * that lack them.
 */
public class CameraCompat {
  /** Method object for the Parameters.getSupportedPreviewSizes method. */
  public static Method getSupportedPreviewSizesMethod;

  /** Method object for the Display.getRotation method. */
  public static Method getRotationMethod;
  
  public static Object cachedRotation;

  static {
    // If either method is missing, its field stays null and calls on it throw, which the callers
    // catch.
    try {
      getSupportedPreviewSizesMethod = Camera.Parameters.class.getMethod("getSupportedPreviewSizes", new Class[] {});
      getRotationMethod = Display.class.getMethod("getRotation", new Class[] {});
    } catch (NoSuchMethodException ignored) {
    }
  };
  
  public static int getDisplayRotation(Activity activity) {

    try {
      // The rotation is read once and then cached for the life of the process, so later
      // orientation changes are not picked up.
      if (cachedRotation == null) {
        Display display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        cachedRotation = getRotationMethod.invoke(display);
      }
      if (cachedRotation != null) {
        return ((Integer) cachedRotation).intValue();
      }
    } catch (Exception e) {
    }

    // Returned whenever the rotation cannot be read.
    return Surface.ROTATION_90;
  }

  /**
   * Reads the supported preview sizes through reflection.
   * 
   * @param parameters the Camera parameters to check
   * @return list of supported Sizes, or null.
   */
  public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
    List<Camera.Size> llist = null; // the list being returned, or null
    try {
      Object result = getSupportedPreviewSizesMethod.invoke(parameters, new Object[] {});
      if (result != null) {
        llist = (List<Camera.Size>) result;
      }
    } catch (InvocationTargetException e) {
      // rethrow what the invoked method threw
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      } else if (cause instanceof Error) {
        throw (Error) cause;
      } else {
        throw new RuntimeException(e);
      }
    } catch (IllegalAccessException iae) {
    }
    return llist;
  }

}
