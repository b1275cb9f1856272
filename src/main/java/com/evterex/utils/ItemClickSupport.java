/*
 * Adds item click handling to a RecyclerView by setting shared listeners on each row view as it is
 * attached. One instance is kept per RecyclerView in its view tag, so get returns the same one on
 * repeat calls. The listeners map a clicked row back to its adapter position before calling the
 * registered callback. Rows already attached when a listener is set get no click listener until
 * they attach again.
 */
package com.evterex.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evterex.R;

public class ItemClickSupport {
    private final RecyclerView recyclerView;

    private OnItemClickListener itemClickListener;

    private OnItemLongClickListener itemLongClickListener;

    private View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an adapter
                // change awaits layout, so callbacks should check it before indexing data.
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnLongClickListener childLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Only a listener present at attach time is wired; if it is null then, the row gets
            // none.
            if (itemClickListener != null) {
                view.setOnClickListener(childClickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(childLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };


    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing itself under the tag lets get find this instance, so a second attach listener is
        // not added.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    public static ItemClickSupport get(RecyclerView view) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(view);
        }
        return itemClickSupport;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }


    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

}
