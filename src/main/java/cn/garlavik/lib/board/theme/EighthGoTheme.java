/*
 * Wisteria theme: its own board and stone drawables and line colour. The terrain colours and
 * sounds keep the GoTheme defaults.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class EighthGoTheme extends GoTheme {

    public EighthGoTheme(ThemeCache cache) {
        super(cache);
        name = "紫藤";
        englishName = "Wisteria";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_eighth_board;
        blackStoneRes = R.drawable.theme_eighth_black;
        whiteStoneRes = R.drawable.theme_eighth_white;
        // BoardView uses it for the grid lines, star points and coordinate labels.
        lineColor = 0xFF1A0E40;
    }
}
