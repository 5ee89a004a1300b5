/*
 * Feeds a draggable RecyclerView list of (id, Channel) pairs. A channel with an empty id becomes a
 * promo header row, and any other channel becomes a row with its logo, name and programme details.
 * Each bind sets the visibility of every optional text and resizes the name view, so a reused row
 * never keeps the previous channel's layout. Taps pass the row's content id to the owning
 * fragment, and logos load through the shared ImageLoader.
 */
package sk.quavebex.smartiptv.adapters;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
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
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.fragments.ChannelListFragment;
import sk.quavebex.smartiptv.listeners.AnimateFirstDisplayListener;

public class ChannelListAdapter extends DragItemAdapter<Pair<Long, Channel>, DragItemAdapter.ViewHolder> {
    private static final int HEADER = 0;
    private static final int ITEM = 1;
    /**
     * Must be assigned before any row is tapped, since clicks call its itemClick.
     */
    public ChannelListFragment fragment;
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions options;

    public ChannelListAdapter(ArrayList<Pair<Long, Channel>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable ids come from getItemId, so the first value of each pair should be unique in the
        // list.
        setHasStableIds(true);
        setItemList(list);

        // The no-logo drawable covers loading, failure and an empty URI, and resetting the view
        // clears a recycled row's old logo before the new one loads.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnFail(R.drawable.ic_no_logo)
                .showImageForEmptyUri(R.drawable.ic_no_logo)
                .showImageOnLoading(R.drawable.ic_no_logo)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header pairs get the fixed promo header layout, and all other view types use the
        // constructor's layout id.
        if (viewType == HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Channel channel = mItemList.get(position).second;
        // A null channel or a header holder leaves the row as inflated.
        if (channel != null) {
            if (holder instanceof ItemViewHolder) {
                final ItemViewHolder vH = (ItemViewHolder) holder;
                ImageLoader.getInstance().displayImage(channel.logo, vH.logo, options, animateFirstListener);

                vH.contentId = channel.content_id;
                vH.nameText.setText(channel.name);
                // Both branches below edit this same params object, and it is applied once after
                // them.
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) vH.nameText.getLayoutParams();
                if (channel.actual != null) {
                    // When a programme is running, the row shows its start time, its title and, if
                    // present, its description, and the name shrinks to its content height to make
                    // room.
                    relativeParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    vH.startTime.setVisibility(View.VISIBLE);
                    // The description is made visible before the check below, so a row recycled
                    // with it hidden shows it again.
                    vH.description.setVisibility(View.VISIBLE);
                    vH.programmeName.setVisibility(View.VISIBLE);
                    vH.startTime.setText(channel.actual.getStartTime());
                    vH.programmeName.setText(channel.actual.title);
                    // The literal string "null" counts as no description here.
                    if (!channel.actual.description.equals("null")) {
                        vH.description.setText(channel.actual.description);
                    } else {
                        vH.description.setVisibility(View.GONE);
                    }
                } else {
                    vH.startTime.setVisibility(View.GONE);
                    vH.description.setVisibility(View.GONE);
                    // With no current programme, the channel description fills the second line
                    // unless it is the string "null" or empty. In that case the name takes the
                    // full row height instead.
                    if (!"null".equals(channel.description) && !"".equals(channel.description)) {
                        vH.programmeName.setVisibility(View.VISIBLE);
                        vH.programmeName.setText(channel.description);
                        relativeParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        relativeParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        vH.programmeName.setVisibility(View.GONE);
                    }
                }

                vH.nameText.setLayoutParams(relativeParams);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) vH.layout.getLayoutParams();
                vH.layout.setLayoutParams(params);

            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The pair's first value is the stable id, which lets RecyclerView track a row across
        // reorders.
        return mItemList.get(position).first;
    }

    @Override
    public int getItemViewType(int position) {
        Channel channel = mItemList.get(position).second;
        if (channel != null) {
            // An empty id marks the header entry, and a null channel defers to the superclass view
            // type.
            if ("".equals(channel.id)) {
                return HEADER;
            } else {
                return ITEM;
            }
        } else return super.getItemViewType(position);
    }

    class ItemViewHolder extends ViewHolder {
        public ImageView logo;
        TextView nameText;
        TextView startTime;
        TextView description;
        TextView programmeName;
        String contentId;
        RelativeLayout layout;

        ItemViewHolder(View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            nameText = itemView.findViewById(R.id.channel_name_big_textView);
            startTime = itemView.findViewById(R.id.actual_start_textView);
            description = itemView.findViewById(R.id.subtitle_textView);
            programmeName = itemView.findViewById(R.id.programme_description_big_textView);
            logo = itemView.findViewById(R.id.channel_list_big_imageView);
            // Logos are fitted whole inside the image view and keep their aspect ratio.
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout = itemView.findViewById(R.id.item_channel_layout);
        }

        @Override
        public void onItemClicked(View view) {
            // Reports the content id stored at the last bind, so the channel currently in the row
            // is reported.
            fragment.itemClick(contentId);
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click, so no further long-click handling runs for
            // the row.
            return true;
        }
    }

    class HeaderViewHolder extends ViewHolder {
        TextView headerTextView;

        HeaderViewHolder(View view) {
            super(view, mGrabHandleId, mDragOnLongPress);
            headerTextView = view.findViewById(R.id.header_textView);
        }

        @Override
        public void onItemClicked(View view) {

        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }
}
