package cn.garlavik.lib.base.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.lib.base.R;
import cn.garlavik.lib.base.util.ViewInflater;

/**
 * 使用代理的Adapter实现
 *
 * @param <Model> 数据类型
 */
public abstract class DelegateAdapter<Model> extends LoadMoreAdapter<Model>
        implements DelegateResolver<Model> {

    private ViewTypeIndex typeIndex = new ViewTypeIndex();

    private Object typeKey;

    public DelegateAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    public DelegateAdapter(RecyclerView recyclerView, boolean enabled) {
        super(recyclerView, enabled);
    }

    @Override
    public final int getItemType(int position) {
        // The key of the last queried position is cached in typeKey and reused by createItemHolder,
        // so it depends on getItemType having run just before for the same item.
        typeKey = getTypeKey(getItem(position));
        return typeIndex.getTypeId(typeKey);
    }

    /**
     * 获取指定位置的item的TypeKey
     *
     * @param model 位置position对应的数据
     * @return TypeKey
     */
    public Object getTypeKey(Model model) {
        // Default puts every item under one key, giving a single view type.
        return -1;
    }

    @NonNull
    public Model adjustModel(Model model, Object typeKey) {
        return model;
    }

    @Override
    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        // Uses the cached typeKey, not viewType, to choose the delegate.
        ItemDelegate<Model> delegate = resolveDelegate(typeKey);
        View view = ViewInflater.inflate(context, delegate.getLayoutRes(), parent, false);
        // The delegate is stored on the view so binding can find it without recomputing the type.
        view.setTag(R.id.tag_item, delegate);
        ItemHolder itemHolder = new ItemHolder(view);
        delegate.initViewWithHolder(view, this, itemHolder);
        return itemHolder;
    }

    @Override
    public void bindItem(ItemHolder holder, int position) {
        Model item = getItem(position);
        //noinspection unchecked
        ItemDelegate<Model> delegate = (ItemDelegate<Model>) holder.itemView
                .getTag(R.id.tag_item);
        if (delegate != null) {
            // adjustModel gets the bound item's own type key.
            delegate.bindData(adjustModel(item, getTypeKey(item)), position);
        }
    }
}
