/*
 * Shows a focusable popup grid of waypoint icons, reports the chosen icon's index to the context
 * that created it, and then closes.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evmerex.tabaccomapp.R;

import app.touch.WaypointIcons;

public class WaypointsPopupWindow extends PopupWindow {
    public final OnWaypointSelectedListener listener;

    public WaypointsPopupWindow(Context context, Resources resources) {
        super(context);
        // The context must implement OnWaypointSelectedListener, otherwise construction throws
        // ClassCastException.
        this.listener = (OnWaypointSelectedListener) context;
        View inflate = LayoutInflater.from(context).inflate(R.layout.waypoints_grid, null);
        setContentView(inflate);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(resources.getDrawable(R.drawable.btn_default_focused_holo_dark));
        setFocusable(true);
        int[] gridIds = WaypointIcons.gridIds;
        int length = gridIds.length;
        // The loop starts at 1, so the view for gridIds[0] gets no listener; each other icon's
        // listener carries its own grid index.
        for (int i = 1; i < length; i++) {
            inflate.findViewById(gridIds[i]).setOnClickListener(new TrackTypeClickListener(this, i, 1));
        }
    }

    @Override // android.widget.PopupWindow
    public void dismiss() {
        super.dismiss();
    }

    @Override // android.widget.PopupWindow
    public void showAsDropDown(View view) {
        super.showAsDropDown(view);
    }

    public static void onIconClick(WaypointsPopupWindow popupWindow, int index, View view) {
        // The listener runs first, while the popup is still showing, and the popup is dismissed
        // afterwards.
        popupWindow.listener.onWaypointSelected(index);
        popupWindow.dismiss();
    }
}
