/*
 * Toggles the RIFUGIO filter in the shared AR state on each click and recolours the clicked button
 * to match; one static instance can serve any number of buttons.
 */
package app.arview;

import android.view.View;

import sources.DataSourceEntry;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

public final class RifugioFilterClickListener implements View.OnClickListener
{
  public static final RifugioFilterClickListener instance = new RifugioFilterClickListener();

  @Override
  public final void onClick(View view)
  {
    AugmentedRealityActivity.state.toggleFilter(DataSourceEntry.FilterType.RIFUGIO);
    // The state is read back after the toggle, so the colour shows the outcome.
    if (AugmentedRealityActivity.state.isFilterEnabled(DataSourceEntry.FilterType.RIFUGIO))
    {
      view.setBackgroundResource(R.drawable.btn_magenta);
    }
    else
    {
      view.setBackgroundResource(R.drawable.btn_default_holo_dark);
    }
  }
}
