/*
 * Builds one preview page per theme for a ViewPager. Each page shows the theme name in Chinese or
 * English depending on the device language, a BoardView drawn with that theme and seven fixed demo
 * stones, and the author's name. Each page is inflated in instantiateItem, added to the container
 * and returned as its own key object. That is why isViewFromObject compares by identity and
 * destroyItem casts the key back to a View. The demo stones are placed only after the board's
 * first layout pass, and tapping the author name opens the theme's authorUrl when one is set.
 */
package cn.garlavik.aq.module.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cn.garlavik.aq.resources.R;
import cn.garlavik.lib.base.util.DeviceUtil;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.board.StoneColor;
import cn.garlavik.lib.board.theme.GoTheme;

import java.util.List;

/**
 * 棋盘主题滚动栏的Adapter
 */
public class GoThemePagerAdapter extends PagerAdapter {

  private Context context;

  private LayoutInflater inflater;

  /**
   * getCount and the page positions come straight from this list, so it must not change without
   * the adapter being notified.
   */
  private List<GoTheme> themes;

  public GoThemePagerAdapter(Context context, List<GoTheme> themes) {
    this.context = context;
    this.themes = themes;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    // The object is the page view that instantiateItem returned and added.
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return themes.size();
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, final int position) {
    // The ViewPager passes positions from 0 to getCount() - 1, so no bounds check is made here.
    final GoTheme theme = themes.get(position);
    final View view = inflater.inflate(R.layout.vw_go_theme_item, container, false);

    // 显示主题名称
    TextView name = view.findViewById(R.id.name);
    if (DeviceUtil.isChinese()) {
      name.setText(theme.name);
    } else {
      name.setText(theme.englishName);
    }
    // 显示棋盘
    BoardView board = view.findViewById(R.id.board);
    board.setShowHighlightCoordinates(false);
    board.setDrawNumberStyle(1);
    board.setGoTheme(theme);
    setupDemoBoard(board);
    // The page must be attached before it is returned, because the returned key is the view
    // itself.
    container.addView(view);
    // 显示作者
    TextView author = view.findViewById(R.id.author);
    author.setText(theme.author);
    if (!TextUtils.isEmpty(theme.authorUrl)) {
      // The underline only marks the name as a link. The click listener is set either way, and
      // openAuthorLink ignores taps when there is no URL.
      author.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }
    author.setOnClickListener(v -> openAuthorLink(theme, v));
    return view;
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
    return view == object;
  }

  private void setupDemoBoard(BoardView board) {
    // Stone placement is deferred until the first global layout pass after the board view is
    // attached.
    board.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The listener removes itself on its first call, so the seven stones are added once.
        // Without this, every later relayout would add them again. The removal method was renamed
        // in API 16, hence the version branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          board.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          board.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        // 摆放示例棋子
        Stone stone1 = new Stone();
        stone1.number = 1;
        stone1.intersection = new Intersection(16, 3);
        stone1.color = StoneColor.BLACK;
        board.addStone(stone1);

        Stone stone2 = new Stone();
        stone2.number = 2;
        stone2.intersection = new Intersection(3, 2);
        stone2.color = StoneColor.WHITE;
        board.addStone(stone2);

        Stone stone3 = new Stone();
        stone3.number = 3;
        stone3.intersection = new Intersection(15, 16);
        stone3.color = StoneColor.BLACK;
        board.addStone(stone3);

        Stone stone4 = new Stone();
        stone4.number = 4;
        stone4.intersection = new Intersection(14, 2);
        stone4.color = StoneColor.WHITE;
        board.addStone(stone4);

        Stone stone5 = new Stone();
        stone5.number = 5;
        stone5.intersection = new Intersection(2, 15);
        stone5.color = StoneColor.BLACK;
        board.addStone(stone5);

        Stone stone6 = new Stone();
        stone6.number = 6;
        stone6.intersection = new Intersection(16, 14);
        stone6.color = StoneColor.WHITE;
        board.addStone(stone6);

        Stone stone7 = new Stone();
        stone7.number = 7;
        stone7.intersection = new Intersection(15, 4);
        stone7.color = StoneColor.BLACK;
        board.addStone(stone7);

        // The last stone placed, number 7, is the one highlighted.
        board.setHighlightStone(stone7);
      }
    });
  }

  private void openAuthorLink(GoTheme theme, View v) {
    // A null or empty URL does nothing. Any exception from parsing or from startActivity, such as
    // no app handling the URI, is caught and printed, so a bad link does not crash the pager.
    if (!TextUtils.isEmpty(theme.authorUrl)) {
      try {
        Uri uri = Uri.parse(theme.authorUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
