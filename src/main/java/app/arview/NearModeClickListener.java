/*
 * Switches the shared AR state to the NEAR range on click. The change is wrapped in the activity's
 * onModeChanging and onModeChanged calls. Afterwards only the near button shows the active
 * drawable, and all three filter buttons are enabled.
 */
package app.arview;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.evmerex.tabaccomapp.augmentedreality.ARState;
import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

public final class NearModeClickListener implements View.OnClickListener
{
  public final AugmentedRealityActivity activity;
  public final Drawable activeDrawable;
  public final Drawable inactiveDrawable;

  public NearModeClickListener(AugmentedRealityActivity activity, Drawable activeDrawable, Drawable inactiveDrawable) {
    this.activity = activity;
    this.activeDrawable = activeDrawable;
    this.inactiveDrawable = inactiveDrawable;
  }

  @Override
  public final void onClick(View v)
  {
    ARState state = AugmentedRealityActivity.state;
    // Nothing happens if the state is missing or already NEAR, so repeated taps do not re-run the
    // mode hooks.
    if (state != null && state.range != ARState.Range.NEAR)
    {
      // onModeChanging runs before the range changes and onModeChanged after it, the same bracket
      // the other range listeners use.
      activity.onModeChanging();
      AugmentedRealityActivity.state.setRange(ARState.Range.NEAR);
      activity.onModeChanged();
      activity.nearButton.setCompoundDrawablesWithIntrinsicBounds(activeDrawable, null, null, null);
      activity.infiniteButton.setCompoundDrawablesWithIntrinsicBounds(inactiveDrawable, null, null, null);
      activity.farButton.setCompoundDrawablesWithIntrinsicBounds(inactiveDrawable, null, null, null);
      activity.mediumButton.setCompoundDrawablesWithIntrinsicBounds(inactiveDrawable, null, null, null);
      activity.abitatiButton.setEnabled(true);
      activity.rifugiButton.setEnabled(true);
      activity.cimeButton.setEnabled(true);
    }
  }
}
