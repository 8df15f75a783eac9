package cn.garlavik.aq.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.garlavik.lib.board.BoardView;

/**
 * Drawn over a BoardView of the same size: the engine's candidate moves, each a disc coloured by
 * its win rate (blue low, red high), as opaque as its share of the visits (or of the policy when
 * there are no visits), with the win rate in percent written on it; the best move gets a ring.
 */
public class HeatMapView extends View {

    private float[] policy;
    private float[] winrate;
    private int[] visits;
    /**
     * -1 matches no index, so no ring is drawn until a position is set.
     */
    private int highlightPosition = -1;
    private boolean displayCoordinate = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HeatMapView(Context context) {
        this(context, null);
    }

    public HeatMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDisplayCoordinate(boolean displayCoordinate) {
        this.displayCoordinate = displayCoordinate;
        invalidate();
    }

    /**
     * Index (x + y * 19) of the best move.
     */
    public void setHighlightPosition(int index) {
        highlightPosition = index;
        invalidate();
    }

    /**
     * One entry per intersection (x + y * 19). A win rate below 0 marks a point with no candidate;
     * all null clears the map.
     */
    public void setMapData(float[] policy, float[] winrate, int[] visits) {
        this.policy = policy;
        this.winrate = winrate;
        this.visits = visits;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once into locals so the null check and the drawing use the same arrays.
        float[] winrate = this.winrate;
        float[] policy = this.policy;
        int[] visits = this.visits;
        if (winrate == null || policy == null || visits == null) {
            return;
        }
        float maxPolicy = 0;
        int maxVisits = 0;
        // Maxima come from candidates only, so points without one do not change the scale.
        for (int i = 0; i < winrate.length; i++) {
            if (winrate[i] >= 0) {
                maxPolicy = Math.max(maxPolicy, policy[i]);
                maxVisits = Math.max(maxVisits, visits[i]);
            }
        }
        float cell = BoardView.getCellSize(getWidth(), getHeight(), displayCoordinate);
        float origin = BoardView.getOrigin(cell, displayCoordinate);
        float radius = cell * 0.45f;
        paint.setTextSize(cell * 0.42f);
        for (int i = 0; i < winrate.length; i++) {
            if (winrate[i] < 0) {
                continue;
            }
            // Cell centres use BoardView's own geometry, so the discs land on its points.
            float cx = origin + (i % BoardView.SIZE) * cell;
            float cy = origin + (i / BoardView.SIZE) * cell;
            // Share is relative to the most-visited candidate. For example, 50 of a maximum 200
            // visits gives 0.25, so alpha is 90 + 35 = 125. Without visits it falls back to
            // policy, and without either to full opacity.
            float share = maxVisits > 0 ? visits[i] / (float) maxVisits : maxPolicy > 0 ? policy[i] / maxPolicy : 1;
            // Capped at 1 for the colour only. 0 gives rgb(33, 150, 243), and 1 gives rgb(244, 67,
            // 54).
            float w = Math.min(1, winrate[i]);
            int color = Color.rgb((int) (33 + 211 * w), (int) (150 - 83 * w), (int) (243 - 189 * w));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setAlpha((int) (90 + 140 * share));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.WHITE);
            // The baseline moves down a third of the text size so the number sits about centred on
            // the disc.
            canvas.drawText(String.valueOf(Math.round(winrate[i] * 100)), cx, cy + paint.getTextSize() / 3, paint);
            if (i == highlightPosition) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(cell / 10);
                // Drawn after the fill and text, so the ring lies on top.
                paint.setColor(0xFFFFD600);
                canvas.drawCircle(cx, cy, radius, paint);
            }
        }
    }
}
