/*
 * Shows a list that mixes section headers and plugins in one row layout: an entry with a null id
 * is a header, and any other entry is a plugin. item_plugin holds both parts, and each bind shows
 * one and hides the other, so a recycled row can switch kind.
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

import java.util.ArrayList;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Plugin;

public class PluginAdapter extends ArrayAdapter<Plugin> {

    public PluginAdapter(@NonNull Context context, @NonNull ArrayList<Plugin> plugins) {
        super(context, R.layout.item_plugin, plugins);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_plugin, parent, false);
        }

        Plugin item = getItem(position);
        if (item != null) {
            if (item.id == null) {
                convertView.findViewById(R.id.item_layout).setVisibility(View.GONE);
                convertView.findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
                TextView headerTextView = convertView.findViewById(R.id.header_textView);
                headerTextView.setText(item.name);
                TextView descTextView = convertView.findViewById(R.id.desc_textView);

                // A header's description is hidden only when it is the null reference.
                if (item.description != null) {
                    descTextView.setText(item.description);
                    descTextView.setVisibility(View.VISIBLE);
                } else {
                    descTextView.setVisibility(View.GONE);
                }
            } else {
                convertView.findViewById(R.id.header_layout).setVisibility(View.GONE);
                convertView.findViewById(R.id.item_layout).setVisibility(View.VISIBLE);

                TextView nameTextView = convertView.findViewById(R.id.name_textView);
                nameTextView.setText(item.name);

                TextView descriptionTextView = convertView.findViewById(R.id.description_textView);
                // Plugin rows compare with the four-letter text "null", not with the null
                // reference. A description of "null" is hidden, while a real null passes the check
                // and shows as empty text.
                if (!"null".equals(item.description)) {
                    descriptionTextView.setText(item.description);
                    descriptionTextView.setVisibility(View.VISIBLE);
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }

                TextView actionTextView = convertView.findViewById(R.id.action_textView);

                // An assigned value of 0 offers install; any other value, negative ones included,
                // offers delete.
                if (item.assigned == 0) {
                    actionTextView.setText(getContext().getString(R.string.text_plugin_install));
                } else {
                    actionTextView.setText(getContext().getString(R.string.text_plugin_delete));
                }
            }
        }

        return convertView;
    }
}
