/*
 * Base adapter that places header views before the model items and footer views after them in one
 * RecyclerView position space. Headers and footers are stored under negative view-type keys in
 * sorted sparse arrays. getItemViewType maps a position to a key, getViewHolder maps the key back
 * to its stored view, and any other type goes to createItemHolder. Item positions are shifted by
 * the header count before they reach getItemType and bindItem, so subclasses work in plain item
 * indices.
 */
package cn.garlavik.lib.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.List;

/**
 * 可以添加头和尾的适配器基类
 *
 *
 */
public abstract class HeaderFooterAdapter<Model> extends ModelAdapter<Model, RecyclerView.ViewHolder> {

    /**
     * 头部View的起始表示，每增加一个头部View，typeKey减去1
     */
    private int nextHeaderKey = -100000;

    /**
     * 尾部View的起始表示
     */
    private int footerBaseKey = -200000;

    private SparseArrayCompat<View> headers;

    private SparseArrayCompat<View> footers;

    public HeaderFooterAdapter(Context context) {
        super(context);
        headers = new SparseArrayCompat<>();
        footers = new SparseArrayCompat<>();
    }

    /**
     * The stored header or footer view itself becomes the holder's item view; nothing is inflated
     * for these types.
     */
    public ItemHolder getViewHolder(ViewGroup parent, int viewType) {
        View headerView = headers.get(viewType);
        if (headerView != null) {
            return new ItemHolder(headerView);
        }

        View footerView = footers.get(viewType);
        if (footerView != null) {
            return new ItemHolder(footerView);
        }
        return createItemHolder(parent, viewType);
    }

    public void bindViewHolder(ItemHolder holder, int position) {
        // Headers and footers have no model to bind; in a staggered grid they are only stretched
        // across all spans.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
            return;
        }
        // With 2 headers, adapter position 5 binds item 3.
        bindItem(holder, position - getItemOffset());
    }

    public abstract ItemHolder createItemHolder(ViewGroup parent, int viewType);

    /**
     * 子类可以再重载这个函数来处理内容的点击事件等
     *
     * @param holder     holder
     * @param realPosition real position
     */
    public abstract void bindItem(ItemHolder holder, int realPosition);

    public void addHeader(View view) {
        // Pre-decrement gives the first header -100001, the second -100002 and so on, so each
        // header gets its own type. The newest key sorts first but maps to the last header
        // position, so the insert is notified at headers.size() - 1, e.g. position 1 for the
        // second header.
        headers.put(--nextHeaderKey, view);
        notifyItemInserted(headers.size() - 1);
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
    public void addItems(List items) {
        if (items != null) {
            this.items.addAll(items);
            int inc = items.size();
            // Start is the adapter position of the first new item: 2 headers, 3 old items plus 4
            // new gives 2 + 7 - 4 = 5, with count 4.
            notifyItemRangeInserted(getItemOffset() + this.items.size() - inc, inc);
        }
    }

    public boolean isFooterPosition(int position) {
        // Footers occupy the last getFooterCount positions of whatever count this instance
        // reports.
        return position >= getItemCount() - getFooterCount();
    }

    public boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    public int getHeaderCount() {
        return headers.size();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + getHeaderCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // Keys decrease as headers are added and sort ascending, so the first header added is
            // the last key.
            return headers.keyAt(getHeaderCount() - 1 - position);
        }

        if (isFooterPosition(position)) {
            // Offset inside the footer block: with 10 positions and 2 footers, position 8 gives
            // keyAt(0).
            return footers.keyAt(position - getItemCount() + getFooterCount());
        }

        return getItemType(position - getItemOffset());
    }

    /**
     * 子类可以重载这个函数来实现不同的Item类型
     *
     * @param position position
     * @return itemType
     */
    public int getItemType(int position) {
        // Default single type; -1 lies outside the header and footer key ranges.
        return -1;
    }

    public int getFooterCount() {
        return footers.size();
    }

    public int getItemOffset() {
        return getHeaderCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The layout manager is checked only at attach time, so a GridLayoutManager set later gets
        // no span lookup.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header and footer rows take the whole row; each item takes one cell.
                    return isHeaderPosition(position) || isFooterPosition(position) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

}
