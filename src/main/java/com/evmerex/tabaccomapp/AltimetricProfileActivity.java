/*
 * Draws the altitude profile of a recorded track as a line chart. The first onResume reads the
 * track's points from the database and sets up the renderer. It then adds one series with x as
 * cumulative horizontal distance and y as altitude, and places the chart in the "chart" layout.
 * Later resumes keep the same dataset, renderer and view and only repaint, so the series is filled
 * once per activity instance.
 */
package com.evmerex.tabaccomapp;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import chartmodel.XYMultipleSeriesDataset;
import chartmodel.XYSeries;
import chartrender.XYMultipleSeriesRenderer;
import chartrender.XYSeriesRenderer;
import charts.ChartBuilder;
import chartview.GraphicalChartView;
import tracking.TrackPoint;
import app.tracks.TrackDatabase;
import app.ui.BaseTrackApplication;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AltimetricProfileActivity extends AppCompatActivity {
	
	/**
	 * Dataset and renderer must hold the same number of series, which is checked before the chart
	 * is built.
	 */
	public final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	public final XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	public GraphicalChartView chartView;
	public XYSeries elevationSeries;
	public XYSeriesRenderer seriesRenderer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_altimetric_profile);
	}

	@Override
	public void onResume() {
		super.onResume();
		// (re)create the chart view if necessary
		FrameLayout layout = findViewById(R.id.chart);
		// Only the first resume builds the chart; chartView stays non-null afterwards.
		if (chartView==null) {
			elevationSeries = new XYSeries("Elevation");
			dataset.addSeries(elevationSeries);
			seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setLineWidth(3);
			renderer.addSeriesRenderer(seriesRenderer);
			renderer.setApplyBackgroundColor(true);
			renderer.setBackgroundColor(Color.WHITE);
			
			renderer.setAxesColor(getResources().getColor(R.color.TabaccoYellow));
			renderer.setShowGrid(false);
	        DisplayMetrics dm = getResources().getDisplayMetrics(); 
	        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm); 
	        int bottomPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm); 
	        // 8dp goes to three margins and 24dp to the second entry, converted to pixels for the
	        // screen density.
	        renderer.setMargins(new int[]{padding,bottomPadding,padding,padding});
	        renderer.setShowXLabels(true);
	        renderer.setShowYLabels(true);
	        // The y axis starts at 0, so the baseline shows even for high tracks.
	        renderer.setYAxisMin(0, 0);
			float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm); 
			renderer.setAxisTitleTextSize(textSize);
			renderer.setXLabelsAlign(Align.LEFT, 0);
			renderer.setLabelsTextSize(textSize);
			renderer.setLabelsColor(Color.BLACK);
			renderer.setGridColor(getResources().getColor(R.color.colorPrimary));
			renderer.setYLabelsColor(Color.GRAY);
			// x is the distance covered, y the altitude
			renderer.setXTitle(getString(R.string.label_axis_distance));
			renderer.setYTitle(getString(R.string.label_axis_altitude));
			renderer.setAxisColor(0, Color.DKGRAY);
			renderer.setAxisTitleColor(Color.DKGRAY);
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALIAN);
			renderer.setYLabelsFormat(nf);
			
			// Without a "track_id" extra (-1), the chart is built with an empty series.
			long trackId = getIntent().getLongExtra("track_id", -1);
			if (trackId!=-1)
			{
				TrackDatabase trackDatabase = ((BaseTrackApplication)getApplication()).recorder;
				long startTime = System.nanoTime();
				// The query has no ORDER BY, so the profile follows the order the database returns
				// rows in.
				Cursor cursor = trackDatabase.db.query("points", new String[]{"altitude","easting","northing"}, "track_id=?", new String[]{String.valueOf(trackId)},
				null, null, null);
				int altIndex = cursor.getColumnIndex("altitude");
				int eastIndex = cursor.getColumnIndex("easting");
				int northIndex = cursor.getColumnIndex("northing");
				ArrayList<TrackPoint> points = new ArrayList<TrackPoint>(cursor.getCount());
				while (cursor.moveToNext())
				{
					tracking.TrackPoint point = new TrackPoint(cursor.getFloat(altIndex), cursor.getFloat(eastIndex), cursor.getFloat(northIndex));
					points.add(point);
				}
				cursor.close();
				long fetchTime = (System.nanoTime()-startTime)/1000;
				long algorithmTime;
				double x = 0;
				int size = points.size();
				// maxY starts at 0, so a track whose altitudes are all negative keeps maxY at 0.
				float maxY = 0, y;
				startTime = System.nanoTime();
				for (int i=0; i<size; i++)
				{
					tracking.TrackPoint point = points.get(i);
					y = point.altitude;
					elevationSeries.add(i, x, y);
					// Each segment length is added after the current point is plotted, so the
					// first point sits at x = 0. For example, from (0,0) to (300,400) in
					// easting/northing, hypot gives 500 and /1000 puts the second point at 0.5.
					if (i<size-1)
					{
						tracking.TrackPoint point2 = points.get(i+1);
						x += StrictMath.hypot(point.coords.easting-point2.coords.easting, point.coords.northing-point2.coords.northing)/1000;
					}
					if (maxY<y) maxY = y;
				}
				algorithmTime = (System.nanoTime()-startTime)/1000;
				// Panning and zooming may go half a track length past each end and half again
				// above the top altitude. For example, x = 2 and maxY = 800 give x from -1 to 3
				// and y from -1 to 1200.
				renderer.setPanLimits(new double[]{-x/2,x*3/2,-1,maxY*3/2});
				renderer.setZoomLimits(new double[]{-x/2,x*3/2,-1,maxY*3/2});
				renderer.setYAxisMax(maxY*3/2, 0);
				DecimalFormat df = new DecimalFormat("#.##");
				// The total distance is written at the end of the x axis with up to two decimals,
				// so 1.5 shows as "1.5" and 2.0 as "2".
				renderer.addTextLabel(x, df.format(x));
			}
			if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
				throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
			}
			chartView = new GraphicalChartView(this, new ChartBuilder(dataset, renderer, 0.3f));
			chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			layout.addView(chartView);
		} else chartView.repaint();
	}

}
