/*
 * Adapts a list of strings to a settings Spinner. One layout is used for the closed spinner and
 * another for its drop-down rows, and both put the string into the view with id textView.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sk.quavebex.smartiptv.R;

public class SettingsSpinnerAdapter extends ArrayAdapter<String> {
    public SettingsSpinnerAdapter(@NonNull Context context, List<String> categories) {
        // The layout given to super is the same one getView inflates.
        super(context, R.layout.item_settings_spinner, categories);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Recycled rows are reused and only their text changes. A null entry leaves the old text
        // in place.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_settings_spinner_drop_down, parent, false);

        String category = getItem(position);
        if (category != null) {
            ((TextView) convertView.findViewById(R.id.textView)).setText(category);
        }

        return convertView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The closed spinner reuses convertView the same way as the drop-down, with its own
        // layout.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_settings_spinner, parent, false);

        String category = getItem(position);
        if (category != null) {
            ((TextView) convertView.findViewById(R.id.textView)).setText(category);
        }

        return convertView;
    }
}
