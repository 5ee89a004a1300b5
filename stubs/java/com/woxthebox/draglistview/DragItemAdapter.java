// Stand-in for the DragListView library's DragItemAdapter: a RecyclerView adapter over mItemList whose holders pass clicks on.
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> mItemList;
    DragListView mDragListView;

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.mDragListView = mDragListView;
    }

    void moveItem(int fromPosition, int toPosition) {
        mItemList.add(toPosition, mItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private View mGrabView;
        private boolean mDragOnLongPress;
        DragListView mDragListView;

        /**
         * With dragOnLongPress false nothing here starts a drag, while the library starts one as
         * soon as the handle is touched.
         */
        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            mGrabView = itemView.findViewById(handleResId);
            mDragOnLongPress = dragOnLongPress;
            for (View view : new View[]{itemView, mGrabView}) {
                if (view != null) {
                    view.setOnClickListener(this);
                    view.setOnLongClickListener(this);
                }
            }
        }

        @Override
        public void onClick(View view) {
            onItemClicked(view);
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press on the grab handle drags the item; any other long press is the holder's.
            if (view == mGrabView && mDragOnLongPress && mDragListView != null && mDragListView.startDrag(this)) {
                return true;
            }
            return onItemLongClicked(view);
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
