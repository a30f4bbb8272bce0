/*
 * Drives an on-screen map scale bar from zoom changes. bindViews looks up the bar's image, layout
 * and three labels in the activity and posts a ScaleUpdateTask on the handler. onScaleChanged
 * stores the new scale and posts another task, so the task runs later, on the handler's thread,
 * rather than inside the zoom call. updateBar resizes the layout and swaps the image only when
 * either differs, and setLabels sets the three texts from string resource ids.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tasks.ScaleUpdateTask;

import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.R;

public class ScaleBarWidget implements ZoomListener {

    /**
     * Pixels of bar width per unit of scale: updateBar sets the layout width to scale times 320,
     * so a scale of 0.5 gives 160.
     */
    private static final int DIPS = 320;

    public final float scaleDensity;

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the widget, and posted tasks run there.
     */
    public final Handler handler = new Handler();

    public Activity activity;

    public ImageView scaleImage;

    public LinearLayout scaleLayout;

    public TextView scaleText1;

    public TextView scaleText2;

    public TextView scaleText3;

    public ScaleBarWidget(final MapViewActivity activity) {
        bindViews(activity);
        this.scaleDensity = 2.5F;
    }

    public void bindViews(final Context context) {
        this.activity = (Activity) context;
        this.scaleImage = this.activity.findViewById(R.id.scaleWidgetImage);
        this.scaleLayout = this.activity.findViewById(R.id.scaleWidgetLayout);
        this.scaleText1 = this.activity.findViewById(R.id.scaleWidgetText1);
        this.scaleText2 = this.activity.findViewById(R.id.scaleWidgetText2);
        this.scaleText3 = this.activity.findViewById(R.id.scaleWidgetText3);
        // newly bound views show the current scale, not only after the next zoom
        this.handler.post(new ScaleUpdateTask(this, 1));
    }

    /**
     * Last image resource shown; starting at 0 means the first nonzero id passed to updateBar
     * always sets the image.
     */
    public int imageResId = 0;

    public final void updateBar(final int resId, final float scale) {
        final int w = (int) (scale * DIPS);
        // Layout params are replaced only on a real width change, so repeated updates at the same
        // scale cost no layout pass.
        if (w != this.scaleLayout.getWidth()) {
            // The cast requires the layout's parent to give it margin layout params; other params
            // would throw a ClassCastException.
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                this.scaleLayout.getLayoutParams();
            lp.width = w;
            this.scaleLayout.setLayoutParams(lp);
        }
        // Comparing with the cached id skips reloading the same drawable on every update.
        if (resId != this.imageResId) {
            this.imageResId = resId;
            this.scaleImage.setImageResource(resId);
        }
    }

    /**
     * Last scale received from the controller, 1.0 until the first change.
     */
    public double scale = 1.0d;

    @Override
    public void onLevelChanged(int oldLevel, int newLevel) {
        /* no-op */
    }

    @Override
    public void onScaleChanged(final double scale) {
        // Stored before posting, so the task, which runs later, reads the new value.
        this.scale = scale;
        this.handler.post(new ScaleUpdateTask(this, 1));
    }

    public final void setLabels(final int t1, final int t2, final int t3) {
        this.scaleText1.setText(t1);
        this.scaleText2.setText(t2);
        this.scaleText3.setText(t3);
    }

    /**
     * Looks the frame up in the activity on each call instead of keeping a field; visibility is
     * one of the View visibility constants.
     */
    public void setScaleVisibility(final int visibility) {
        final FrameLayout scaleWidget =
            this.activity.findViewById(R.id.scale_widget);
        scaleWidget.setVisibility(visibility);
    }
}
