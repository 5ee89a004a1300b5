package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.PluginChannelAdapter;
import sk.quavebex.smartiptv.data.Plugin;
import sk.quavebex.smartiptv.fragments.PluginFragment;
import sk.quavebex.smartiptv.networking.Networking;

/**
 * Shows a plugin with its sources and installs or removes it. Without a plugin it asks for the
 * code of a private plugin and installs that.
 */
public class PluginDialog extends Dialog implements View.OnClickListener {

    private Plugin plugin;
    private PluginFragment pluginFragment;
    private boolean install;
    private int pluginCategory;

    public PluginDialog(final Context context, final Plugin plugin, final PluginFragment pluginFragment,
                        final boolean install, final int pluginCategory) {
        super(context);
        this.plugin = plugin;
        this.pluginFragment = pluginFragment;
        this.install = install;
        this.pluginCategory = pluginCategory;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_plugin);

        final TextView nameTextView = findViewById(R.id.name_textView);
        final TextView descriptionTextView = findViewById(R.id.description_textView);
        final ListView listView = findViewById(R.id.listView);
        final EditText pluginIdEditText = findViewById(R.id.plugin_id_editText);
        final Button actionButton = findViewById(R.id.action_button);
        final Button cancelButton = findViewById(R.id.cancel_button);

        actionButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if (plugin != null) {
            nameTextView.setText(plugin.name);

            // The literal string "null" means no description, as in PluginAdapter.
            if (!"null".equals(plugin.description)) {
                descriptionTextView.setText(plugin.description);
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }

            listView.setAdapter(new PluginChannelAdapter(getContext(), plugin.sources));
            pluginIdEditText.setVisibility(View.GONE);

            if (install) {
                actionButton.setText(R.string.text_plugin_install);
            } else {
                actionButton.setText(R.string.text_plugin_delete);
            }
        } else {
            // new private plugin, added by its code
            nameTextView.setText(R.string.dialog_title_private_plugin);
            descriptionTextView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            actionButton.setText(R.string.text_plugin_install);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.action_button:
                // The plugin id goes where registerPlugins names a code, and no parental PIN is
                // sent; unregisterPlugins takes the category first, then the plugin id. Before the
                // plugins have loaded there is no fragment to take the reply, so nothing is sent.
                if (plugin == null) {
                    final EditText pluginIdEditText = findViewById(R.id.plugin_id_editText);
                    final String code = pluginIdEditText.getText().toString();

                    if ("".equals(code)) {
                        Toast.makeText(getContext(), R.string.text_plugin_invalid_id, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (pluginFragment != null) {
                        Networking.registerPlugins(pluginFragment, code, null);
                    }
                } else if (pluginFragment != null) {
                    if (install) {
                        Networking.registerPlugins(pluginFragment, plugin.id, null);
                    } else {
                        Networking.unregisterPlugins(pluginFragment, pluginCategory, plugin.id);
                    }
                }
                dismiss();
                break;
            default:
                break;
        }
    }
}
