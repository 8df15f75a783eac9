/*
 * Builds a horizontally zoomable line chart of per-move coincidence percentages for the game held
 * in the shared model. The constructor inflates and configures the chart view once. refreshChart
 * then rebuilds every point and label list from the model's pass-free moves and gives the chart a
 * new data set, so the chart shows nothing until it runs and must be run again when the moves
 * change. Black and white moves feed separate lines, and a flat marker line spans every move
 * position.
 */
package cn.garlavik.aq.module.hawkeye;

import android.graphics.Color;
import android.view.View;

import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.page.BasePage;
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

public class CoincidenceChartPresenter extends BasePage<HawkEyeModel> {

    private LineChartView chart;

    /**
     * All five lists are kept as fields and cleared at the start of each refresh, so repeated
     * refreshes replace the series instead of appending to them.
     */
    private List<PointValue> markerPoints = new ArrayList<>();
    private List<PointValue> blackPoints = new ArrayList<>();
    private List<PointValue> whitePoints = new ArrayList<>();
    private List<AxisValue> moveLabels = new ArrayList<>();
    private List<AxisValue> percentLabels = new ArrayList<>();

    public CoincidenceChartPresenter(BaseActivity activity, HawkEyeModel model) {
        super(activity, model);

        initChart();
    }

    private void initChart() {
        // The layout is inflated only to pull out the chart, and getChartView returns the chart
        // itself rather than the inflated root.
        chart = ((LineChartView) ViewInflater.inflate(activity, R.layout.vw_line_chart).findViewById(R.id.chart));
        chart.setInteractive(true);
        // Zooming and container scrolling are horizontal only, so the user can stretch the move
        // axis up to five times while the percent axis keeps its fixed range.
        chart.setZoomType(ZoomType.HORIZONTAL);
        chart.setMaxZoom(5);
        chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
    }

    public void refreshChart() {
        moveLabels.clear();
        blackPoints.clear();
        whitePoints.clear();
        markerPoints.clear();

        // Each series and the move axis start at x 0, so the lines begin at the left edge with a 0
        // label before move 1.
        moveLabels.add(new AxisValue(0).setLabel(String.valueOf(0)));
        blackPoints.add(new PointValue(0, 0));
        whitePoints.add(new PointValue(0, 0));

        // Reference line at 66%
        markerPoints.add(new PointValue(0, 66));

        // Move i of the pass-free list is plotted at x = i + 1. A move adds a point only to its
        // own color's line, so each colored line skips the other player's positions and its cubic
        // curve joins across them.
        for (int i = 0; i < model.sgf.getMovesWithoutPass().size(); i++) {
            SGFMove move = model.sgf.getMovesWithoutPass().get(i);
            List<PointValue> points;
            PointValue point;
            if (move.mIsBlack) {
                points = blackPoints;
                // The two coincidence values are summed and scaled by 50, so 0.8 and 0.6 give
                // (1.4) * 50 = 70 on the percent axis, and two values of 1 reach 100.
                point = new PointValue(i + 1, (move.mBlackFirstCoincidence + move.mBlackCoincidence) * 50);
            } else {
                points = whitePoints;
                point = new PointValue(i + 1, (move.mWhiteFirstCoincidence + move.mWhiteCoincidence) * 50);
            }
            points.add(point);

            moveLabels.add(new AxisValue(i + 1).setLabel(String.valueOf(i + 1)));

            // The marker gets a point at every x the moves use, so the 66 line stretches as far as
            // the last move.
            markerPoints.add(new PointValue(i + 1, 66));
        }

        // 101 labels, covering 0 to 100.
        percentLabels.clear();
        // One label per integer from 0 to 100 inclusive, matching the 0 to 101 viewport set below.
        for (int i = 0; i < 101; i++) {
            percentLabels.add(new AxisValue(i).setLabel(String.valueOf(i) + "%"));
        }

        Line blackLine = new Line(blackPoints).setColor(Color.BLACK);
        blackLine.setStrokeWidth(2);
        blackLine.setCubic(true);
        blackLine.setHasPoints(true);
        blackLine.setPointRadius(1);
        Line whiteLine = new Line(whitePoints).setColor(Color.WHITE);
        whiteLine.setStrokeWidth(2);
        whiteLine.setCubic(true);
        whiteLine.setHasPoints(true);
        whiteLine.setPointRadius(1);
        Line markerLine = new Line(markerPoints).setColor(Color.YELLOW);
        markerLine.setStrokeWidth(1);
        markerLine.setHasPoints(false);

        List<Line> lines = new ArrayList<>();
        lines.add(blackLine);
        lines.add(whiteLine);
        lines.add(markerLine);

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

        // The viewport copies the chart's computed maximum to keep its horizontal extent, then
        // pins the top at 101 and the bottom at 0. Every refresh therefore shows the full percent
        // range whatever the data. Setting it as both the maximum and the current viewport also
        // resets any zoom.
        Viewport v = new Viewport(chart.getMaximumViewport());
        v.set(v.left, 101, v.right, 0);
        chart.setMaximumViewport(v);
        chart.setCurrentViewport(v);
    }

    public View getChartView() {
        return chart;
    }

    public String getTabTitle() {
        return getString(R.string.tab_title_coincidence);
    }
}
