package cn.garlavik.lib.board.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import cn.garlavik.aq.R;

/**
 * The look and sound of a board: board and stone art, line colour, terrain colours and the stone
 * sounds. Each theme subclass fills these in its constructor.
 */
public abstract class GoTheme {

    /**
     * Name in the default language (Chinese) and in English.
     */
    public String name;
    public String englishName;
    public String author;
    public String authorUrl;

    /**
     * Each theme owns its SoundTheme and TerrainTheme objects, so a subclass may change their
     * fields without affecting other themes.
     */
    public SoundTheme soundTheme = new SoundTheme();
    public TerrainTheme terrainTheme = new TerrainTheme();

    /**
     * Drawable ids of the board background and the two stones.
     */
    protected int boardRes;
    protected int blackStoneRes;
    protected int whiteStoneRes;

    /**
     * Colour of the lines, star points and coordinates.
     */
    public int lineColor = 0xFF000000;

    private ThemeCache cache;

    protected GoTheme(ThemeCache cache) {
        this.cache = cache;
    }

    /**
     * Decoded on first use, and decoded again once the cache has evicted it.
     */
    public Bitmap getBoardBitmap() {
        return cache.getBitmap(boardRes);
    }

    public Bitmap getBlackStoneBitmap() {
        return cache.getBitmap(blackStoneRes);
    }

    public Bitmap getWhiteStoneBitmap() {
        return cache.getBitmap(whiteStoneRes);
    }

    /**
     * Raw sound ids played on a move, a capture of one or two stones, and a larger capture.
     */
    public static class SoundTheme {
        public int moveSound = R.raw.stone_move;
        public int captureSound = R.raw.stone_capture;
        public int captureManySound = R.raw.stone_capture_many;
    }

    /**
     * Colours of black's and white's areas on the terrain (moyo) map.
     */
    public static class TerrainTheme {
        /**
         * ARGB with alpha 0x99, so the map stays partly transparent over the board.
         */
        public int blackAreaColor = 0x99000000;
        public int whiteAreaColor = 0x99FFFFFF;
    }

    /**
     * Decoded theme bitmaps shared by all themes, limited to maxBytes.
     */
    public static class ThemeCache extends LruCache<Integer, Bitmap> {

        private Context context;

        public ThemeCache(Context context, int maxBytes) {
            super(maxBytes);
            this.context = context;
        }

        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            // The limit counts bytes, so maxBytes bounds decoded pixel memory, not the number of
            // bitmaps.
            return value.getByteCount();
        }

        @Override
        protected Bitmap create(Integer resId) {
            // Called by get on a miss; when decoding gives null, nothing is cached and get returns
            // null.
            return BitmapFactory.decodeResource(context.getResources(), resId);
        }

        /**
         * Any resource id works as a key, so themes that share a drawable share one decoded
         * bitmap.
         */
        public Bitmap getBitmap(int resId) {
            return get(resId);
        }
    }
}
