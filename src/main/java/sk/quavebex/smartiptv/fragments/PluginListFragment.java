/*
 * One page of PluginFragment's pager, showing public or private plugins as chosen by
 * pluginCategory, which PluginFragment sets before the page is created. PluginFragment fills it
 * through setPlugins, which also stores the PluginFragment that item clicks and the add button
 * pass to PluginDialog. Rows with a null id are the header rows made by sortPlugins and open no
 * dialog.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.PluginAdapter;
import sk.quavebex.smartiptv.data.Plugin;
import sk.quavebex.smartiptv.dialogs.PluginDialog;

/**
 * Plugin list fragments with public and private plugin.
 */

public class PluginListFragment extends Fragment {

    private View rootView;
    private ListView listView;
    /**
     * Null until the first setPlugins call; a dialog opened before that receives null.
     */
    private PluginFragment pluginFragment;

    // 0 for public, 1 for private plugins
    public int pluginCategory;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_plugin_list, container, false);

        listView = rootView.findViewById(R.id.listView);

        // listener for listView
        listView.setOnItemClickListener(onItemClickListener);

        // setup layout (For private plugins)

        Button addButton = rootView.findViewById(R.id.add_private_button);

        // Only the private page shows the add button and its own empty-list text; the public page
        // keeps the layout defaults.
        if (pluginCategory == 1) {

            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(onClickListener);

            TextView textView = rootView.findViewById(R.id.no_plugin_textView);
            textView.setText(getString(R.string.text_plugin_no_private));
        }

        return rootView;
    }

    /**
     * Add array with plugins to listView. If array is empty, show no plugin.
     *
     * @param pluginFragment active fragment (used for plugin dialog)
     * @param plugins array with plugins to adding
     */

    public void setPlugins(PluginFragment pluginFragment, ArrayList<Plugin> plugins) {

        this.pluginFragment = pluginFragment;

        // If the view is not created yet, the list is dropped and the page stays as inflated until
        // the next setPlugins; an empty list shows the no-plugin text and clears the adapter.
        if (plugins.size() != 0 && rootView != null) {

            rootView.findViewById(R.id.no_plugin_textView).setVisibility(View.GONE);

            // The adapter is built only while the fragment has a context, so a detached page keeps
            // its old rows.
            if (getContext() != null) {
                PluginAdapter pluginAdapter = new PluginAdapter(getContext(), plugins);
                listView.setAdapter(pluginAdapter);
            }

        } else {

            if (rootView != null) {
                rootView.findViewById(R.id.no_plugin_textView).setVisibility(View.VISIBLE);
                listView.setAdapter(null);
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Items come from the PluginAdapter set in setPlugins, so they include the header
            // rows.
            Plugin plugin = (Plugin) parent.getAdapter().getItem(position);

            if (plugin.id != null && getContext() != null) {

                // Unassigned plugins open the dialog with true and assigned ones with false; the
                // page's category is passed along in both cases.
                if (plugin.assigned == 0) {
                    new PluginDialog(getContext(), plugin, pluginFragment, true, pluginCategory).show();
                } else {
                    new PluginDialog(getContext(), plugin, pluginFragment, false, pluginCategory).show();
                }
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.add_private_button && getContext() != null) {
                // Opens the dialog with no plugin; the button is visible only on the private page,
                // so only that page reaches this.
                new PluginDialog(getContext(), null, pluginFragment, true, pluginCategory).show();
            }
        }
    };
}
