/*
 * Maple theme: its own board and stone drawables and line colour. The terrain colours and sounds
 * stay as GoTheme sets them.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class FirstGoTheme extends GoTheme {

    public FirstGoTheme(ThemeCache cache) {
        super(cache);
        name = "枫木";
        englishName = "Maple";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_first_board;
        blackStoneRes = R.drawable.theme_first_black;
        whiteStoneRes = R.drawable.theme_first_white;
        // Colour of the grid, star points and coordinates drawn by BoardView.
        lineColor = 0xFF3E2723;
    }
}
