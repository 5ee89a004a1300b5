/*
 * Shows public and private plugins in two tabs and keeps both lists in step with server answers.
 * Creating the view builds a ViewPager with two PluginListFragment pages and passes this fragment
 * to Networking.getPlugins. JSON given to parsePlugin is parsed off the main thread by getPlugins,
 * stored in publicPlugins and privatePlugins, sorted with header rows by sortPlugins and pushed
 * into the pages. setRegisteredPlugin and setUnregisterPlugin then change one plugin in the stored
 * lists, ask for the TV channels again and redraw the affected page. Both read the stored lists,
 * which are null from view creation until ParsePluginTask delivers.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Plugin;
import sk.quavebex.smartiptv.data.PluginSource;
import sk.quavebex.smartiptv.networking.Networking;
import sk.quavebex.smartiptv.networking.TvNetworking;

/**
 * Fragment that realize manage plug-ins.
 */

public class PluginFragment extends Fragment {

    /**
     * Kept so setupViewPager can find the tab layout after onCreateView has inflated it.
     */
    private View rootView;
    private ViewPager viewPager;
    private PluginListFragment privateFragment;
    private PluginListFragment publicFragment;

    /**
     * Lists as parsed, without header rows; sortPlugins returns a new list and leaves its input
     * unchanged, so these stay the base for every later re-sort.
     */
    private ArrayList<Plugin> publicPlugins;
    private ArrayList<Plugin> privatePlugins;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_plugin, container, false);

        // Cleared on each new view so lists from an earlier view are not reused; ParsePluginTask
        // sets them again.
        publicPlugins = null;
        privatePlugins = null;

        // The two pages are created once per PluginFragment and kept when the view is rebuilt;
        // pluginCategory 0 marks the public page and 1 the private page, which PluginListFragment
        // reads to show its add button.
        if (publicFragment == null && privateFragment == null) {
            publicFragment = new PluginListFragment();
            publicFragment.pluginCategory = 0;

            privateFragment = new PluginListFragment();
            privateFragment.pluginCategory = 1;
        }

        viewPager = rootView.findViewById(R.id.viewPager);
        setupViewPager();

        return rootView;
    }

    /**
     * Prepare fragments with plugin for ViewPager.
     */

    public void setupViewPager() {

        // Page positions follow the order of addFrag: position 0 is the public tab and 1 the
        // private tab.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFrag(publicFragment, getString(R.string.tab_plugin_public));
        adapter.addFrag(privateFragment, getString(R.string.tab_plugin_private));
        viewPager.removeAllViews();

        viewPager.setAdapter(adapter);

        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        // Tab titles come from the adapter's getPageTitle, so they follow the same order.
        tabLayout.setupWithViewPager(viewPager);

        // Passes this fragment to Networking.getPlugins on every view setup, so each new view asks
        // for the plugin data again.
        Networking.getPlugins(this);
    }

    /**
     * Parse all plugins from the response to view elements.
     *
     * @param data contains all plugins (all from them on json)
     */

    public void parsePlugin(JSONObject data) {
        // The JSON walk runs in ParsePluginTask off the main thread; the pages are filled only in
        // its onPostExecute.
        new ParsePluginTask(this, data, publicFragment, privateFragment).execute();
    }

    /**
     * Holds a strong reference to the fragment for its whole run, which is why onPostExecute
     * checks isAdded before using it.
     */
    private static class ParsePluginTask extends AsyncTask<Void, Void, Void> {

        private JSONObject data;
        private PluginFragment fragment;
        private ArrayList<Plugin> publicPlugins;
        private ArrayList<Plugin> privatePlugins;
        private PluginListFragment publicFragment;
        private PluginListFragment privateFragment;

        ParsePluginTask(PluginFragment fragment, JSONObject data, PluginListFragment publicFragment,
                        PluginListFragment privateFragment) {
            this.fragment = fragment;
            this.data = data;
            this.publicFragment = publicFragment;
            this.privateFragment = privateFragment;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Starting from empty lists keeps both non-null after a parse error: if the public
            // array fails, both pages get empty lists; if only the private array fails, the public
            // list is kept and the private one stays empty.
            publicPlugins = new ArrayList<>();
            privatePlugins = new ArrayList<>();

            try {
                // public plugins

                JSONArray publicList = data.getJSONObject("addons").getJSONArray("public");
                // getPlugins throws on any missing field, so one bad entry discards the whole
                // category, not just that entry.
                publicPlugins = fragment.getPlugins(publicList);

                // private plugin

                JSONArray privateList = data.getJSONObject("addons").getJSONArray("private");
                privatePlugins = fragment.getPlugins(privateList);

            } catch (JSONException e) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A screen left before the parse ended gets nothing; its next view asks again.
            if (!fragment.isAdded()) {
                return;
            }

            // The unsorted lists are stored, not the sorted ones with header rows.
            fragment.publicPlugins = publicPlugins;
            fragment.privatePlugins = privatePlugins;

            // The second argument gives the public page an available header and leaves it off the
            // private page.
            publicFragment.setPlugins(fragment, fragment.sortPlugins(publicPlugins, false));
            privateFragment.setPlugins(fragment, fragment.sortPlugins(privatePlugins, true));
        }
    }

    /**
     * Parse array with plugins from json to object.
     *
     * @param array plugins in json array
     * @return array with plugin
     */

    public ArrayList<Plugin> getPlugins(JSONArray array) throws JSONException {

        // Every plugin needs id, name, description, assigned and sources, and every source needs
        // id, title, type, type_id and url; a missing key makes getString or getInt throw
        // JSONException, which ends the whole call.
        ArrayList<Plugin> plugins = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {

            JSONObject addons = array.getJSONObject(i);

            Plugin plugin = new Plugin();

            plugin.id = addons.getString("id");
            plugin.name = addons.getString("name");
            plugin.description = addons.getString("description");
            plugin.assigned = addons.getInt("assigned");

            JSONArray sourcesArray = addons.getJSONArray("sources");

            ArrayList<PluginSource> sources = new ArrayList<>();

            for (int o = 0; o < sourcesArray.length(); o++) {

                JSONObject source = sourcesArray.getJSONObject(o);

                PluginSource pluginSource = new PluginSource();

                pluginSource.id = source.getInt("id");
                pluginSource.title = source.getString("title");
                pluginSource.type = source.getString("type");
                pluginSource.typeId = source.getInt("type_id");
                pluginSource.url = source.getString("url");

                sources.add(pluginSource);
            }

            plugin.sources = sources;
            plugins.add(plugin);
        }

        return plugins;
    }

    /**
     * Sort plugins by assign (assign plugins first). If any plugins are assigned, add header
     * for them.
     *
     * @param plugins array with plugins
     * @param privatePlugin if array is with private plugins, don't add separator for available plugins
     * @return sorted array with plugins
     */

    public ArrayList<Plugin> sortPlugins(ArrayList<Plugin> plugins, boolean privatePlugin) {

        // Assigned plugins are inserted at assignedIndex, which keeps them at the front in their
        // original order; others are appended. Example: input U1, A1, U2, A2 gives A1, A2, U1, U2
        // with assignedIndex 2.
        ArrayList<Plugin> mainPlugins = new ArrayList<>();
        int assignedIndex = 0;

        for (int i = 0; i < plugins.size(); i++) {
            if (plugins.get(i).assigned == 1) {
                mainPlugins.add(assignedIndex, plugins.get(i));
                assignedIndex++;
            } else {
                mainPlugins.add(plugins.get(i));
            }
        }

        // Header rows have a null id, which PluginListFragment's click listener skips. The +1 puts
        // the available header after the installed header and the assigned block: in the example
        // above the index becomes 3 and the list reads Installed, A1, A2, Available, U1, U2.
        if (assignedIndex != 0) {
            Plugin plugin = new Plugin();
            plugin.id = null;
            plugin.name = getString(R.string.text_plugin_installed);
            mainPlugins.add(0, plugin);
            assignedIndex += 1;
        }

        if (!privatePlugin) {

            Plugin plugin = new Plugin();
            plugin.id = null;
            plugin.name = getString(R.string.text_plugin_available);

            // assignedIndex - 1 equals the size only when every plugin is assigned, e.g. 2 of 2
            // gives index 3; that, or an empty list, adds the no-more text to the available
            // header. With nothing assigned the index is 0 and the header goes first.
            if ((assignedIndex - 1) == plugins.size() || plugins.size() == 0) {
                plugin.description = getString(R.string.text_no_more_plugin);
            }

            mainPlugins.add(assignedIndex, plugin);
        }

        return mainPlugins;
    }

    /**
     * Parse newly registered plugin and add it to the public or private list.
     *
     * @param jsonObject parsed data with registered plugin (public, private)
     */

    public void setRegisteredPlugin(JSONObject jsonObject) {
        // Hands the task the lists stored by the last parse; only the page of the category named
        // in the answer is redrawn.
        new SetRegisteredPluginsTask(this, jsonObject, publicFragment, privateFragment, publicPlugins,
                privatePlugins).execute();
    }

    /**
     * doInBackground returns an empty string on success, the server status on code 500 and null on
     * any other code or a JSON error; onPostExecute branches on these three results.
     */
    private static class SetRegisteredPluginsTask extends AsyncTask<Void, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute to pick the page to redraw; it stays
         * false unless the public array was non-empty.
         */
        private boolean isPublic;
        private JSONObject data;
        private PluginFragment fragment;
        private ArrayList<Plugin> publicPlugins;
        private ArrayList<Plugin> privatePlugins;
        private PluginListFragment publicFragment;
        private PluginListFragment privateFragment;
        /**
         * Used for the progress text, the channel request and the error string; once the activity
         * is gone it yields null and onPostExecute does nothing.
         */
        private WeakReference<MainActivity> activityReference;

        SetRegisteredPluginsTask(PluginFragment fragment, JSONObject data, PluginListFragment publicFragment,
                                 PluginListFragment privateFragment, ArrayList<Plugin> publicPlugins,
                                 ArrayList<Plugin> privatePlugins) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
            this.data = data;
            this.publicFragment = publicFragment;
            this.privateFragment = privateFragment;
            // The task changes copies of the lists off the main thread, and onPostExecute hands
            // them back to the fragment.
            this.publicPlugins = new ArrayList<>(publicPlugins);
            this.privatePlugins = new ArrayList<>(privatePlugins);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // Only the first entry of the first non-empty array is used, and the public array
                // is checked before the private one.
                if (data.getInt("code") == 200) {

                    JSONArray publicPluginArray;
                    JSONArray privatePluginArray;

                    Plugin addedPlugin = null;
                    JSONArray dataArray = null;

                    publicPluginArray = data.optJSONObject("data").getJSONArray("public");
                    if (publicPluginArray.length() != 0) {
                        dataArray = data.optJSONObject("data").getJSONArray("public");
                        isPublic = true;
                    } else {
                        privatePluginArray = data.optJSONObject("data").getJSONArray("private");
                        if (privatePluginArray.length() != 0) {
                            dataArray = data.optJSONObject("data").getJSONArray("private");
                            isPublic = false;
                        }
                    }

                    if (dataArray != null) {

                        // The same field rules as in getPlugins apply; a missing key throws and
                        // the task returns null.
                        JSONObject addons = dataArray.getJSONObject(0);

                        addedPlugin = new Plugin();
                        addedPlugin.id = addons.getString("id");
                        addedPlugin.name = addons.getString("name");
                        addedPlugin.description = addons.getString("description");
                        addedPlugin.assigned = addons.getInt("assigned");

                        JSONArray sourcesArray = addons.getJSONArray("sources");

                        ArrayList<PluginSource> sources = new ArrayList<>();

                        for (int o = 0; o < sourcesArray.length(); o++) {

                            JSONObject source = sourcesArray.getJSONObject(o);

                            PluginSource pluginSource = new PluginSource();

                            pluginSource.id = source.getInt("id");
                            pluginSource.title = source.getString("title");
                            pluginSource.type = source.getString("type");
                            pluginSource.typeId = source.getInt("type_id");
                            pluginSource.url = source.getString("url");

                            sources.add(pluginSource);
                        }

                        addedPlugin.sources = sources;
                    }

                    // A public plugin replaces the entry with the same id in place. If no id
                    // matches, the list is left as it is but success is still reported. isPublic
                    // stays false when both arrays are empty; then nothing is added to the private
                    // list.
                    if (isPublic) {
                        for (int i = 0; i < publicPlugins.size(); i++) {
                            if (addedPlugin != null && addedPlugin.id
                                    .equals(publicPlugins.get(i).id)) {
                                publicPlugins.remove(i);
                                publicPlugins.add(i, addedPlugin);
                                return "";
                            }
                        }
                        return "";
                    } else {
                        if (addedPlugin != null) {
                            privatePlugins.add(addedPlugin);
                        }
                        return "";
                    }

                } else if (data.getInt("code") == 500) {
                    // Only code 500 yields the status text; any other code falls through to null
                    // and nothing is shown.
                    return data.getString("status");
                }

            } catch (JSONException ignore) { }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Nothing is done once the screen is left: the activity reference is then empty and the
            // fragment can no longer read its strings.
            if (s != null && activityReference.get() != null && fragment.isAdded()) {

                // The TV channel list is requested again for both a successful answer and a code
                // 500 answer.
                activityReference.get().progressHandler.setTextProgress(R.string.progress_tv);
                TvNetworking.getChannels("tv", activityReference.get());

                // On code 500 the toast shows the fixed invalid-id text, not the status string the
                // task returned.
                if ("".equals(s)) {
                    if (isPublic) {
                        // The changed copies become the fragment's lists only here, on the main
                        // thread.
                        fragment.publicPlugins = publicPlugins;
                        publicFragment.setPlugins(fragment, fragment.sortPlugins(publicPlugins, false));
                    } else {
                        fragment.privatePlugins = privatePlugins;
                        privateFragment.setPlugins(fragment, fragment.sortPlugins(privatePlugins, true));
                    }
                } else {
                    fragment.showErrorStatus(activityReference.get().getString(R.string.text_plugin_invalid_id));
                }
            }
        }
    }

    /**
     * Parse disabled plugin when remove it.
     *
     * @param category public or private category
     * @param data parsed data with all plugins (public, private)
     * @param id id of disabled plugin
     */

    public void setUnregisterPlugin(int category, JSONObject data, String id) {

        // Runs on the caller's thread, unlike the two parse tasks. Only the first entry with a
        // matching id is changed, and a non-200 code or a JSON error leaves the lists and pages as
        // they are.
        try {

            // An answer that arrives after the screen was left is dropped, as the lists and the
            // activity are gone.
            if (data.getInt("code") == 200 && isAdded()) {

                if (getActivity() != null) {
                    ((MainActivity)getActivity()).progressHandler.setTextProgress(R.string.progress_tv);
                }

                TvNetworking.getChannels("tv", (MainActivity) getActivity());

                if (category == 0) {
                    for (int i = 0; i < publicPlugins.size(); i++) {
                        if (id.equals(publicPlugins.get(i).id)) {
                            // A public plugin stays in the list; only its flag changes, so
                            // sortPlugins moves it below the available header.
                            publicPlugins.get(i).assigned = 0;
                            break;
                        }
                    }

                    publicFragment.setPlugins(this, sortPlugins(publicPlugins, false));

                } else {
                    for (int i = 0; i < privatePlugins.size(); i++) {
                        if (id.equals(privatePlugins.get(i).id)) {
                            privatePlugins.remove(privatePlugins.get(i));
                            break;
                        }
                    }

                    privateFragment.setPlugins(this, sortPlugins(privatePlugins, true));
                }
            }

        } catch (JSONException ignore) { }
    }

    /**
     * Shows the text as a long toast; SetRegisteredPluginsTask calls it only after checking
     * isAdded.
     */
    public void showErrorStatus(String status) {
        Toast.makeText(getContext(), status, Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps pages and titles in two parallel lists indexed by position; setupViewPager makes all
     * addFrag calls before setAdapter reads the count.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
