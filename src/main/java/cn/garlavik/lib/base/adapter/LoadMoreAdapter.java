/*
 * Adds a single load-more row after the headers and items, shown as a spinner while a page loads,
 * as an end label when no pages remain, or hidden. A page request reaches LoadMoreListener from a
 * tap on the row or from the scroll listener when scrolling stops with the last position visible.
 * Both paths start the spinner first, and loadMoreShown then blocks further requests until
 * hideLoadMore is called. The caller drives the state with setHasMore after each page. Only
 * LinearLayoutManager (grids included) and StaggeredGridLayoutManager are accepted where visible
 * positions are read.
 */
package cn.garlavik.lib.base.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.garlavik.lib.base.R;
import cn.garlavik.lib.base.util.ViewInflater;

/**
 * 自动分页加载Adapter类，滑动到列表底部时显示加载动画并回调LoadMoreListener
 *
 *
 */
public abstract class LoadMoreAdapter<Model> extends HeaderFooterAdapter<Model> {

    /**
     * View type of the load-more row; apart from header keys, which start at -100001 and go down,
     * and from the footer base.
     */
    private static final int LOAD_MORE_TYPE = -300000;

    /**
     * The one holder for the row, inflated on first request and returned for every later one;
     * updateFooter does nothing until it exists.
     */
    private LoadMoreHolder loadMoreHolder;

    private LoadMoreListener loadMoreListener;

    /**
     * Starts false, so no page is requested until setHasMore(true).
     */
    private boolean hasMore = false;

    private boolean autoLoad = true;

    /**
     * True while the spinner runs; blocks both tap and scroll triggers.
     */
    private boolean loadMoreShown = false;

    /**
     * When false there is no extra row and no scroll listener.
     */
    private boolean loadMoreEnabled = true;

    protected RecyclerView recyclerView;

    public LoadMoreAdapter(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(new ScrollListener());
    }

