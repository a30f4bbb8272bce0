/*
 * Toggles the ABITATO filter in the shared AR state on each click and recolours the clicked button
 * to match; a single static instance can serve any number of buttons.
 */
package app.arview;

import android.view.View;

import sources.DataSourceEntry;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

public final class AbitatoFilterClickListener implements View.OnClickListener
{
  public static final AbitatoFilterClickListener instance = new AbitatoFilterClickListener();

  @Override
  public final void onClick(View view)
  {
    AugmentedRealityActivity.state.toggleFilter(DataSourceEntry.FilterType.ABITATO);
    // The state is read back after the toggle, so the colour shows the outcome rather than the
    // previous setting.
    if (AugmentedRealityActivity.state.isFilterEnabled(DataSourceEntry.FilterType.ABITATO))
    {
      view.setBackgroundResource(R.drawable.btn_magenta);
    }
    else
    {
      view.setBackgroundResource(R.drawable.btn_default_holo_dark);
    }
  }
}
