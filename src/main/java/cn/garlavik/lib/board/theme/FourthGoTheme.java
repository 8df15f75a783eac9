/*
 * Slate theme: its own drawables for board and stones, plus its own line colour. Everything else
 * comes from GoTheme.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class FourthGoTheme extends GoTheme {

    public FourthGoTheme(ThemeCache cache) {
        super(cache);
        name = "石板";
        englishName = "Slate";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_fourth_board;
        blackStoneRes = R.drawable.theme_fourth_black;
        whiteStoneRes = R.drawable.theme_fourth_white;
        // Overrides GoTheme's black for the lines, star points and labels.
        lineColor = 0xFF212121;
    }
}
