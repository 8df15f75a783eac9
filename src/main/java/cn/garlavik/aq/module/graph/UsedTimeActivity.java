/*
 * Draws a line chart of how long each move took for the player and for the rival. start parks both
 * history lists in static fields and launches the screen. onCreate closes at once if the lists are
 * absent; otherwise initViews sets up horizontal zoom and scroll and calls loadChartData.
 * loadChartData merges both lists sorted by move number and gives each entry the next x position.
 * It plots own entries on a black line and rival entries on a white one, in seconds, and sizes the
 * y axis to the longest time.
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

public class UsedTimeActivity extends BaseActivity {

    /**
     * Set by start before the activity is created, and read in onCreate and loadChartData. They
     * stay set after the screen closes until the next start call replaces them.
     */
    private static List<UsedTimeHistory> ownHistory;
    private static List<UsedTimeHistory> rivalHistory;

    private List<PointValue> blackPoints = new ArrayList<>();
    private List<PointValue> whitePoints = new ArrayList<>();
    private List<AxisValue> moveLabels = new ArrayList<>();
    private List<AxisValue> timeLabels = new ArrayList<>();

    private LineChartView chartView;

    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.used_time);

        chartView = findViewById(R.id.chart);
        chartView.setInteractive(true);
        chartView.setZoomType(ZoomType.HORIZONTAL);
        chartView.setMaxZoom(5.f);
        chartView.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        loadChartData();

        enableFullscreen(getResources().getConfiguration());
    }

    /**
     * The lists travel through static fields, not the Intent, so a screen recreated in a fresh
     * process finds them null.
     */
    public static void start(Context context, List<UsedTimeHistory> ownHistory, List<UsedTimeHistory> rivalHistory) {
        UsedTimeActivity.ownHistory = ownHistory;
        UsedTimeActivity.rivalHistory = rivalHistory;

        Intent intent = new Intent(context, UsedTimeActivity.class);
        context.startActivity(intent);
    }

    /**
     * The orientation is not checked; every call sets the fullscreen flag.
     */
    private void enableFullscreen(Configuration config) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    /**
     * The lists are cleared first so that a repeat call does not stack a second set of points or
     * labels.
     */
    private void loadChartData() {
        moveLabels.clear();
        timeLabels.clear();
        blackPoints.clear();
        whitePoints.clear();

        // Both lines and the x axis begin at a shared origin point at x 0, y 0.
        moveLabels.add(new AxisValue(0).setLabel(String.valueOf(0)));
        blackPoints.add(new PointValue(0, 0));
        whitePoints.add(new PointValue(0, 0));

        List<UsedTimeHistory> allHistory = new ArrayList<>();
        allHistory.addAll(ownHistory);
        allHistory.addAll(rivalHistory);
        // The sort uses move number only and is stable, so entries interleave by move and ties
        // keep own entries ahead of rival ones. Example: own moves 1 and 3 with rival move 2 get x
        // positions 1 (own), 2 (rival), 3 (own).
        Collections.sort(allHistory);

        long maxUsedTime = 0;
        int size = allHistory.size();
        for (int i = 0; i < size; i++) {
            UsedTimeHistory history = allHistory.get(i);
            if (maxUsedTime < history.mUsedTime) {
                maxUsedTime = history.mUsedTime;
            }

            // Used time is stored in milliseconds and plotted in seconds
            if (ownHistory.contains(history)) {
                // Membership is tested with equals, which compares both move number and used time.
                // A time of 1500 ms plots as y 1.5.
                blackPoints.add(new PointValue(i + 1, history.mUsedTime / 1000.f));
            } else if (rivalHistory.contains(history)) {
                whitePoints.add(new PointValue(i + 1, history.mUsedTime / 1000.f));
            }

            // The label shows the real move number while the position is the list index plus one,
            // so gaps in move numbers leave no gaps on the chart.
            moveLabels.add(new AxisValue(i + 1).setLabel(String.valueOf(history.mMoveNumber)));
        }

        int i = 0;
        // One label is added per whole second below the longest time. Example: 2500 ms gives 2.5,
        // so the labels are 0s, 1s and 2s. With no history, or only zero times, the axis gets no
        // labels.
        while (i < maxUsedTime / 1000.f) {
            timeLabels.add(new AxisValue(i).setLabel(String.valueOf(i) + "s"));
            i++;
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

        List<Line> lines = new ArrayList<>();
        lines.add(blackLine);
        lines.add(whiteLine);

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
        axisY.setValues(timeLabels);
        axisY.setHasLines(true);
        chartData.setAxisYLeft(axisY);
        chartView.setLineChartData(chartData);

        Viewport viewport = new Viewport(chartView.getMaximumViewport());
        // Keeps the library's computed left and right edges, but pins the top to the longest time
        // in seconds and the bottom to 0, then shows that whole range.
        viewport.set(viewport.left, maxUsedTime / 1000.f, viewport.right, 0);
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
        setContentView(R.layout.activity_use_time);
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
