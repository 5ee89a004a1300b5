/*
 * Builds the large EPG card for each channel: logo, name, a progress bar for the first entry of
 * the channel's bigProgramme list, and a nested ListView of that list. The nested list is rendered
 * by ProgrammeListArrayAdapter. Logos go through the Universal Image Loader singleton with options
 * fixed in the constructor. The nested list's height is set by hand from the number of programmes,
 * so the card grows to hold every row.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.listeners.AnimateFirstDisplayListener;

public class ProgrammeChannelArrayAdapter extends ArrayAdapter<Channel> {
    private Context context;

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public ProgrammeChannelArrayAdapter(Context context, ArrayList<Channel> channels) {
        // Resource id 0 is passed because getView inflates item_big_programme itself.
        super(context, 0, channels);

        this.context = context;

        // Uses the same caching and no-logo placeholders as the logo grid, but sets no scale type.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .showImageOnFail(R.drawable.ic_no_logo)
                .showImageForEmptyUri(R.drawable.ic_no_logo)
                .showImageOnLoading(R.drawable.ic_no_logo)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_big_programme, parent, false);

        Channel channel = getItem(position);
        ImageView logoImageView = convertView.findViewById(R.id.logo_imageView);
        ProgressBar programmeProgressBar = convertView.findViewById(R.id.programme_progressBar);
        TextView channelNameTextView = convertView.findViewById(R.id.channel_name_textView);
        ListView programmeListView = convertView.findViewById(R.id.programme_listView);

        if (channel != null) {
            // Progress is in seconds. The max is the first programme's duration, and the progress
            // is the seconds elapsed since its start. For example, a 3600-second programme that
            // started 15 minutes ago gives 900 of 3600. This needs bigProgramme to hold at least
            // one entry.
            programmeProgressBar.setMax(channel.bigProgramme.get(0).duration);
            programmeProgressBar.setProgress((int) ((Calendar.getInstance().getTimeInMillis() -
                    channel.bigProgramme.get(0).start.getTime()) / 1000));

            ImageLoader.getInstance().displayImage(channel.logo, logoImageView, options, animateFirstListener);
            channelNameTextView.setText(channel.name);

            // A new inner adapter is set on every bind, so a recycled card never keeps another
            // channel's programmes.
            programmeListView.setAdapter(new ProgrammeListArrayAdapter(this.context, channel.bigProgramme));
            // getDimension returns pixels, so dp holds pixels. Four programmes at 60 px each give
            // 240, and the height becomes 245 with the extra 5.
            int dp = channel.bigProgramme.size() * (int) this.context.getResources().getDimension(R.dimen.programme);
            ViewGroup.LayoutParams params = programmeListView.getLayoutParams();
            params.height = dp + 5;

            programmeListView.setLayoutParams(params);
        }

        return convertView;
    }
}
