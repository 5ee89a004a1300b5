/*
 * Fills a list of archive entries and picks one of two row layouts by entry type. Playable entries
 * show a cover, title, channel, length in minutes, day, start time and description. Series and
 * seasons show a cover, a title and count lines. Both layouts carry five star views, which
 * setScore fills from the entry's score. Covers load through the shared ImageLoader with one set
 * of options built in the constructor. A nested listener fades each image URI in only the first
 * time it loads.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.GenreItem;

public class GenreItemAdapter extends ArrayAdapter<GenreItem> {

    /**
     * Built once in the constructor and reused for every cover. The movie_cover drawable stands in
     * while loading, for an empty URI and on failure. The view is cleared before each load, and
     * images are cached in memory and on disk.
     */
    private DisplayImageOptions options;
    /**
     * Each adapter gets its own listener, but the URIs it remembers sit in a static list. A cover
     * that already faded in for one adapter therefore shows without the fade in another.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * ArrayAdapter reads rows from this list through getItem. getView below inflates its own
     * layouts instead of relying on the one passed here.
     */
    public GenreItemAdapter(Context context, ArrayList<GenreItem> mediaItems) {
        super(context, R.layout.genre_item_playable, mediaItems);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.movie_cover)     // resource or drawable
                .showImageForEmptyUri(R.drawable.movie_cover)   // resource or drawable
                .showImageOnFail(R.drawable.movie_cover)        // resource or drawable
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())         // default
                .build();
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so a playable row can never be
     * rebound as a series row or the reverse. A null item skips all binding and returns the
     * convertView passed in.
     */
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        final GenreItem item = getItem(position);
        if (item != null) {
            // a playable item has its own layout, other types use series layouts
            if (item.type == Constants.ARCHIVE_ITEM_TYPE_PLAYABLE) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.genre_item_playable, parent, false);

                ImageView showCoverImageView = convertView.findViewById(R.id.show_cover_imageView);
                TextView programmeTitleTextView = convertView.findViewById(R.id.programme_title_textView);

                TextView archiveChannelNameTextView = convertView.findViewById(R.id.archive_channel_name_textView);
                TextView durationTextView = convertView.findViewById(R.id.duration_textView);
                TextView dayTextView = convertView.findViewById(R.id.day_textView);
                TextView timeStartTextView = convertView.findViewById(R.id.time_start_textView);
                TextView descriptionTextView = convertView.findViewById(R.id.description_textView);

                // displayImage works asynchronously. The placeholder shows at once, and the
                // listener runs when the bitmap arrives.
                ImageLoader.getInstance().displayImage(item.iconURL, showCoverImageView, options, animateFirstListener);
                programmeTitleTextView.setText(item.title);
                archiveChannelNameTextView.setText(item.channel);
                // Gives the length in whole minutes, truncated. Start 20:00 and stop 21:30 differ
                // by 5,400,000 ms, which divided by 60,000 gives 90, shown as "90min.". Both start
                // and stop must be non-null here.
                durationTextView.setText(String.valueOf((int) ((item.stop.getTime() - item.start.getTime()) / (60 * 1000))) + "min.");
                // The day and the start time both come from start and use the device's default
                // locale.
                dayTextView.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(item.start));
                timeStartTextView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(item.start));
                descriptionTextView.setText(item.description);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.genre_item_series, parent, false);

                ImageView showCoverImageView = convertView.findViewById(R.id.show_cover_imageView);
                TextView programmeTitleTextView = convertView.findViewById(R.id.programme_title_textView);

                TextView seasonCountTextView = convertView.findViewById(R.id.season_count_textView);
                TextView episodesCountTextView = convertView.findViewById(R.id.episodes_count_textView);

                ImageLoader.getInstance().displayImage(item.iconURL, showCoverImageView, options, animateFirstListener);
                programmeTitleTextView.setText(item.title);
                // This text is built only once and is shared by series and seasons.
                String episodesUnavailable = getContext().getString(R.string.episodes) + " " + getContext().getString(R.string.unavailable);

                // A series shows both the season and episode lines and a season hides the season
                // line. Any other type falls through, so the layout's default text stays in place.
                switch (item.type) {
                    case Constants.ARCHIVE_ITEM_TYPE_SERIES: {
                        seasonCountTextView.setVisibility(View.VISIBLE);
                        // Joins two string resources with a space; no season count is read from
                        // the item.
                        seasonCountTextView.setText(getContext().getString(R.string.seasons) + " " + getContext().getString(R.string.unavailable));
                        episodesCountTextView.setText(episodesUnavailable);
                        break;
                    }
                    case Constants.ARCHIVE_ITEM_TYPE_SEASON: {
                        // GONE also removes the line's space from the layout, so the episode line
                        // moves up into it.
                        seasonCountTextView.setVisibility(View.GONE);
                        episodesCountTextView.setText(episodesUnavailable);
                        break;
                    }
                }
            }

            // These lookups run after either branch, so both genre_item_playable and
            // genre_item_series must contain all five star views.
            ImageView star1ImageView = convertView.findViewById(R.id.popular_star1_imageView);
            ImageView star2ImageView = convertView.findViewById(R.id.popular_star2_imageView);
            ImageView star3ImageView = convertView.findViewById(R.id.popular_star3_imageView);
            ImageView star4ImageView = convertView.findViewById(R.id.popular_star4_imageView);
            ImageView star5ImageView = convertView.findViewById(R.id.popular_star5_imageView);

            setScore(item.score, star1ImageView, star2ImageView, star3ImageView, star4ImageView, star5ImageView);
        }

        return convertView;
    }

    /**
     * Rounds the score up to a whole number and shows that many half stars, at least one and at
     * most ten. For 6.5 the rounded value is 7, so the <= 7 branch fills stars 1 to 3 and
     * half-fills star 4. Stars a branch does not touch keep the image the freshly inflated layout
     * gives them. Zero and negative scores show one half star. NaN shows five full stars, because
     * every comparison with it is false.
     */
    private void setScore(double score, ImageView star1ImageView, ImageView star2ImageView, ImageView star3ImageView,
                          ImageView star4ImageView, ImageView star5ImageView) {
        if (score <= 1) {
            star1ImageView.setImageResource(R.drawable.ic_star_half);
        } else if (score <= 2) {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
        } else if (score <= 3) {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
            star2ImageView.setImageResource(R.drawable.ic_star_half);
        } else if (score <= 4) {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
            star2ImageView.setImageResource(R.drawable.ic_star_full);
        } else if (score <= 5) {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
            star2ImageView.setImageResource(R.drawable.ic_star_full);
            star3ImageView.setImageResource(R.drawable.ic_star_half);
        } else if (score <= 6) {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
            star2ImageView.setImageResource(R.drawable.ic_star_full);
            star3ImageView.setImageResource(R.drawable.ic_star_full);
        } else if (score <= 7) {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
            star2ImageView.setImageResource(R.drawable.ic_star_full);
            star3ImageView.setImageResource(R.drawable.ic_star_full);
            star4ImageView.setImageResource(R.drawable.ic_star_half);
        } else if (score <= 8) {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
            star2ImageView.setImageResource(R.drawable.ic_star_full);
            star3ImageView.setImageResource(R.drawable.ic_star_full);
            star4ImageView.setImageResource(R.drawable.ic_star_full);
        } else if (score <= 9) {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
            star2ImageView.setImageResource(R.drawable.ic_star_full);
            star3ImageView.setImageResource(R.drawable.ic_star_full);
            star4ImageView.setImageResource(R.drawable.ic_star_full);
            star5ImageView.setImageResource(R.drawable.ic_star_half);
        } else {
            star1ImageView.setImageResource(R.drawable.ic_star_full);
            star2ImageView.setImageResource(R.drawable.ic_star_full);
            star3ImageView.setImageResource(R.drawable.ic_star_full);
            star4ImageView.setImageResource(R.drawable.ic_star_full);
            star5ImageView.setImageResource(R.drawable.ic_star_full);
        }
    }

    /**
     * Fades an image in over 500 ms the first time its URI finishes loading and records the URI.
     * Later loads of that URI display without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so every instance of this class shares one record. Entries are
         * added once per distinct URI and never removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Without a bitmap nothing is recorded, so a later load of that URI can still fade in.
            if (loadedImage != null) {
                // The cast holds because this listener is only passed with the cover ImageView in
                // getView.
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
