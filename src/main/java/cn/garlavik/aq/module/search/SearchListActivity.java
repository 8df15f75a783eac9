/*
 * Shows one source's search results. start packs the source type and keyword into the intent.
 * onCreate uses the keyword as the title and puts an OnlineSgfFragment for that type and keyword
 * into the container.
 */
package cn.garlavik.aq.module.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import cn.garlavik.aq.R;
import cn.garlavik.aq.module.main.OnlineSgfFragment;
import cn.garlavik.lib.base.BaseActivity;

/**
 * One source's games for a search keyword.
 */
public class SearchListActivity extends BaseActivity {

    private static final String KEY_TYPE = "KEY_TYPE";

    private static final String KEY_WORD = "KEY_WORD";

    public static void start(Context context, int type, String keyword) {
        Intent intent = new Intent(context, SearchListActivity.class);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_WORD, keyword);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        String keyword = getIntent().getStringExtra(KEY_WORD);
        ActionBar actionBar = getSupportActionBar();
        // The action bar can be null when the theme has none, so the title is set only when one
        // exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(keyword);
        }
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            // A missing type extra defaults to 0.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, OnlineSgfFragment.newInstance(getIntent().getIntExtra(KEY_TYPE, 0), keyword))
                    .commit();
        }
    }
}
