/*
 * Builds a win-rate line chart from the SGF's non-pass moves. It draws one series for black's
 * moves, one for white's, and a flat 50% reference line. The x axis is labelled by move number and
 * the y axis from 0% to 100%. updateChart rebuilds every point list on each call and replaces the
 * chart data, and the chart can be scrolled and zoomed only along the x axis.
 */
package cn.garlavik.aq.module.hawkeye;

import android.graphics.Color;
import android.view.View;

import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.segment.BaseSegment;
import cn.garlavik.lib.base.util.ViewInflater;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class WinRateSegment extends BaseSegment<HawkEyeModel> {

	private LineChartView chart;

	/**
	 * The five lists are cleared and refilled by each updateChart call, so repeated calls do not
	 * pile up points.
	 */
	private List<PointValue> markerPoints = new ArrayList<>();

	private List<PointValue> blackPoints = new ArrayList<>();

	private List<PointValue> whitePoints = new ArrayList<>();

	private List<AxisValue> moveLabels = new ArrayList<>();

	private List<AxisValue> percentLabels = new ArrayList<>();

	public WinRateSegment(BaseActivity activity, HawkEyeModel data) {
		super(activity, data);
		initViews();
	}

	private void initViews() {
		chart = (LineChartView) ViewInflater.inflate(activity, R.layout.vw_line_chart).findViewById(R.id.chart);
		chart.setInteractive(true);
		chart.setZoomType(ZoomType.HORIZONTAL);
		// Allows zooming in up to five times, horizontally only.
		chart.setMaxZoom(5f);// 缩放粒度
		chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
	}

	public void updateChart() {
		moveLabels.clear();
		blackPoints.clear();
		whitePoints.clear();
		markerPoints.clear();

		// Every series starts at move 0 with 50%, so the lines begin from an even position.
		moveLabels.add(new AxisValue(0).setLabel(String.valueOf(0)));
		blackPoints.add(new PointValue(0, 50));
		whitePoints.add(new PointValue(0, 50));
		markerPoints.add(new PointValue(0, 50));

		for(int i = 0; i < model.sgf.getMovesWithoutPass().size(); i++) {
			SGFMove move = model.sgf.getMovesWithoutPass().get(i);
			float value = move.mBestMove.mValue;
			// A negative value leaves a gap in that side's series, but the axis label and
			// reference point are still added. For example, black's move at index 4 with value
			// 0.62 plots at (5, 62).
			if(value >= 0) {
				float ratio = value * 100;
				if(move.mIsBlack) {
					blackPoints.add(new PointValue(i + 1, ratio));
				} else {
					whitePoints.add(new PointValue(i + 1, ratio));
				}
			}
			moveLabels.add(new AxisValue(i + 1).setLabel(String.valueOf(i + 1)));
			markerPoints.add(new PointValue(i + 1, 50));
		}

		percentLabels.clear();
		// 101 labels, one for each percent from 0 to 100.
		for(int i = 0; i < 101; i++) {
			percentLabels.add(new AxisValue(i).setLabel(String.valueOf(i) + "%"));
		}

		Line black = new Line(blackPoints).setColor(Color.BLACK);
		black.setStrokeWidth(2);
		black.setCubic(true);
		black.setHasPoints(true);
		black.setPointRadius(1);

		Line white = new Line(whitePoints).setColor(Color.WHITE);
		white.setStrokeWidth(2);
		white.setCubic(true);
		white.setHasPoints(true);
		white.setPointRadius(1);

		Line marker = new Line(markerPoints).setColor(Color.RED);
		marker.setStrokeWidth(1);
		marker.setHasPoints(false);

		List<Line> lines = new ArrayList<>();
		lines.add(black);
		lines.add(white);
		lines.add(marker);

		LineChartData data = new LineChartData();
		data.setLines(lines);

		Axis axisX = new Axis();
		axisX.setTextColor(Color.GRAY);
		axisX.setTextSize(11);
		axisX.setValues(moveLabels);
		axisX.setHasTiltedLabels(true);
		axisX.setHasLines(true);
		data.setAxisXBottom(axisX);

		Axis axisY = new Axis();
		axisY.setTextColor(Color.GRAY);
		axisY.setTextSize(11);
		axisY.setValues(percentLabels);
		axisY.setHasLines(true);
		data.setAxisYLeft(axisY);

		chart.setLineChartData(data);

		Viewport maximumViewport = new Viewport(chart.getMaximumViewport());
		// Keeps the horizontal range the chart computed but fixes the vertical range from 0 to
		// 101, so the y axis always spans the full percentage scale. The whole of this viewport is
		// then shown at once.
		maximumViewport.set(maximumViewport.left, 101, maximumViewport.right, 0);
		chart.setMaximumViewport(maximumViewport);
		chart.setCurrentViewport(maximumViewport);
	}

	public View getChartView() {
		return chart;
	}

	public String getTabTitle() {
		return getString(R.string.tab_title_win_ratio);
	}
}
