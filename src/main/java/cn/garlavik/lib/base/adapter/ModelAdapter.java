/*
 * Holds the model list behind a RecyclerView adapter and notifies the view of changes made through
 * its own methods; subclasses here see item indices only.
 */
package cn.garlavik.lib.base.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类
 *
 */
public abstract class ModelAdapter<Model, Holder extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<Holder> {

    protected Context context;

    protected List<Model> items;

    public ModelAdapter(Context context) {
        this.context = context;
        items = createItems();
    }

    public Model getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers.
     */
    protected List<Model> createItems() {
        return new ArrayList<>();
    }

    public void setItems(List<? extends Model> items) {
        // Null is ignored; the given elements are added to the owned list, which stays the same
        // instance.
        if (items == null) {
            return;
        }
        // Existing items are cleared and notified before the new ones are added.
        if (this.items.size() > 0) {
            this.items.clear();
            notifyDataSetChanged();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<Model> getItems() {
        // Returns the live list; changes made through it are not notified.
        return items;
    }

    public void addItems(List<? extends Model> items) {
        if (items == null) {
            return;
        }
        int positionStart = this.items.size();
        this.items.addAll(items);
        // Positions are item indices; HeaderFooterAdapter overrides this to add its header offset.
        notifyItemRangeInserted(positionStart, items.size());
    }

    public int size() {
        return items.size();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id, except the position one past the last item, which
        // gets 0; ids matter only when stable ids are enabled.
        return items != null && position != items.size() ? position : 0;
    }
}
