/*
 * Default theme: its own board and stone drawables, with the black lines, terrain colours and
 * sounds of GoTheme.
 */
package cn.garlavik.lib.board.theme;

import cn.garlavik.aq.R;

public class DefaultGoTheme extends GoTheme {

    public DefaultGoTheme(ThemeCache cache) {
        super(cache);
        name = "默认";
        englishName = "Default";
        author = "AQ";
        authorUrl = "";
        boardRes = R.drawable.theme_default_board;
        blackStoneRes = R.drawable.theme_default_black;
        whiteStoneRes = R.drawable.theme_default_white;
    }
}
