/*
 * Green theme: its own board and stone drawables and line colour. The terrain colours and sounds
 * keep the GoTheme defaults.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class SecondGoTheme extends GoTheme {

    public SecondGoTheme(ThemeCache cache) {
        super(cache);
        name = "绿茵";
        englishName = "Green";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_second_board;
        blackStoneRes = R.drawable.theme_second_black;
        whiteStoneRes = R.drawable.theme_second_white;
        // BoardView uses it for the lines, star points and coordinates.
        lineColor = 0xFF1B3A1B;
    }
}
