/*
 * Sky theme: its own drawables for board and stones, plus its own line colour. Everything else is
 * left as GoTheme sets it.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class ThirdGoTheme extends GoTheme {

    public ThirdGoTheme(ThemeCache cache) {
        super(cache);
        name = "晴空";
        englishName = "Sky";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_third_board;
        blackStoneRes = R.drawable.theme_third_black;
        whiteStoneRes = R.drawable.theme_third_white;
        // BoardView draws the lines, star points and coordinates in this colour.
        lineColor = 0xFF0D2A52;
    }
}
