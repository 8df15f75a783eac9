/*
 * A RecyclerView that reports item clicks. As each child attaches to the window it gets a click
 * handler, and a click is turned into that child's adapter position and passed to the single
 * listener.
 */
package cn.garlavik.lib.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 支持条目点击的RecyclerView，点击位置是适配器位置（包含头部）
 */
public class RecyclerViewEx extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View itemView);
    }

    private OnItemClickListener onItemClickListener;

    public RecyclerViewEx(@NonNull Context context) {
        this(context, null);
    }

    public RecyclerViewEx(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Handlers are set only while a listener exists, so children attached before
                // setOnItemClickListener get none until they attach again. Views with their own
                // click listener keep it and are never reported.
                if (onItemClickListener != null && !view.hasOnClickListeners()) {
                    view.setOnClickListener(RecyclerViewEx.this::onChildClick);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    /**
     * Replaces any earlier listener. Null stops reporting, but handlers already set stay on the
     * children.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void onChildClick(View view) {
        // NO_POSITION comes back for a child whose item was removed or changed since layout, and
        // such clicks are dropped.
        int position = getChildAdapterPosition(view);
        if (onItemClickListener != null && position != NO_POSITION) {
            onItemClickListener.onItemClick(this, position, view);
        }
    }
}
