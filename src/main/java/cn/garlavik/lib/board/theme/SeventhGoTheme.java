/*
 * Celadon theme: its own drawables for board and stones, plus its own line colour. Terrain colours
 * and sounds come from GoTheme.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class SeventhGoTheme extends GoTheme {

    public SeventhGoTheme(ThemeCache cache) {
        super(cache);
        name = "青瓷";
        englishName = "Celadon";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_seventh_board;
        blackStoneRes = R.drawable.theme_seventh_black;
        whiteStoneRes = R.drawable.theme_seventh_white;
        // Replaces GoTheme's black for the grid, star points and coordinate labels.
        lineColor = 0xFF00251F;
    }
}
