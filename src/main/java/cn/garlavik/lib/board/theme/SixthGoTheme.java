/*
 * Sakura theme: its own board and stone drawables and line colour. The terrain colours and sounds
 * stay the GoTheme defaults.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class SixthGoTheme extends GoTheme {

    public SixthGoTheme(ThemeCache cache) {
        super(cache);
        name = "樱花";
        englishName = "Sakura";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_sixth_board;
        blackStoneRes = R.drawable.theme_sixth_black;
        whiteStoneRes = R.drawable.theme_sixth_white;
        // Colour of the grid, star points and labels drawn by BoardView.
        lineColor = 0xFF4A1020;
    }
}
