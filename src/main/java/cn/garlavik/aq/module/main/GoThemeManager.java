/*
 * Keeps one shared set of nine board themes, all built on a single ThemeCache sized to an eighth
 * of the runtime's maximum heap, and hands them out by list index. The order of the additions in
 * the constructor fixes each theme's index, so the default theme sits at index 6, between the
 * sixth and seventh themes. getTheme falls back to the default theme for any index outside the
 * list, so a stale or negative stored index still yields a usable theme.
 */
package cn.garlavik.aq.module.main;

import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.board.theme.DefaultGoTheme;
import cn.garlavik.lib.board.theme.EighthGoTheme;
import cn.garlavik.lib.board.theme.FifthGoTheme;
import cn.garlavik.lib.board.theme.FirstGoTheme;
import cn.garlavik.lib.board.theme.FourthGoTheme;
import cn.garlavik.lib.board.theme.GoTheme;
import cn.garlavik.lib.board.theme.SecondGoTheme;
import cn.garlavik.lib.board.theme.SeventhGoTheme;
import cn.garlavik.lib.board.theme.SixthGoTheme;
import cn.garlavik.lib.board.theme.ThirdGoTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * 围棋主题的管理类，单例
 */
public class GoThemeManager {

  private static GoThemeManager INSTANCE = new GoThemeManager();

  /**
   * Every theme below receives this cache, and Java runs field initialisers in textual order, so
   * it must stay above them. Example: a maxMemory of 268435456 bytes gives 33554432.
   */
  private GoTheme.ThemeCache themeCache = new GoTheme.ThemeCache(BaseApplication.instance, Math.round(Runtime.getRuntime().maxMemory() / 8.0F));

  private GoTheme theme1 = new FirstGoTheme(themeCache);

  private GoTheme theme2 = new SecondGoTheme(themeCache);

  private GoTheme theme3 = new ThirdGoTheme(themeCache);

  private GoTheme theme4 = new FourthGoTheme(themeCache);

  private GoTheme theme5 = new FifthGoTheme(themeCache);

  private GoTheme theme6 = new SixthGoTheme(themeCache);

  private GoTheme defaultTheme = new DefaultGoTheme(themeCache);

  private GoTheme theme7 = new SeventhGoTheme(themeCache);

  private GoTheme theme8 = new EighthGoTheme(themeCache);

  /**
   * 所有主题
   */
  private List<GoTheme> themes = new ArrayList<>();

  public GoThemeManager() {
    themes.add(theme1);
    themes.add(theme2);
    themes.add(theme3);
    themes.add(theme4);
    themes.add(theme5);
    themes.add(theme6);
    themes.add(defaultTheme);
    themes.add(theme7);
    themes.add(theme8);
  }

  public static GoThemeManager getInstance() {
    return INSTANCE;
  }

  /**
   * Example with nine themes: index 8 returns theme8, while 9 or -1 returns defaultTheme.
   */
  public GoTheme getTheme(int index) {
    if (index >= 0 && index < themes.size()) {
      return themes.get(index);
    } else {
      return defaultTheme;
    }
  }

  /**
   * Returns the live list rather than a copy, so positions in it match getTheme indexes, and any
   * change a caller makes alters this list.
   */
  public List<GoTheme> getThemes() {
    return themes;
  }
}
