/*
 * Shows a small popup with two icons, one starting the camera screen and one starting augmented
 * reality. Each icon gets a click listener only when the constructor's matching argument allows
 * it; otherwise it is dimmed to 25% opacity and does nothing when tapped. The click handlers are
 * static methods that receive this popup, so they can close it after a successful launch. The
 * camera path reads its intent and the last position fix from the activity behind the delegate.
 * The augmented reality path first checks the toponym database and then GPS.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.toponym.ToponymDatabaseHelper;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;

import gps.GpsUtils;

import common.MessageDialog;

public class CameraPopupWindow extends PopupWindow {

    public CameraPopupWindow(final Context context, int cameraIndex, boolean augmentedRealityEnabled, BaseDelegate baseDelegate) {

        super(context);

        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_camera, null);

        // Zero is the UNSPECIFIED measure spec, so the layout reports its natural size; without
        // this call the measured width and height read below would still be zero.
        contentView.measure(0, 0);

        setContentView(contentView);
        setWidth(contentView.getMeasuredWidth());
        setHeight(contentView.getMeasuredHeight());
        setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
        setFocusable(true);

        // A negative camera index leaves the camera icon dimmed, with no click handler.
        if (cameraIndex >= 0) {
            contentView.findViewById(R.id.imageViewStartCamera).setOnClickListener(view -> {

                // The popup is passed in so the helper can dismiss it once the camera activity is
                // started.
                CameraPopupWindow.openCamera(this, baseDelegate, view);
            });
        } else {
            ((ImageView) contentView.findViewById(R.id.imageViewStartCamera)).setAlpha(0.25f);
        }

        if (augmentedRealityEnabled) {
            contentView.findViewById(R.id.imageViewStartAR).setOnClickListener(view -> {

                CameraPopupWindow.openAugmentedReality(this, context, view);
            });
        } else {
            ((ImageView) contentView.findViewById(R.id.imageViewStartAR)).setAlpha(0.25f);
        }
    }

    /**
     * The delegate must be a BaseMapViewActivity.ArActivityHolder or the cast throws. The last fix
     * (position, altitude, time, provider) is attached to the camera intent before it is launched.
     */
    public static void openCamera(@SuppressWarnings("UnusedParameters") CameraPopupWindow popupWindow, BaseDelegate baseDelegate, @SuppressWarnings("UnusedParameters") View clicked) {

        BaseMapViewActivity.ArActivityHolder holder;
        holder = (BaseMapViewActivity.ArActivityHolder) baseDelegate;

        // putExtra replaces any earlier value under the same key, so reusing the stored intent
        // sends only the fix current at the time of the click.
        holder.activity.cameraIntent.putExtra("lat", holder.activity.latitude);
        holder.activity.cameraIntent.putExtra("lon", holder.activity.longitude);
        holder.activity.cameraIntent.putExtra("alt", holder.activity.altitude);
        holder.activity.cameraIntent.putExtra("time", holder.activity.fixTime);
        holder.activity.cameraIntent.putExtra("method", holder.activity.provider);

        holder.activity.startActivity(holder.activity.cameraIntent);

        // The popup closes only after the activity start call has returned.
        popupWindow.dismiss();
    }

    public static void openAugmentedReality(CameraPopupWindow popupWindow, Context context, @SuppressWarnings("UnusedParameters") View clicked) {

        // While the toponym database flag is set, only a toast is shown and the popup stays open.
        if (ToponymDatabaseHelper.busy) {

            Toast.makeText(context, R.string.toponyms_db_is_being_updated, Toast.LENGTH_LONG).show();

        } else {

            // With GPS off, a dialog explains why and the popup stays open so the user can try
            // again.
            if (GpsUtils.isEnabled()) {

                Intent intent = new Intent(context, AugmentedRealityActivity.class);
                context.startActivity(intent);
                popupWindow.dismiss();

            } else {
                MessageDialog messageDialog;
                messageDialog = new MessageDialog(context, R.string.gps_not_enough);
                messageDialog.show();
            }
        }
    }

    /**
     * Both overrides only call the superclass.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void showAsDropDown(View view) {
        super.showAsDropDown(view);
    }
}
