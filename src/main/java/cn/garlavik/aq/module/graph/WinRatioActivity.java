/*
 * Draws a line chart of the player's and the rival's win ratio per move, as percentages, against a
 * flat 50% reference line. start stores both history lists in static fields and launches the
 * screen. onCreate closes at once if the lists are absent; otherwise initViews sets up horizontal
 * zoom and scroll and calls loadChartData. That method merges both lists, sorts them by move
 * number and places each entry at the next x position. Own entries are drawn in black, rival
 * entries in white and the reference in red, on a fixed y range of 0 to 101.
 */
package cn.garlavik.aq.module.graph;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import cn.garlavik.aq.resource.R;
import cn.garlavik.lib.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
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

public class WinRatioActivity extends BaseActivity {

    /**
     * Written by start and read in onCreate and loadChartData. A process restart leaves them null,
     * and onCreate then closes the screen.
     */
    private static List<WinRatioHistory> ownHistory;
    private static List<WinRatioHistory> rivalHistory;

    private List<PointValue> referencePoints = new ArrayList<>();
    private List<PointValue> ownPoints = new ArrayList<>();
    private List<PointValue> rivalPoints = new ArrayList<>();
    private List<AxisValue> moveLabels = new ArrayList<>();
    private List<AxisValue> percentLabels = new ArrayList<>();

    private LineChartView chartView;

    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.win_ratio);

        chartView = findViewById(R.id.chart);
        chartView.setInteractive(true);
        chartView.setZoomType(ZoomType.HORIZONTAL);
        chartView.setMaxZoom(5.f);
        chartView.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        loadChartData();

        enableFullscreen(getResources().getConfiguration());
    }

    /**
     * The lists pass through static fields rather than the Intent, so opening this screen any
     * other way leaves them unset or stale.
     */
    public static void start(Context context, List<WinRatioHistory> ownHistory, List<WinRatioHistory> rivalHistory) {
        WinRatioActivity.ownHistory = ownHistory;
        WinRatioActivity.rivalHistory = rivalHistory;

        Intent intent = new Intent(context, WinRatioActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets the fullscreen flag on every call, whatever orientation is passed in.
     */
    private void enableFullscreen(Configuration config) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    private void loadChartData() {
        moveLabels.clear();
        ownPoints.clear();
        rivalPoints.clear();
        referencePoints.clear();

        // All three lines begin at x 0 on 50%, and the x axis labels that position 0.
        moveLabels.add(new AxisValue(0).setLabel(String.valueOf(0)));
        ownPoints.add(new PointValue(0, 50));
        rivalPoints.add(new PointValue(0, 50));
        referencePoints.add(new PointValue(0, 50));

        List<WinRatioHistory> allHistory = new ArrayList<>();
        allHistory.addAll(ownHistory);
        allHistory.addAll(rivalHistory);
        // Stable sort on move number only, so own entries stay ahead of rival entries for the same
        // move. Example: own moves 2 and 4 with rival move 3 land at x 1, 2 and 3 as own, rival,
        // own.
        Collections.sort(allHistory);

        int size = allHistory.size();
        for (int i = 0; i < size; i++) {
            WinRatioHistory history = allHistory.get(i);
            if (ownHistory.contains(history)) {
                // The ratio is scaled to percent: 0.62 plots as y 62.
                ownPoints.add(new PointValue(i + 1, history.mWinRatio * 100));
            } else if (rivalHistory.contains(history)) {
                rivalPoints.add(new PointValue(i + 1, history.mWinRatio * 100));
            }

            // Labels show move numbers while positions are consecutive, so the chart has no gaps
            // between moves.
            moveLabels.add(new AxisValue(i + 1).setLabel(String.valueOf(history.mMoveNumber)));
            // Flat 50% line for reference
            referencePoints.add(new PointValue(i + 1, 50));
        }

        int i = 0;
        // Builds 101 labels, 0% through 100% inclusive, one per whole percent.
        while (i < 101) {
            percentLabels.add(new AxisValue(i).setLabel(String.valueOf(i) + "%"));
            i++;
        }

        Line ownLine = new Line(ownPoints).setColor(Color.BLACK);
        ownLine.setStrokeWidth(2);
        ownLine.setCubic(true);
        ownLine.setHasPoints(true);
        ownLine.setPointRadius(1);

        Line rivalLine = new Line(rivalPoints).setColor(Color.WHITE);
        rivalLine.setStrokeWidth(2);
        rivalLine.setCubic(true);
        rivalLine.setHasPoints(true);
        rivalLine.setPointRadius(1);

        Line referenceLine = new Line(referencePoints).setColor(Color.RED);
        referenceLine.setStrokeWidth(1);
        // Thinner than the two data lines and drawn without point markers.
        referenceLine.setHasPoints(false);

        List<Line> lines = new ArrayList<>();
        lines.add(ownLine);
        lines.add(rivalLine);
        lines.add(referenceLine);

        LineChartData chartData = new LineChartData();
        chartData.setLines(lines);

        Axis axisX = new Axis();
        axisX.setTextColor(Color.GRAY);
        axisX.setTextSize(11);
        axisX.setValues(moveLabels);
        axisX.setHasTiltedLabels(true);
        axisX.setHasLines(true);
        chartData.setAxisXBottom(axisX);
        Axis axisY = new Axis();
        axisY.setTextColor(Color.GRAY);
        axisY.setTextSize(11);
        axisY.setValues(percentLabels);
        axisY.setHasLines(true);
        chartData.setAxisYLeft(axisY);
        chartView.setLineChartData(chartData);

        Viewport viewport = new Viewport(chartView.getMaximumViewport());
        // Pins the y range to 0 through 101, one unit above 100%, while keeping the library's
        // computed left and right edges, and shows that whole range at once.
        viewport.set(viewport.left, 101, viewport.right, 0);
        chartView.setMaximumViewport(viewport);
        chartView.setCurrentViewport(viewport);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        enableFullscreen(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, the histories are gone and the screen closes.
        if (ownHistory == null || rivalHistory == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_win_ratio);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
