/*
 * Draws a 19x19 Go board in a square and holds what it paints: placed stones, stones fading out,
 * markups, the last-move mark and the touched intersection. Stones live in a concurrent map keyed
 * by intersection. Every add or remove notifies both kinds of listener on the calling thread and
 * posts a redraw. onDraw paints in layers: board bitmap, grid, star points and labels, fading
 * stones, placed stones, markups, and last the red cross of the highlighted intersection.
 * getCellSize and getOrigin map intersections to pixels for both drawing and findIntersection.
 */
package cn.garlavik.lib.board;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.garlavik.lib.board.markup.Markup;
import cn.garlavik.lib.board.theme.DefaultGoTheme;
import cn.garlavik.lib.board.theme.GoTheme;

/**
 * A square 19x19 Go board: lines, star points, coordinates, stones with their move numbers, the
 * last-move mark, markups and the highlighted (touched) intersection. Intersection (0, 0) is the
 * top left corner. Stones may be added and removed from any thread.
 */
public class BoardView extends View {

    /**
     * Notified whenever stones are added or removed.
     */
    public interface BoardChangeListener {
        void onBoardChanged();
    }

    /**
     * The screen showing the board: after each change it updates its confirm button and action
     * bar for the side now to move.
     */
    public interface BoardListener {
        void updateConfirmButton();

        void updateActionBar();
    }

    public static final int SIZE = 19;
    /**
     * Column letters skip I. Its length must equal SIZE, or substring and charAt in onDraw go out
     * of range.
     */
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRST";
    /**
     * 0-based lines of the star points; one is drawn at every pair of these, nine in all.
     */
    private static final int[] STARS = {3, 9, 15};

    private GoTheme goTheme;
    /**
     * Non-zero makes new stones show their numbers; see setDrawNumberStyle.
     */
    private int drawNumberStyle = 1;
    /**
     * In dp; onDraw multiplies it by the display density when it computes the stone radius.
     */
    private int stoneSpace;
    private boolean displayCoordinate = true;
    private boolean showHighlightCoordinates = true;

    /**
     * Intersection compares x and y, so a stone added on an occupied point replaces the view
     * already there.
     */
    private final Map<Intersection, StoneView> stones = new ConcurrentHashMap<>();
    /**
     * Views already taken out of stones, still drawn under the placed stones until their alpha
     * reaches 0.
     */
    private final List<StoneView> fadingStones = new CopyOnWriteArrayList<>();
    private final List<Markup> markups = new CopyOnWriteArrayList<>();
    /**
     * Setters may run on any thread while onDraw reads these, so onDraw copies each into a local
     * once per frame.
     */
    private volatile Stone highlightStone;
    private volatile Intersection highlightIntersection;

    private final List<BoardChangeListener> boardChangeListeners = new CopyOnWriteArrayList<>();
    private final List<BoardListener> boardListeners = new CopyOnWriteArrayList<>();

    /**
     * One paint for every draw call; each step sets the colour, alpha, style and size it needs.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangle reused by onDraw and its helpers, so drawing allocates none.
     */
    private final RectF rect = new RectF();

