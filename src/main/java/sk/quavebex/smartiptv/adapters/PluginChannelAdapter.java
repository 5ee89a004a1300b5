/*
 * Lists a plugin's channel sources with a logo, a type icon and a title, and reuses recycled rows.
 * Logos load through the shared ImageLoader with options built once in the constructor. A nested
 * listener fades each logo in only the first time its URI loads. Every view is set on each bind
 * with a non-null item, so a reused row keeps nothing from its previous item.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.PluginSource;

public class PluginChannelAdapter extends ArrayAdapter<PluginSource> {

    /**
     * Used for inflation in getView; it is the same context handed to ArrayAdapter.
     */
    private Context context;
    /**
     * ic_no_logo stands in while loading, for an empty URI and on failure. The view is cleared
     * before each load, and images are cached in memory and on disk.
     */
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public PluginChannelAdapter(@NonNull Context context, @NonNull ArrayList<PluginSource> channels) {
        super(context, R.layout.item_plugin_channel, channels);
        this.context = context;
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_no_logo)      // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_no_logo)    // resource or drawable
                .showImageOnFail(R.drawable.ic_no_logo)         // resource or drawable
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()) // default
                .build();
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A given row is reused; every view in it is rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_plugin_channel, parent, false);
        }

        PluginSource item = getItem(position);
        if (item != null) {
            ImageView logoImageView = convertView.findViewById(R.id.logo_imageView);
            ImageView typeImageView = convertView.findViewById(R.id.type_imageView);

            // Loading is asynchronous: the placeholder shows at once and the listener runs when
            // the bitmap is ready.
            ImageLoader.getInstance().displayImage(item.logo, logoImageView, options, animateFirstListener);
            // Type ids 1, 2 and 3 set the TV, radio and camera icons. Any other id clears the
            // icon, so a recycled row does not keep its previous one.
            switch (item.typeId) {
                case 1: {
                    typeImageView.setImageResource(R.drawable.ic_tv);
                    break;
                }
                case 2: {
                    typeImageView.setImageResource(R.drawable.ic_radio);
                    break;
                }
                case 3: {
                    typeImageView.setImageResource(R.drawable.ic_videocam);
                    break;
                }
                default: {
                    typeImageView.setImageDrawable(null);
                    break;
                }
            }


            TextView nameTextView = convertView.findViewById(R.id.name_textView);
            nameTextView.setText(item.title);
        }


        return convertView;
    }

    /**
     * Kept apart from the listener class in GenreItemAdapter; each has its own static list, so a
     * URI that faded in there still fades in once here. Fades in over 500 ms on the first load of
     * a URI that yields a bitmap and records that URI; later loads display without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so all instances of this class share it. Entries are never
         * removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Without a bitmap nothing is recorded, so a later load of the URI can still fade in.
            if (loadedImage != null) {
                // The cast holds because this listener is only passed with logoImageView.
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }


}
