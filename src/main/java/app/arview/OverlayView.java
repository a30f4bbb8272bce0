/*
 * Draws the AR overlay by handing each frame's canvas to the shared AR state. Any exception raised
 * while drawing goes to the activity's reportError.
 */
package app.arview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

public class OverlayView extends View {
  public AugmentedRealityActivity activity;

  public OverlayView(Context context)
  {
    super(context);
    new Paint();
    try
    {
      // If the context is not an AugmentedRealityActivity, the cast throws while activity is still
      // null, so reportError is called on a null reference.
      activity = (AugmentedRealityActivity) context;
      activity.throwIfFailed();
    }
    catch (Exception e)
    {
      activity.reportError(e);
    }
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    try
    {
      // Checked first, so a failure already recorded on the activity stops this frame before any
      // drawing.
      activity.throwIfFailed();

      // The canvas and its size are copied into the shared config on every frame, so a resized
      // view is picked up on the next draw.
      AugmentedRealityActivity.config.width = canvas.getWidth();
      AugmentedRealityActivity.config.height = canvas.getHeight();
      AugmentedRealityActivity.config.canvas = canvas;

      // setSize is called only until the state reports itself initialised.
      if (!AugmentedRealityActivity.state.initialized)
      {
        AugmentedRealityActivity.state.setSize(AugmentedRealityActivity.config.width, AugmentedRealityActivity.config.height);
      }

      AugmentedRealityActivity.state.draw(AugmentedRealityActivity.config);
    }
    catch (Exception e)
    {
      activity.reportError(e);
    }
  }
}