    public BoardView(Context context) {
        this(context, null);
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ThemeCache sizes entries by Bitmap byte count, so this caps the decoded bitmaps of this
        // view's theme at 4 MiB.
        goTheme = new DefaultGoTheme(new GoTheme.ThemeCache(context, 4 * 1024 * 1024));
        // With centred text, drawText can take the intersection x as the middle of each label.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Distance between two lines for a board of the given size in pixels; with coordinates one
     * more cell is kept for the labels around the grid.
     */
    public static float getCellSize(int width, int height, boolean displayCoordinate) {
        // Example: a 400 px view gives 400 / 20 = 20 px cells with coordinates and 400 / 19 ≈
        // 21.05 px without.
        return Math.min(width, height) / (displayCoordinate ? SIZE + 1f : (float) SIZE);
    }

    /**
     * Position of the first line from the top left corner.
     */
    public static float getOrigin(float cellSize, boolean displayCoordinate) {
        // A full cell of margin holds the labels; half a cell leaves room for the edge stones.
        // With 20 px cells the lines run from 20 to 20 + 18 * 20 = 380 px.
        return displayCoordinate ? cellSize : cellSize / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // If one side is unconstrained it takes the other's size, and the view always ends up
        // square at the smaller side.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        }
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    public GoTheme getGoTheme() {
        return goTheme;
    }

    public void setGoTheme(GoTheme goTheme) {
        this.goTheme = goTheme;
        // postInvalidate lets any thread change the theme.
        postInvalidate();
    }

    /**
     * 0 draws no move numbers (single stones may still turn theirs on), 1 draws them on every
     * stone.
     */
    public void setDrawNumberStyle(int style) {
        // Any non-zero style acts like 1.
        drawNumberStyle = style;
        for (StoneView view : stones.values()) {
            // This overrides any setDrawNumber made on a single stone. New stones take the flag in
            // addStone instead.
            view.drawNumber = style != 0;
        }
        postInvalidate();
    }

    /**
     * Gap in dp between two neighbouring stones.
     */
    public void setStoneSpace(int space) {
        stoneSpace = space;
        postInvalidate();
    }

    public boolean isDisplayCoordinate() {
        return displayCoordinate;
    }

    public void setDisplayCoordinate(boolean display) {
        displayCoordinate = display;
        postInvalidate();
    }

    /**
     * Whether the coordinate of the highlighted intersection is written next to it.
     */
    public void setShowHighlightCoordinates(boolean show) {
        showHighlightCoordinates = show;
        postInvalidate();
    }

    /**
     * A pass stone has no place on the board: it is neither drawn nor removed.
     */
    public StoneView addStone(Stone stone) {
        // The view is created and listeners are notified even for a pass stone, which is only not
        // stored.
        StoneView view = new StoneView(this, stone, drawNumberStyle != 0);
        if (!stone.isPassStone()) {
            stones.put(stone.intersection, view);
        }
        onStonesChanged();
        return view;
    }

    public void removeStone(Stone stone) {
        removeStone(stone, false);
    }

    /**
     * With animate the stone fades out over 200 ms.
     */
    public void removeStone(Stone stone, boolean animate) {
        // A pass stone or an empty point removes nothing, yet listeners are still notified below.
        StoneView view = stone.isPassStone() ? null : stones.remove(stone.intersection);
        if (view != null && animate) {
            // It is added at once, so the stone stays drawn until the animator, started later on
            // the UI thread, fades it.
            fadingStones.add(view);
            // post moves the animator onto the UI thread, since a ValueAnimator needs a Looper
            // thread.
            post(() -> {
                ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f).setDuration(200);
                animator.addUpdateListener(a -> {
                    view.alpha = (float) a.getAnimatedValue();
                    // At alpha 0 the view leaves fadingStones and stops being drawn.
                    if (view.alpha <= 0f) {
                        fadingStones.remove(view);
                    }
                    invalidate();
                });
                animator.start();
            });
        }
        onStonesChanged();
    }

    public void removeAllStones() {
        stones.clear();
        // Fading stones are dropped too. Running animators keep updating their views, but those
        // are no longer drawn.
        fadingStones.clear();
        onStonesChanged();
    }

    /**
     * Listeners run synchronously on the thread that changed the stones, which need not be the UI
     * thread.
     */
    private void onStonesChanged() {
        postInvalidate();
        for (BoardChangeListener listener : boardChangeListeners) {
            listener.onBoardChanged();
        }
        for (BoardListener listener : boardListeners) {
            listener.updateConfirmButton();
            listener.updateActionBar();
        }
    }

    /**
     * Marks the last move; a pass stone or null clears the mark.
     */
    public void setHighlightStone(Stone stone) {
        // onDraw compares only its intersection. A pass stone's is null, so no stone matches and
        // nothing is marked.
        highlightStone = stone;
        postInvalidate();
    }

    public Intersection getHighlightIntersection() {
        return highlightIntersection;
    }

    public void setHighlightIntersection(Intersection intersection) {
        highlightIntersection = intersection;
        postInvalidate();
    }

    public void addMarkup(Markup markup) {
        // Markup does not override equals, so this tests identity and keeps each shared kind once.
        // Its intersections are read at draw time.
        if (!markups.contains(markup)) {
            markups.add(markup);
        }
        postInvalidate();
    }

    public void clearMarkups() {
        markups.clear();
        postInvalidate();
    }

    /**
     * The intersection nearest to a point in view coordinates, or null off the grid.
     */
    public Intersection findIntersection(float x, float y) {
        float cell = getCellSize(getWidth(), getHeight(), displayCoordinate);
        float origin = getOrigin(cell, displayCoordinate);
        // With 20 px cells and origin 20, a touch at (67, 33) gives round(2.35) = 2 and
        // round(0.65) = 1, that is (2, 1). Points up to half a cell beyond the outer lines still
        // map to the edge.
        int ix = Math.round((x - origin) / cell);
        int iy = Math.round((y - origin) / cell);
        // Before layout the cell is 0 and the divisions give NaN or infinity. Math.round turns NaN
        // into 0, so cell must be tested too.
        if (cell <= 0 || ix < 0 || iy < 0 || ix >= SIZE || iy >= SIZE) {
            return null;
        }
        return new Intersection(ix, iy);
    }

    public void addBoardChangeListener(BoardChangeListener listener) {
        boardChangeListeners.add(listener);
    }

    public void removeBoardChangeListener(BoardChangeListener listener) {
        boardChangeListeners.remove(listener);
    }

    public void addBoardListener(BoardListener listener) {
        boardListeners.add(listener);
    }

    public void removeBoardListener(BoardListener listener) {
        boardListeners.remove(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything is drawn in a size x size square from the top left; any extra width or height
        // stays blank.
        int size = Math.min(getWidth(), getHeight());
        float cell = getCellSize(getWidth(), getHeight(), displayCoordinate);
        float origin = getOrigin(cell, displayCoordinate);
        float end = origin + (SIZE - 1) * cell;

        // Bitmap drawing uses the paint's alpha, so it is reset to draw the board opaque.
        paint.setAlpha(255);
        rect.set(0, 0, size, size);
        canvas.drawBitmap(goTheme.getBoardBitmap(), null, rect, paint);

        paint.setColor(goTheme.lineColor);
        // Lines scale with the cell but stay at least 1 px: 20 px cells give 1 px, 50 px cells
        // give 2 px.
        paint.setStrokeWidth(Math.max(1f, cell / 25));
        for (int i = 0; i < SIZE; i++) {
            float p = origin + i * cell;
            canvas.drawLine(origin, p, end, p, paint);
            canvas.drawLine(p, origin, p, end, paint);
        }
        for (int x : STARS) {
            for (int y : STARS) {
                canvas.drawCircle(origin + x * cell, origin + y * cell, cell / 8, paint);
            }
        }
        if (displayCoordinate) {
            paint.setTextSize(cell * 0.45f);
            // Shifting the baseline by a third of the text size roughly centres the glyphs on the
            // line.
            float text = paint.getTextSize() / 3;
            for (int i = 0; i < SIZE; i++) {
                float p = origin + i * cell;
                // Letters go in the top and bottom margins and numbers in the left and right ones,
                // from 19 at the top row down to 1 at the bottom.
                String letter = LETTERS.substring(i, i + 1);
                String number = String.valueOf(SIZE - i);
                canvas.drawText(letter, p, cell / 2 + text, paint);
                canvas.drawText(letter, p, end + cell / 2 + text, paint);
                canvas.drawText(number, cell / 2, p + text, paint);
                canvas.drawText(number, end + cell / 2, p + text, paint);
            }
        }

        // Half a cell minus half the gap. With 20 px cells, a 2 dp gap at density 2 gives (20 - 4)
        // / 2 = 8 px.
        float radius = (cell - stoneSpace * getResources().getDisplayMetrics().density) / 2;
        // Read once, so a concurrent setHighlightStone cannot change it within a frame.
        Stone last = highlightStone;
        // Fading stones are drawn first, so a stone just placed on the same point covers them.
        for (StoneView view : fadingStones) {
            drawStone(canvas, view, false, origin, cell, radius);
        }
        for (StoneView view : stones.values()) {
            boolean isLast = last != null && view.stone.intersection.equals(last.intersection);
            drawStone(canvas, view, isLast, origin, cell, radius);
        }

        // Markups come after the stones so they show on top of them.
        for (Markup markup : markups) {
            for (Intersection intersection : markup.getIntersections()) {
                drawMarkup(canvas, markup, intersection, origin, cell);
            }
        }

        Intersection highlight = highlightIntersection;
        if (highlight != null) {
            float cx = origin + highlight.x * cell;
            float cy = origin + highlight.y * cell;
            // A red cross along the highlighted row and column, over everything drawn before.
            paint.setColor(0xFFE53935);
            paint.setStrokeWidth(Math.max(2f, cell / 12));
            canvas.drawLine(origin, cy, end, cy, paint);
            canvas.drawLine(cx, origin, cx, end, paint);
            if (showHighlightCoordinates) {
                // For x = 3, y = 3 this gives "D" + 16, that is "D16".
                String label = LETTERS.charAt(highlight.x) + String.valueOf(SIZE - highlight.y);
                paint.setTextSize(cell * 0.8f);
                // The label sits above the point, except on the top two rows, where it goes below
                // so it stays inside the view.
                float ty = highlight.y > 1 ? cy - cell * 0.8f : cy + cell * 1.4f;
                paint.setColor(0xCC000000);
                // Dark rounded box 2.2 cells wide, from 0.8 cell above the baseline to 0.3 cell
                // below it.
                rect.set(cx - cell * 1.1f, ty - cell * 0.8f, cx + cell * 1.1f, ty + cell * 0.3f);
                canvas.drawRoundRect(rect, cell / 4, cell / 4, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(label, cx, ty, paint);
            }
        }
    }

    private void drawStone(Canvas canvas, StoneView view, boolean isLast, float origin, float cell, float radius) {
        Stone stone = view.stone;
        float cx = origin + stone.intersection.x * cell;
        float cy = origin + stone.intersection.y * cell;
        // Any colour but BLACK gets the white bitmap.
        boolean black = stone.color == StoneColor.BLACK;
        Bitmap bitmap = black ? goTheme.getBlackStoneBitmap() : goTheme.getWhiteStoneBitmap();
        // The fade alpha applies only to the bitmap and is reset afterwards, so the number or ring
        // is drawn opaque.
        paint.setAlpha((int) (255 * view.alpha));
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawBitmap(bitmap, null, rect, paint);
        paint.setAlpha(255);

        // Red marks the last move; otherwise the mark contrasts with the stone.
        int markColor = isLast ? 0xFFFF5252 : black ? Color.WHITE : Color.BLACK;
        if (view.drawNumber) {
            String number = String.valueOf(view.number);
            paint.setColor(markColor);
            // Numbers of three or more digits shrink to 0.8 of the radius to fit on the stone.
            paint.setTextSize(radius * (number.length() > 2 ? 0.8f : 1f));
            canvas.drawText(number, cx, cy + paint.getTextSize() / 3, paint);
        } else if (isLast) {
            paint.setColor(markColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, radius / 6));
            canvas.drawCircle(cx, cy, radius / 2, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawMarkup(Canvas canvas, Markup markup, Intersection intersection, float origin, float cell) {
        float cx = origin + intersection.x * cell;
        float cy = origin + intersection.y * cell;
        // r is a quarter cell, so shapes span half a cell.
        float r = cell / 4;
        StoneView view = stones.get(intersection);
        // White on a black stone, blue on a white stone or an empty point, so the mark stays
        // visible.
        paint.setColor(view != null && view.stone.color == StoneColor.BLACK ? Color.WHITE : 0xFF1565C0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, cell / 12));
        switch (markup.shape) {
            case Markup.SHAPE_CIRCLE:
                canvas.drawCircle(cx, cy, r, paint);
                break;
            case Markup.SHAPE_SQUARE:
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
                break;
            case Markup.SHAPE_MARK:
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
                canvas.drawLine(cx - r, cy + r, cx + r, cy - r, paint);
                break;
            case Markup.SHAPE_TRIANGLE:
                Path path = new Path();
                // The triangle points up and sits roughly centred on the intersection.
                path.moveTo(cx, cy - r * 1.2f);
                path.lineTo(cx + r * 1.1f, cy + r * 0.7f);
                path.lineTo(cx - r * 1.1f, cy + r * 0.7f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case Markup.SHAPE_LABEL:
                String label = markup.getLabel(intersection);
                // Points of LABEL without an entry in its label map draw nothing.
                if (label != null) {
                    paint.setStyle(Paint.Style.FILL);
                    if (view == null) {
                        // A label on an empty point gets a patch of board behind it.
                        rect.set(cx - r * 1.5f, cy - r * 1.5f, cx + r * 1.5f, cy + r * 1.5f);
                        int color = paint.getColor();
                        // The whole board bitmap is scaled into this small square, so the patch is
                        // the board shrunk, not the part under the point.
                        canvas.drawBitmap(goTheme.getBoardBitmap(), null, rect, paint);
                        paint.setColor(color);
                    }
                    paint.setTextSize(cell * 0.6f);
                    canvas.drawText(label, cx, cy + paint.getTextSize() / 3, paint);
                }
                break;
        }
        // Restores FILL, which the stone and text drawing rely on.
        paint.setStyle(Paint.Style.FILL);
    }
}
