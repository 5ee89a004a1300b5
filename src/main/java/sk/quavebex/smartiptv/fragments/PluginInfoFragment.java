/*
 * Shows the addon name, description and creation date of the channel in the public channel field,
 * which the caller sets before the view is created; with no channel every text stays as inflated.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Channel;

/**
 * Fragment that include plugin information (name, added, description).
 */

public class PluginInfoFragment extends Fragment {

    public Channel channel;

    /**
     * The creation time is parsed as date, a literal T, time and a numeric zone offset, then shown
     * as day.month.year; if parsing fails the date view keeps its layout text.
     */
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    private SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public PluginInfoFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_plugin_info, container, false);

        // views
        TextView nameTextView = rootView.findViewById(R.id.addon_name_textView);
        TextView descriptionTextView = rootView.findViewById(R.id.addon_description_textView);
        TextView createdTextView = rootView.findViewById(R.id.addon_create_textView);

        if (channel != null) {

            nameTextView.setText(channel.addonName);
            descriptionTextView.setText(channel.addonDescription);

            try {
                Date date = inputFormat.parse(channel.addonCreated);
                String outputText = outputFormat.format(date);
                createdTextView.setText(outputText);
            } catch (ParseException ignore) { }
        }

        return rootView;
    }
}
