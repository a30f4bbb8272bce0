package app.arview;

import android.view.View;
import android.view.animation.Animation;

import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

/**
 * Toggles the panel between shown and hidden. The collapsed flag lives on the activity, so every
 * listener sharing that activity sees the same state.
 */
public final class ToggleAnimationClickListener implements View.OnClickListener
{
  public final AugmentedRealityActivity activity;
  public final View view;
  public final Animation showAnimation;
  public final Animation hideAnimation;

  public ToggleAnimationClickListener(AugmentedRealityActivity activity, View v, Animation showAnimation, Animation hideAnimation) {
    this.activity = activity;
    this.view = v;
    this.showAnimation = showAnimation;
    this.hideAnimation = hideAnimation;
  }

  @Override
  public final void onClick(View aView)
  {
    // The flag flips right after starting the animation, not when it ends.
    if (activity.collapsed)
    {
      view.startAnimation(showAnimation);
      activity.collapsed = false;
    }
    else
    {
      view.startAnimation(hideAnimation);
      activity.collapsed = true;
    }
  }
}
