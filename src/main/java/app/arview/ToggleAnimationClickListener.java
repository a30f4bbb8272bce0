package app.arview;

import android.view.View;
import android.view.animation.Animation;

import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

/**
 * Toggles the panel between shown and hidden. The shown flag lives on the activity, so every
 * listener sharing that activity sees the same state.
 */
public final class ToggleAnimationClickListener implements View.OnClickListener
{
  public final AugmentedRealityActivity activity;
  public final View view;
  public final Animation hideAnimation;
  public final Animation showAnimation;

  public ToggleAnimationClickListener(AugmentedRealityActivity activity, View v, Animation hideAnimation, Animation showAnimation) {
    this.activity = activity;
    this.view = v;
    this.hideAnimation = hideAnimation;
    this.showAnimation = showAnimation;
  }

  @Override
  public final void onClick(View aView)
  {
    // The flag flips right after starting the animation, not when it ends.
    if (activity.filterBarShown)
    {
      view.startAnimation(hideAnimation);
      activity.filterBarShown = false;
    }
    else
    {
      view.startAnimation(showAnimation);
      activity.filterBarShown = true;
    }
  }
}
