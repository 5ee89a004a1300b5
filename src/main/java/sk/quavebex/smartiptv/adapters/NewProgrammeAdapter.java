/*
 * Builds the channel rows of a programme grid. Each row shows a channel logo and name and holds
 * its own horizontal RecyclerView of programmes, whose adapter comes from the fragment's multiEpgs
 * entry. The adapter keeps no data of its own and reads the fragment's multiEpgs,
 * programmeRecyclerView and horizontalScrollView directly. A listener on the fragment's horizontal
 * scroll view moves every visible row by the same delta, and each newly bound row starts at the
 * scroll view's current offset. A second listener, held in a field, relays one row's scroll to the
 * other rows and to the scroll view.
 */
package sk.quavebex.smartiptv.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.MyHorizontalScrollView;
import sk.quavebex.smartiptv.fragments.NewProgrammeFragment;
import sk.quavebex.smartiptv.listeners.AnimateFirstDisplayListener;

public class NewProgrammeAdapter extends RecyclerView.Adapter<NewProgrammeAdapter.ViewHolder> {

    /**
     * The scroll listeners reach into this fragment's views, and the constructor uses its
     * horizontalScrollView at once, so that view must exist before the adapter is built.
     */
    private NewProgrammeFragment newProgrammeFragment;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public NewProgrammeAdapter(NewProgrammeFragment newProgrammeFragment) {
        this.newProgrammeFragment = newProgrammeFragment;
        MyHorizontalScrollView.MyScrollViewListener scrollListener = new MyHorizontalScrollView.MyScrollViewListener() {

            private int lastX;
            private int lastOldX;

            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                // Runs only when both x and oldX differ from the values last handled, so a
                // repeated callback for the same move is not applied twice. Negative positions are
                // clamped to 0 before the delta is taken: x 40 with oldX -15 moves the rows by 40,
                // not 55.
                if (lastOldX != oldX && lastX != x) {
                    oldX = oldX < 0 ? 0 : oldX;
                    x = x < 0 ? 0 : x;

                    scrollAllRecyclerView(x - oldX, y - oldY);
                    // The clamped values are stored, so the next check compares against them.
                    lastOldX = oldX;
                    lastX = x;
                }
            }

            private void scrollAllRecyclerView(int x, int y) {
                // Only rows currently attached as children move. A row bound later catches up
                // through scrollToPositionWithOffset in onBindViewHolder.
                for (int i = 0; i < newProgrammeFragment.programmeRecyclerView.getChildCount(); i++) {
                    // The cast requires every item_new_programme row to have a RelativeLayout
                    // root.
                    RelativeLayout relativeLayout = (RelativeLayout) newProgrammeFragment.programmeRecyclerView.getChildAt(i);
                    RecyclerView recyclerView = relativeLayout.findViewById(R.id.programme_recyclerView);
                    scroll(recyclerView, x, y);
                }
            }

            private void scroll(RecyclerView recyclerView, int x, int y) {
                recyclerView.scrollBy(x, y);
            }
        };

        this.newProgrammeFragment.horizontalScrollView.setMyScrollViewListener(scrollListener);

        // Same caching as the other adapters, but logos are stretched to the view's exact size.
        // ic_no_logo stands in while loading, for an empty URI and on failure.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_no_logo)      // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_no_logo)    // resource or drawable
                .showImageOnFail(R.drawable.ic_no_logo)         // resource or drawable
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new SimpleBitmapDisplayer()) // default
                .build();
    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_programme, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Entries are read from the fragment's list at bind time, so positions here must match
        // multiEpgs as it is now.
        ImageLoader.getInstance().displayImage(newProgrammeFragment.multiEpgs.get(position).channelLogo, holder.channelImageView, options, animateFirstListener);
        holder.channelNameTextView.setText(newProgrammeFragment.multiEpgs.get(position).channelName);

        // A null programmes list hides the "no EPG" text and clears whatever adapter the
        // recycled holder had before.
        if (newProgrammeFragment.multiEpgs.get(position).programmes == null) {
            holder.noEpgTextView.setVisibility(View.GONE);
            holder.programmeRecyclerView.setAdapter(null);
        } else if (newProgrammeFragment.multiEpgs.get(position).programmes.size() > 0) {
            holder.noEpgTextView.setVisibility(View.GONE);
            holder.programmeRecyclerView.setAdapter(newProgrammeFragment.multiEpgs.get(position).adapter);
            // scrollListener is assigned when the object is constructed, so it is non-null by this
            // point. The block always runs, and it places a newly bound row at the shared view's
            // current offset, from the row's start and once the row is laid out, so the row lines
            // up with the others.
            if (scrollListener != null) {
                // With a scrollX of 300, the first programme is placed 300 px left of the row's
                // start, level with the rows the scroll view's listener already moved.
                int scrollX = newProgrammeFragment.horizontalScrollView.getScrollX();

                Log.i("Adapter", newProgrammeFragment.multiEpgs.get(position).channelName + ", x: " + scrollX);
                ((LinearLayoutManager) holder.programmeRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, -scrollX);
            }
        } else {
            // An empty programme list shows the "no EPG" text and empties the programme strip.
            holder.noEpgTextView.setVisibility(View.VISIBLE);
            holder.programmeRecyclerView.setAdapter(null);
        }

    }


    @Override
    public int getItemCount() {
        // The fragment's list is read live, so after changing it the fragment has to call one of
        // RecyclerView's notify methods for rows to rebind.
        return newProgrammeFragment.multiEpgs.size();
    }

    /**
     * Relays a row's own scroll: every other visible row and the shared scroll view move by the
     * same dx and dy.
     */
    private RecyclerView.OnScrollListener scrollListener  = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            scrollAllRecyclerView(recyclerView, dx, dy);
            newProgrammeFragment.horizontalScrollView.scrollBy(dx, dy);
        }

        private void scrollAllRecyclerView(RecyclerView recyclerView, int x, int y) {
            for (int i = 0; i < newProgrammeFragment.programmeRecyclerView.getChildCount(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) newProgrammeFragment.programmeRecyclerView.getChildAt(i);
                RecyclerView tmpRecyclerView = relativeLayout.findViewById(R.id.programme_recyclerView);
                // Skipping the row that reported the scroll keeps it from being moved a second
                // time.
                if (tmpRecyclerView != recyclerView) {
                    scroll(tmpRecyclerView, x, y);
                }
            }
        }

        private void scroll(RecyclerView recyclerView, int x, int y) {
            // The listener is detached while scrollBy runs so that row's onScrolled does not relay
            // the same move back to all rows. It is attached again afterwards.
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.scrollBy(x, y);
            recyclerView.addOnScrollListener(scrollListener);
        }
    };


    class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        private ImageView channelImageView;
        private TextView channelNameTextView;
        private TextView noEpgTextView;
        private RecyclerView programmeRecyclerView;

        ViewHolder(View v) {
            super(v);
            layout = v;
            channelImageView = v.findViewById(R.id.channel_imageView);
            channelNameTextView = v.findViewById(R.id.channel_name_textView);
            noEpgTextView = v.findViewById(R.id.no_epg_textView);
            programmeRecyclerView = v.findViewById(R.id.programme_recyclerView);
            // onBindViewHolder casts this layout manager to LinearLayoutManager, so it must stay
            // one. It is horizontal and not reversed, so position 0 is the leftmost programme.
            programmeRecyclerView.setLayoutManager(new LinearLayoutManager(newProgrammeFragment.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }

    }
}
