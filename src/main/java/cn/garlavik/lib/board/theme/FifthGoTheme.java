/*
 * Night theme: its own drawables, a light line colour and its own terrain area colours. The sounds
 * keep the GoTheme defaults.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class FifthGoTheme extends GoTheme {

    public FifthGoTheme(ThemeCache cache) {
        super(cache);
        name = "夜色";
        englishName = "Night";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_fifth_board;
        blackStoneRes = R.drawable.theme_fifth_black;
        whiteStoneRes = R.drawable.theme_fifth_white;
        lineColor = 0xFFE0E0E0;
        // Set on this theme's own TerrainTheme, so other themes keep the defaults.
        terrainTheme.blackAreaColor = 0x99FFB300;
        terrainTheme.whiteAreaColor = 0x9981D4FA;
    }
}
