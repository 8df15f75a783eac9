package cn.garlavik.aq.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.garlavik.lib.board.BoardView;

/**
 * Drawn over a BoardView of the same size: the moyo map. Each intersection (x + y * 19) holds a
 * value from -1 (white's) to 1 (black's); beyond the threshold a square in that side's area
 * colour is drawn, the stronger the value the more opaque.
 */
public class TerrainMapView extends View {

    private float[] terrainMap;
    private float threshold;
    private int blackAreaColor = 0x99000000;
    private int whiteAreaColor = 0x99FFFFFF;
    private boolean displayCoordinate = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TerrainMapView(Context context) {
        this(context, null);
    }

    public TerrainMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlackAreaColor(int color) {
        blackAreaColor = color;
        invalidate();
    }

    public void setWhiteAreaColor(int color) {
        whiteAreaColor = color;
        invalidate();
    }

    public void setDisplayCoordinate(boolean displayCoordinate) {
        this.displayCoordinate = displayCoordinate;
        invalidate();
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
        invalidate();
    }

    /**
     * The shown map, or null while none is shown.
     */
    public float[] getTerrainMap() {
        return terrainMap;
    }

    public void setTerrainMap(float[] terrainMap) {
        this.terrainMap = terrainMap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read into a local once, so the whole pass draws a single array even if the field is
        // replaced.
        float[] map = terrainMap;
        if (map == null) {
            return;
        }
        float cell = BoardView.getCellSize(getWidth(), getHeight(), displayCoordinate);
        float origin = BoardView.getOrigin(cell, displayCoordinate);
        // Squares are 0.6 of a cell wide, leaving a gap between neighbours; with a 40 px cell each
        // square is 24 px.
        float half = cell * 0.3f;
        for (int i = 0; i < map.length; i++) {
            float value = map[i];
            // Values whose size is at or under the threshold are skipped for either side; with
            // threshold 0 only exact zeros are skipped.
            if (Math.abs(value) <= threshold) {
                continue;
            }
            int color = value > 0 ? blackAreaColor : whiteAreaColor;
            paint.setColor(color);
            // This must come after setColor, which replaces the alpha. The colour's own alpha is
            // scaled by the value, capped at 1: with alpha 0x99 (153) and value 0.5 the result is
            // 76.
            paint.setAlpha((int) (Color.alpha(color) * Math.min(1, Math.abs(value))));
            // i % SIZE is the column and i / SIZE is the row, so a map longer than SIZE * SIZE
            // draws rows past the board.
            float cx = origin + (i % BoardView.SIZE) * cell;
            float cy = origin + (i / BoardView.SIZE) * cell;
            canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
        }
    }
}
