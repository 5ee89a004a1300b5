/*
 * Binds Channel items into a list where each row, inflated from item_channel or reused from
 * convertView, shows the channel name and its logo. Logos load asynchronously through the shared
 * ImageLoader singleton, using one set of display options held per adapter. The no-logo drawable
 * stands in while a logo loads, when it fails and when its URI is empty.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.listeners.AnimateFirstDisplayListener;

public class ChannelAdapter extends ArrayAdapter<Channel> {

    /**
     * One listener instance serves every logo load made by this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Caching in memory and on disk lets a row that scrolls back show its logo without reloading
     * it. Resetting the view first clears the previous channel's logo from a reused row.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .showImageOnFail(R.drawable.ic_no_logo)
            .showImageForEmptyUri(R.drawable.ic_no_logo)
            .showImageOnLoading(R.drawable.ic_no_logo)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    public ChannelAdapter(Context context, ArrayList<Channel> channels) {
        super(context, R.layout.item_channel, channels);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Channel channel = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_channel, parent, false);
        }

        TextView channelNameTextView = convertView.findViewById(R.id.channel_list_fragment_name_textView);

        ImageView channelLogoImageView = convertView.findViewById(R.id.channel_logo_list_imageView);

        if (channel != null) {
            channelNameTextView.setText(channel.name);

            ImageLoader.getInstance().displayImage(channel.logo, channelLogoImageView, options, animateFirstListener);
        }

        return convertView;
    }
}
