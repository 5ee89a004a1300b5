/*
 * Shows the channel logos of one product package as a RecyclerView grid, one cell per entry in the
 * list passed in by the packages fragment. Each bind hands the logo URL to the Universal Image
 * Loader singleton, using display options built once in the constructor. It also sets a click
 * listener that toasts the channel name in the fragment's context. The list is held by reference,
 * so changes the caller makes to it show up at the next bind.
 */
package sk.quavebex.smartiptv.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.ProductChannel;
import sk.quavebex.smartiptv.fragments.PackagesFragment;
import sk.quavebex.smartiptv.listeners.AnimateFirstDisplayListener;

public class ProductChannelLogoGridAdapter extends RecyclerView.Adapter<ProductChannelLogoGridAdapter.ViewHolder> {
    private PackagesFragment fragment;
    private List<ProductChannel> channels;

    /**
     * Built once and reused for every bind. Logos are cached in memory and on disk and stretched
     * to fill the view exactly. The no-logo drawable stands in while loading, on failure and for
     * an empty URI.
     */
    private DisplayImageOptions options;
    /**
     * One listener instance is passed to every displayImage call this adapter makes.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public ProductChannelLogoGridAdapter(PackagesFragment fragment, List<ProductChannel> mChannels) {
        this.fragment = fragment;
        this.channels = mChannels;

        // Holders are recycled, so the view is reset before loading. Without it a reused cell
        // could keep showing the previous channel's logo until the new one arrives.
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

    @NonNull
    @Override
    public ProductChannelLogoGridAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_product_channel_logo, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductChannelLogoGridAdapter.ViewHolder holder, int position) {
        // The channel is final so the anonymous click listener can read its name. Each bind
        // replaces that listener, so a recycled cell toasts the channel it now shows.
        final ProductChannel channel = this.channels.get(position);
        ImageLoader.getInstance().displayImage(channel.logo, holder.logoImageView, options, animateFirstListener);

        holder.logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(fragment.getContext(), channel.name, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;

        ImageView logoImageView;

        ViewHolder(View v) {
            super(v);

            this.layout = v;

            logoImageView = v.findViewById(R.id.logo_imageView);
        }
    }
}
