/*
 * Builds the catalog map's legend as a popup: a white vertical column with one row for each
 * meaning, and each row has a 45 x 15 dp sample next to a black label. The constructor adds the
 * rows through addRow in the order they should appear, then makes the column the popup's content,
 * sized to wrap it.
 */
package billing;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmerex.tabaccomapp.R;

/**
 * The legend of the catalog map: what the colours of the sheet buttons and the yellow highlight
 * mean. Touching outside closes it.
 */
public class LegendPopup extends PopupWindow {

	public LegendPopup(Activity activity) {
		super(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = dp(activity, 8);
		content.setPadding(padding, padding, padding, padding);
		content.setBackgroundColor(Color.WHITE);

		// Rows appear top to bottom in the order they are added here; each of these three shows a
		// rounded button drawable.
		addRow(activity, content, R.drawable.rounded_green, 0, R.string.label_free);
		addRow(activity, content, R.drawable.rounded_magenta, 0, R.string.legend_on_sale);
		addRow(activity, content, R.drawable.rounded_blue, 0, R.string.legend_not_available);
		// the highlight drawn over purchased sheets (ProductHighlight)
		addRow(activity, content, 0, 0x7fffff00, R.string.acquistata);

		// The popup wraps its content, so its size follows the longest label and the number of
		// rows.
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Being focusable, the open popup also receives key presses such as Back, which closes it.
		setOutsideTouchable(true);
		setFocusable(true);
	}

	/** One row: a sample of the button (drawable) or of the fill colour, and its meaning. */
	private static void addRow(Activity activity, LinearLayout content, int drawable, int color, int text) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int padding = dp(activity, 4);
		row.setPadding(0, padding, 0, padding);

		ImageView sample = new ImageView(activity);
		// A resource id of 0 means there is no drawable, so the sample shows the given colour as
		// its background instead.
		if (drawable != 0)
			sample.setImageResource(drawable);
		else
			sample.setBackgroundColor(color);
		sample.setScaleType(ImageView.ScaleType.FIT_XY);
		// FIT_XY stretches each drawable to fill the fixed box, so all samples come out the same
		// size.
		row.addView(sample, new LinearLayout.LayoutParams(dp(activity, 45), dp(activity, 15)));

		TextView label = new TextView(activity);
		label.setText(text);
		label.setTextColor(Color.BLACK);
		label.setPadding(dp(activity, 8), 0, 0, 0);
		row.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		content.addView(row);
	}

	private static int dp(Activity activity, int value) {
		// Turns dp into whole pixels for this screen's density; for example, 8 dp at density 2.0
		// gives 16 px, and the int cast truncates any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				activity.getResources().getDisplayMetrics());
	}
}
