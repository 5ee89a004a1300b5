/*
 * Feeds a draggable RecyclerView grid of (id, Channel) pairs. A channel with an empty id becomes a
 * promo header tile. Any other channel becomes a tile with its logo, a snapshot or a fixed
 * background, its name, and either the current programme with a progress bar or the channel
 * description. Each bind takes the tile height from the owning fragment, and a tap passes the
 * tile's content id back to that fragment. The mode given at construction decides whether
 * snapshots load at all.
 */
package sk.quavebex.smartiptv.adapters;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.SnapshotImageLoader;
import sk.quavebex.smartiptv.fragments.ChannelListFragment;
import sk.quavebex.smartiptv.listeners.AnimateFirstDisplayListener;

public class ChannelGridAdapter extends DragItemAdapter<Pair<Long, Channel>, DragItemAdapter.ViewHolder> {

    /**
     * These view-type codes are returned by getItemViewType and checked in onCreateViewHolder.
     */
    public static final int ITEM = 1;
    public static final int HEADER = 0;
    /**
     * Must be assigned before the first tile is bound or tapped, since binding reads its grid
     * height and clicks call its itemClick.
     */
    public ChannelListFragment fragment;
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions options;
    private DisplayImageOptions optionsSnapshot;
    /**
     * Constants.MODE_RADIO shows a fixed radio background instead of a live snapshot.
     */
    private int mode;

    public ChannelGridAdapter(ArrayList<Pair<Long, Channel>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, int mode) {

        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable ids come from getItemId, so the first value of each pair should be unique within
        // the list.
        setHasStableIds(true);
        setItemList(list);
        this.mode = mode;

        // Logo options: the no-logo drawable covers loading, failure and an empty URI, and
        // EXACTLY_STRETCHED scales the image to the target view size.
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

        // Snapshot options: RGB_565 uses two bytes per pixel instead of four, and snapshots skip
        // the memory cache but keep the disk cache. The view is not reset, so the tile keeps its
        // current image until the new snapshot arrives. grid_bg replaces a snapshot that fails or
        // has an empty URI.
        optionsSnapshot = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnFail(R.drawable.grid_bg)
                .showImageForEmptyUri(R.drawable.grid_bg)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }


    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Header pairs get the fixed promo header layout, and every other view type uses the
        // layout id given to the constructor.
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
        // The channel is read before the holder type is checked, and header tiles are then left as
        // inflated.
        Channel channel = mItemList.get(position).second;

        if (holder instanceof ItemViewHolder) {
            ItemViewHolder vH = (ItemViewHolder) holder;

            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) vH.parentView.getLayoutParams();
            // The height is reapplied on every bind, so a recycled tile picks up the fragment's
            // current grid height.
            params.height = fragment.getGridHeight();
            vH.parentView.setLayoutParams(params);

            if (channel != null) {

                ImageLoader.getInstance().displayImage(channel.logo, vH.logoImageView, options, animateFirstListener);
                if (mode == Constants.MODE_RADIO) {
                    vH.snapshotImageView.setImageResource(R.drawable.grid_radio_bg);
                } else {
                    // Adult channels never load a snapshot; a fixed background is shown instead,
                    // and a snapshot still loading for the tile's previous channel is cancelled.
                    if (channel.adult) {
                        SnapshotImageLoader.getInstance().cancelDisplayTask(vH.snapshotImageView);
                        vH.snapshotImageView.setImageResource(R.drawable.adult_bg);
                    } else {
                        SnapshotImageLoader.getInstance().displayImage(channel.snapshot, vH.snapshotImageView, optionsSnapshot, animateFirstListener);
                    }
                }

                // The content id is stored on the holder, so a later tap reports the channel now
                // bound rather than an earlier one.
                vH.contentId = channel.content_id;
                vH.nameTextView.setText(channel.name);
                if (channel.actual != null) {
                    vH.descriptionTextView.setText(channel.actual.title);
                    vH.progressBar.setVisibility(View.VISIBLE);
                    // Max and progress are both in seconds. For a programme from 20:00 to 21:00
                    // shown at 20:15, max is 3600 and progress is 900.
                    vH.progressBar.setMax((int) ((channel.actual.stop.getTime() - channel.actual.start.getTime()) / 1000));
                    vH.progressBar.setProgress((int) ((System.currentTimeMillis() - channel.actual.start.getTime()) / 1000));
                } else {
                    vH.descriptionTextView.setText(channel.description);
                    // INVISIBLE rather than GONE keeps the bar's space, so the tile layout stays
                    // the same when no programme is known.
                    vH.progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The pair's first value is the stable id, which lets RecyclerView track a tile across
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
        TextView nameTextView;
        TextView descriptionTextView;
        String contentId;
        ImageView logoImageView;
        ImageView snapshotImageView;
        ProgressBar progressBar;
        View parentView;

        ItemViewHolder(View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            parentView = itemView;
            nameTextView = itemView.findViewById(R.id.name_textView);
            descriptionTextView = itemView.findViewById(R.id.description_textView);
            logoImageView = itemView.findViewById(R.id.logo_imageView);
            snapshotImageView = itemView.findViewById(R.id.snapshot_imageView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }

        @Override
        public void onItemClicked(View view) {
            fragment.itemClick(contentId);
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click.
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
