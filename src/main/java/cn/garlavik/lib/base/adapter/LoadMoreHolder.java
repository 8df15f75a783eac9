/*
 * Switches the load-more row between hidden, spinner and end-label states by toggling child
 * visibility, and drives a looping frame animation on the spinner image.
 */
package cn.garlavik.lib.base.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import cn.garlavik.lib.base.R;

/**
 * 自动加载的ViewHolder
 *
 */
public class LoadMoreHolder extends ItemHolder {

    View loadLayout;

    /**
     * Tap target; LoadMoreAdapter attaches its click listener here.
     */
    View loadMoreLayout;

    private View endLayout;

    private AppCompatImageView progressView;

    private AnimationDrawable animation;

    public LoadMoreHolder(View view) {
        super(view);
        loadLayout = view.findViewById(R.id.load_layout);
        loadMoreLayout = view.findViewById(R.id.load_more_layout);
        progressView = view.findViewById(R.id.load_more_progress);
        endLayout = view.findViewById(R.id.load_end_layout);

        progressView.setImageResource(R.drawable.refresh_animation);
        // The cast requires refresh_animation to be a frame animation drawable; setOneShot(false)
        // makes it loop.
        animation = (AnimationDrawable) progressView.getDrawable();
        animation.setOneShot(false);
    }

    public void showRow() {
        // Shows only the outer row; callers set the inner views first.
        loadLayout.setVisibility(View.VISIBLE);
    }

    public void hideAll() {
        stopAnimation();
        // GONE rather than INVISIBLE, so the hidden row takes no space.
        loadMoreLayout.setVisibility(View.GONE);
        endLayout.setVisibility(View.GONE);
        loadLayout.setVisibility(View.GONE);
    }

    public void showLoadMore() {
        loadMoreLayout.setVisibility(View.VISIBLE);
        endLayout.setVisibility(View.GONE);
        showRow();
    }

    public void showEnd() {
        endLayout.setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
        stopAnimation();
        showRow();
    }

    public void startAnimation() {
        // Starting also switches the row into the load-more state.
        showLoadMore();
        progressView.setVisibility(View.VISIBLE);
        animation.start();
    }

    public void stopAnimation() {
        // INVISIBLE keeps the spinner's space so the layout keeps its size.
        progressView.setVisibility(View.INVISIBLE);
        animation.stop();
    }
}