    public LoadMoreAdapter(RecyclerView recyclerView, boolean loadMoreEnabled) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
        this.loadMoreEnabled = loadMoreEnabled;
        if (this.loadMoreEnabled) {
            this.recyclerView.addOnScrollListener(new ScrollListener());
        }
    }

    private void onLoadMoreClick(View view) {
        // Taps do nothing while a page is loading or once the end is reached; without a listener
        // the spinner is not started either.
        if (loadMoreShown || !hasMore) {
            return;
        }

        if (loadMoreListener != null) {
            updateFooter(true);
            loadMoreListener.onLoadMore();
        }
    }

    private void updateFooter(boolean show) {
        // Returns early when no pages remain, the row was never created, or the state is
        // unchanged, so repeated calls don't restart or re-stop the animation.
        if (!hasMore || loadMoreHolder == null || loadMoreShown == show) {
            return;
        }
        loadMoreShown = show;
        if (loadMoreShown) {
            loadMoreHolder.startAnimation();
        } else {
            loadMoreHolder.stopAnimation();
        }
    }

    private boolean isLoadMorePosition(int position) {
        // The row sits right after headers and items: 2 headers and 5 items put it at position 7.
        return loadMoreEnabled && position == getHeaderCount() + size();
    }

    private int[] getVisiblePositions() {
        int[] positions = new int[2];
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            positions[0] = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
            positions[1] = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        } else if (lm instanceof StaggeredGridLayoutManager) {
            // Only the first span's value is used; an empty layout reports 0 and 0.
            if (lm.getChildCount() > 0) {
                positions[0] = ((StaggeredGridLayoutManager) lm).findFirstVisibleItemPositions(null)[0];
                positions[1] = ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null)[0];
            } else {
                positions[0] = 0;
                positions[1] = 0;
            }
        } else {
            throw new IllegalStateException("LayoutManager needs to subclass LinearLayoutManager or StaggeredGridLayoutManager");
        }
        return positions;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getViewHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        fullSpanOnAttach((ItemHolder) holder);
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void fullSpanOnAttach(ItemHolder holder) {
        // Forwards to the base attach callback, then stretches the load-more row across all
        // staggered columns, judged by its layout position at attach time.
        super.onViewAttachedToWindow(holder);
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                int pos = holder.getLayoutPosition();
                if (isLoadMorePosition(pos)) {
                    ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
                }
            }
        }
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    @Override
    public ItemHolder getViewHolder(ViewGroup parent, int viewType) {
        // Every request for this type gets the same holder instance, so the click listener is set
        // only once.
        if (loadMoreEnabled && viewType == LOAD_MORE_TYPE) {
            if (loadMoreHolder == null) {
                View view = ViewInflater.inflate(context, R.layout.vw_load_more);
                loadMoreHolder = new LoadMoreHolder(view);
                loadMoreHolder.loadMoreLayout.setOnClickListener(this::onLoadMoreClick);
            }
            return loadMoreHolder;
        }
        return super.getViewHolder(parent, viewType);
    }

    @Override
    public void bindViewHolder(ItemHolder holder, int position) {
        if (isLoadMorePosition(position)) {
            // The row is hidden when there are no items or position 0 is the first visible one, so
            // a short list that fits the screen shows neither spinner nor end text. It acts on the
            // shared loadMoreHolder, which is the holder passed in.
            if (isEmpty() || getVisiblePositions()[0] == 0) {
                loadMoreHolder.hideAll();
            } else if (hasMore) {
                loadMoreHolder.showLoadMore();
            } else {
                loadMoreHolder.showEnd();
            }
        } else {
            super.bindViewHolder(holder, position);
        }
    }

    /**
     * hasMore true means more pages can be loaded; the row is rebound to show the spinner or the
     * end text.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // With load-more enabled the last position is the load-more row, e.g. 3 items and no
        // headers gives 3; with it disabled there is no row to rebind.
        int lastPos = getItemCount() - 1;
        // The type check confirms the last position really is the load-more row before rebinding
        // it.
        if (loadMoreEnabled && LOAD_MORE_TYPE == getItemViewType(lastPos)) {
            notifyItemChanged(lastPos);
        }
    }

    @Override
    public boolean isFooterPosition(int position) {
        // Counting the row as a footer gives it the full span in the GridLayoutManager lookup.
        return isLoadMorePosition(position) || super.isFooterPosition(position);
    }

    public void hideLoadMore() {
        // Stops the spinner and clears loadMoreShown so further pages can be requested; does
        // nothing while hasMore is false.
        updateFooter(false);
    }

    @Override
    public int getItemCount() {
        // One extra position for the load-more row when enabled.
        return loadMoreEnabled ? super.getItemCount() + 1 : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoadMorePosition(position)) {
            return LOAD_MORE_TYPE;
        }
        return super.getItemViewType(position);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Checks only when scrolling settles, auto-load is on, more pages exist and none is
            // loading.
            if (autoLoad && hasMore && !loadMoreShown && newState == RecyclerView.SCROLL_STATE_IDLE) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                int childCount = recyclerView.getChildCount();
                int itemCount = lm.getItemCount();
                int firstVisibleItemPos = 0;
                if (lm instanceof LinearLayoutManager) {
                    firstVisibleItemPos = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                } else if (lm instanceof StaggeredGridLayoutManager) {
                    if (lm.getChildCount() > 0) {
                        firstVisibleItemPos = ((StaggeredGridLayoutManager) lm).findFirstVisibleItemPositions(null)[0];
                    } else {
                        firstVisibleItemPos = 0;
                    }
                } else {
                    throw new IllegalStateException("LayoutManager needs to subclass LinearLayoutManager or StaggeredGridLayoutManager");
                }
                // True once the last position is on screen: first visible 12 with 8 children and
                // 20 items gives 20 >= 20.
                if (firstVisibleItemPos + childCount >= itemCount) {
                    // The spinner starts before the listener runs, so loadMoreShown is already
                    // true if the listener responds synchronously.
                    updateFooter(true);
                    loadMoreListener.onLoadMore();
                }
            }
        }
    }
}
