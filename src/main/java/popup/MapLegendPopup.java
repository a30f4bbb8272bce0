package popup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.R;

/**
 * Legend popup of the map screen, opened from its legend button: the map's symbol legend in a
 * scrollable view. A tap on the legend or outside it closes the popup.
 */
public class MapLegendPopup extends PopupWindow {

    public MapLegendPopup(MapViewActivity activity) {
        super(activity);

        ImageView legend = new ImageView(activity);
        // Keeps the image's aspect ratio when its bounds are fitted.
        legend.setAdjustViewBounds(true);
        legend.setImageResource(R.drawable.map_legend);
        legend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the legend itself also closes the popup.
                dismiss();
            }
        });

        ScrollView content = new ScrollView(activity);
        // The ScrollView lets a legend taller than the screen be scrolled.
        content.addView(legend, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is needed for outside taps to dismiss the popup.
        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_default_focused_holo_dark));
        // Focusable so that outside taps and the back key reach the popup and close it.
        setFocusable(true);
    }
}
