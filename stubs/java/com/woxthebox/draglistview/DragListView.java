// Stand-in for the DragListView library (com.woxthebox.draglistview): a RecyclerView whose items are dragged by ItemTouchHelper.
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DragListView extends FrameLayout {

    /**
     * There is no listener adapter here as in the library, so each listener implements all three
     * methods.
     */
    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragging(int itemPosition, float x, float y);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public interface DragListCallback {
        boolean canDragItemAtPosition(int dragPosition);

        boolean canDropItemAtPosition(int dropPosition);
    }

    public static abstract class DragListCallbackAdapter implements DragListCallback {
        @Override
        public boolean canDragItemAtPosition(int dragPosition) {
            return true;
        }

        @Override
        public boolean canDropItemAtPosition(int dropPosition) {
            return true;
        }
    }

    private RecyclerView mRecyclerView;
    private ItemTouchHelper mTouchHelper;
    private DragListListener mDragListListener;
    private DragListCallback mDragListCallback;
    private boolean mCanDragHorizontally = true;
    private int mDragStartPosition;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A pull-to-refresh parent passes a dragged item's hold on the touches up to a pager only
        // for a child that scrolls nested.
        setNestedScrollingEnabled(true);
        // ItemTouchHelper moves the item's own view during a drag; the library instead draws a
        // separate copy of the item that follows the finger.
        mTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int horizontal = mCanDragHorizontally ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | horizontal, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Drags start only from a grab handle, see DragItemAdapter.ViewHolder.
                return false;
            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                return mDragListCallback == null || mDragListCallback.canDropItemAtPosition(target.getAdapterPosition());
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                ((DragItemAdapter<?, ?>) recyclerView.getAdapter()).moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    mDragStartPosition = viewHolder.getAdapterPosition();
                    mDragListListener.onItemDragStarted(mDragStartPosition);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                if (isCurrentlyActive) {
                    mDragListListener.onItemDragging(viewHolder.getAdapterPosition(), viewHolder.itemView.getX(), viewHolder.itemView.getY());
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                mDragListListener.onItemDragEnded(mDragStartPosition, viewHolder.getAdapterPosition());
            }
        });
        mTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        adapter.mDragListView = this;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    public void setDragListCallback(DragListCallback callback) {
        mDragListCallback = callback;
    }

    // Starts dragging the holder's item unless the callback forbids it; returns whether it did.
    boolean startDrag(RecyclerView.ViewHolder holder) {
        if (mDragListCallback != null && !mDragListCallback.canDragItemAtPosition(holder.getAdapterPosition())) {
            return false;
        }
        mTouchHelper.startDrag(holder);
        return true;
    }
}
