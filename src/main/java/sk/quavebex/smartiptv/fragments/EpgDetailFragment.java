/*
 * Shows one programme's details (image, title, description, start date and time, duration, genres)
 * and lets the user watch an archived programme, close the panel or toggle a reminder. The caller
 * must set the public fields channel and programme, plus one of smallEpgFragment or
 * reminderFragment, before the view is created: onCreateView reads programme directly, and the
 * reminder methods refresh whichever of the two lists is present. A reminder toggle flips
 * programme.reminder, updates the icon and button text, refreshes the owning list, then inserts or
 * deletes the row through the content provider while keeping MainActivity's reminderList in step.
 */
package sk.quavebex.smartiptv.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.Reminder;

public class EpgDetailFragment extends Fragment implements View.OnClickListener {

    public Channel channel;
    public Programme programme;
    /**
     * Fades an image in only the first time its URI finishes loading; see
     * AnimateFirstDisplayListener below.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private ImageView remindImageView;
    private Button remindButton;
    public ReminderFragment reminderFragment;
    public SmallEpgFragment smallEpgFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_epg_detail, container, false);

        // Images are cached in memory and on disk, and the view is cleared before each load. The
        // same cover drawable shows while loading, on failure and for an empty URI.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnFail(R.drawable.movie_cover)
                .showImageForEmptyUri(R.drawable.movie_cover)
                .showImageOnLoading(R.drawable.movie_cover)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        remindImageView = view.findViewById(R.id.reminder_imageView);
        ImageView mainImageView = view.findViewById(R.id.imageView);
        ImageView closeImageView = view.findViewById(R.id.close_imageView);
        TextView titleTextView = view.findViewById(R.id.title_textView);
        TextView dateTextView = view.findViewById(R.id.date_textView);
        TextView timeStartTextView = view.findViewById(R.id.time_start_textView);
        TextView durationTextView = view.findViewById(R.id.duration_textView);
        TextView genresTextView = view.findViewById(R.id.genres_textView);
        TextView descriptionTextView = view.findViewById(R.id.description_textView);
        Button watchButton = view.findViewById(R.id.button);
        remindButton = view.findViewById(R.id.reminder_button);

        ImageLoader.getInstance().displayImage(programme.image, mainImageView, options, animateFirstListener);

        titleTextView.setText(programme.title);

        // Both a null value and the literal text "null" count as no description, and the
        // placeholder string is shown instead.
        if (programme.description != null && !"null".equals(programme.description)) {
            descriptionTextView.setText(programme.description);
        } else {
            descriptionTextView.setText(R.string.description_not_available);
        }

        dateTextView.setText(programme.getStartDate());
        timeStartTextView.setText(programme.getStartTime());
        // Integer division drops the remainder, so a duration of 5430 gives "90 min".
        durationTextView.setText(programme.duration / 60 + " min");

        // Joins the genres with ", ": a list of Drama and Crime gives "Drama, Crime", and an empty
        // list leaves the text empty.
        StringBuilder genres = new StringBuilder();
        for (int i = 0; i < programme.genres.size(); i++) {
            if (i != 0) {
                genres.append(", ");
            }
            genres.append(programme.genres.get(i));
        }
        genresTextView.setText(genres.toString());

        // The close icon only works when the panel comes from the small EPG; otherwise it is
        // removed from the layout.
        if (smallEpgFragment != null) {
            closeImageView.setOnClickListener(this);
        } else {
            closeImageView.setVisibility(View.GONE);
        }
        // Only archived programmes get a visible, clickable watch button.
        if (programme.archived) {
            watchButton.setOnClickListener(this);
            watchButton.setVisibility(View.VISIBLE);
        }
        // The reminder button is offered only while the current time is still before the programme
        // start (compareTo returns a negative value).
        if (Calendar.getInstance().getTime().compareTo(programme.start) < 0) {
            remindButton.setVisibility(View.VISIBLE);
            remindButton.setOnClickListener(this);
        }

        // For an existing reminder, the icon is shown and the label switches to the cancel text
        // even when the button itself stays hidden.
        if (programme.reminder) {
            remindImageView.setVisibility(View.VISIBLE);
            remindButton.setText(getString(R.string.do_not_remind));
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. The casts require the hosting activity to be MainActivity.
        switch (view.getId()) {
            case R.id.button:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).playProgramme(programme);
                }
                break;
            case R.id.close_imageView:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).tvFragment.closeProgrammeInfo();
                }
                break;
            case R.id.reminder_button:
                // The same button adds or removes a reminder, depending on the current
                // programme.reminder flag.
                if (programme.reminder) {
                    removeReminder();
                } else {
                    addReminder();
                }
                break;
        }
    }

    /**
     * displayedImages is static, so every instance shares it for the life of the process and it
     * gains one entry per new URI. A URI that has already faded in is shown without animation on
     * later loads.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // 500 ms fade, applied only when a bitmap actually arrived.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * The flag and UI change first. The stored reminder and its entry in MainActivity's
     * reminderList follow only when a context is attached and the insert returns a URI.
     */
    public void addReminder() {
        remindImageView.setVisibility(View.VISIBLE);
        programme.reminder = true;
        remindButton.setText(getString(R.string.do_not_remind));
        // Exactly one owning list is refreshed, so reminderFragment must be non-null whenever
        // smallEpgFragment is null.
        if (smallEpgFragment != null) {
            smallEpgFragment.adapter.notifyDataSetChanged();
        } else {
            reminderFragment.notifyDataSetChanged();
        }

        Reminder reminder = new Reminder();
        reminder.channelId = channel.content_id;
        reminder.channel = channel.name;
        reminder.programme = programme;
        if (getContext() != null) {
            Uri uri = getContext().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_REMINDER, reminder.getContentValues());
            if (uri != null) {
                // The new row id is parsed from the last path segment of the returned URI, so a
                // URI ending in /42 yields id 42.
                reminder.id = Long.valueOf(uri.getLastPathSegment());
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).reminderList.add(reminder);
                }
            }
        }
    }

    public void removeReminder() {
        remindImageView.setVisibility(View.GONE);
        programme.reminder = false;
        remindButton.setText(getString(R.string.remind));
        if (smallEpgFragment != null) {
            smallEpgFragment.adapter.notifyDataSetChanged();
        } else {
            reminderFragment.notifyDataSetChanged();
        }

        if (getActivity() != null && getContext() != null) {
            // reminderList.remove finds the entry by channel id and start time and returns the id
            // used to build the delete URI, CONTENT_URI_REMINDER + "/" + id.
            long id = ((MainActivity) getActivity()).reminderList.remove(channel.content_id, programme.start);
            Uri uri = Uri.parse(QuavebexContentProvider.CONTENT_URI_REMINDER + "/" + id);
            getContext().getContentResolver().delete(uri, null, null);
        }
    }

}
