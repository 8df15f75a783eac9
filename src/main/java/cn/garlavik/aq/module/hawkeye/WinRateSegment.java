package cn.garlavik.aq.module.hawkeye;

import android.graphics.Color;
import android.view.View;

import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.res.ResourceIds.IdRes;
import cn.garlavik.aq.res.ResourceIds.LayoutRes;
import cn.garlavik.aq.res.ResourceIds.StringRes;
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

/**
 * Plots each side's win rate per move, with a flat 50% reference line.
 */
public class WinRateSegment extends BaseSegment<HawkEyeModel> {

	private LineChartView chart;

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
		chart = (LineChartView) ViewInflater.inflate(activity, LayoutRes.vw_line_chart).findViewById(IdRes.chart);
		chart.setInteractive(true);
		chart.setZoomType(ZoomType.HORIZONTAL);
		chart.setMaxZoom(5f);// 缩放粒度
		chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
	}

	public void updateChart() {
		moveLabels.clear();
		blackPoints.clear();
		whitePoints.clear();
		markerPoints.clear();

		// Each series starts at move 0 with 50%, so the lines have a common origin.
		moveLabels.add(new AxisValue(0).setLabel(String.valueOf(0)));
		blackPoints.add(new PointValue(0, 50));
		whitePoints.add(new PointValue(0, 50));
		markerPoints.add(new PointValue(0, 50));

		for(int i = 0; i < model.sgf.getMovesWithoutPass().size(); i++) {
			SGFMove mark = model.sgf.getMovesWithoutPass().get(i);
			float value = mark.mBestMove.mValue;
			// Negative values mean no evaluation, so that move gets no point. Its axis label and
			// marker point are still added.
			if(value >= 0) {
				// A value of 0.62 is plotted as 62 on the 0-100 percent axis.
				float ratio = value * 100;
				if(mark.mIsBlack) {
					blackPoints.add(new PointValue(i + 1, ratio));
				} else {
					whitePoints.add(new PointValue(i + 1, ratio));
				}
			}
			moveLabels.add(new AxisValue(i + 1).setLabel(String.valueOf(i + 1)));
			markerPoints.add(new PointValue(i + 1, 50));
		}

		percentLabels.clear();
		for(int i = 0; i < 101; i++) {
			percentLabels.add(new AxisValue(i).setLabel(String.valueOf(i) + "%"));
		}

		Line black = new Line(blackPoints).a(Color.BLACK);
		black.b(2);
		black.b(true);
		black.a(true);
		black.c(1);

		Line white = new Line(whitePoints).a(Color.WHITE);
		white.b(2);
		white.b(true);
		white.a(true);
		white.c(1);

		Line marker = new Line(markerPoints).a(Color.RED);
		marker.b(1);
		marker.a(false);

		List<Line> lines = new ArrayList<>();
		lines.add(black);
		lines.add(white);
		lines.add(marker);

		LineChartData data = new LineChartData();
		data.setLines(lines);

		Axis axisX = new Axis();
		axisX.a(Color.GRAY);
		axisX.b(11);
		axisX.setValues(moveLabels);
		axisX.a(true);
		axisX.b(true);
		data.a(axisX);

		Axis axisY = new Axis();
		axisY.a(Color.GRAY);
		axisY.b(11);
		axisY.setValues(percentLabels);
		axisY.b(true);
		data.c(axisY);

		chart.setLineChartData(data);

		Viewport maximumViewport = new Viewport(chart.getMaximumViewport());
		// Fixes the vertical range from 0 to 101 so the 100% label stays visible, while the
		// horizontal extent stays as computed.
		maximumViewport.a(maximumViewport.a, 101, maximumViewport.c, 0);
		chart.setMaximumViewport(maximumViewport);
		chart.setCurrentViewport(maximumViewport);
	}

	public View getChartView() {
		return chart;
	}

	public String getTabTitle() {
		return getString(StringRes.tab_title_win_ratio);
	}
}
