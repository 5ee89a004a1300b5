/*
 * Lists product packages, optionally narrowed to one channel, and slides in a grid of channel
 * logos for a chosen package. onCreateView parks the logo panel off-screen and requests the
 * product list through Networking. setPackagesJson passes the response to ParsePackagesTask, which
 * parses it off the main thread and delivers a Products object to setProducts. showChannels and
 * closeChannels slide the logo panel in and out and update MainActivity.present. channelId must be
 * set before the view is created, because it selects both the request and the expected response
 * shape.
 */
package sk.quavebex.smartiptv.fragments;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.ProductChannelLogoGridAdapter;
import sk.quavebex.smartiptv.adapters.ProductPackageAdapter;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.ProductChannel;
import sk.quavebex.smartiptv.data.ProductPackage;
import sk.quavebex.smartiptv.data.ProductTimeInterval;
import sk.quavebex.smartiptv.data.Products;
import sk.quavebex.smartiptv.networking.Networking;

public class PackagesFragment extends Fragment implements View.OnClickListener {
    /**
     * Null means all packages. Otherwise the response is expected to split products into
     * by_channel and others.
     */
    public String channelId;
    private View rootView;
    /**
     * Kept by setProducts so that showChannels can filter its channels by id. It stays null until
     * a response with code 200 has been parsed.
     */
    private Products products;
    private RelativeLayout logosRelativeLayout;
    private RecyclerView logoRecyclerView;
    private TextView noDataTextView;

    public PackagesFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_packages, container, false);

        logosRelativeLayout = rootView.findViewById(R.id.logo_layout);
        noDataTextView = rootView.findViewById(R.id.no_data_textView);

        logoRecyclerView = rootView.findViewById(R.id.logo_recyclerView);

        ImageView arrowImageView = rootView.findViewById(R.id.arrow_imageView);
        arrowImageView.setOnClickListener(this);

        // A 1 ms duration places the panel one screen width to the right almost at once, keeping
        // it hidden until showChannels slides it in.
        animateRight(logosRelativeLayout, 1);
        Networking.getProductList(this, channelId);

        // The logo grid shows seven logos per row.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 7);
        logoRecyclerView.setLayoutManager(mLayoutManager);

        return rootView;
    }

    /**
     * A null response is ignored, so the loading indicator stays visible and setProducts is never
     * called.
     */
    public void setPackagesJson(JSONObject packageJson) {
        if (packageJson != null) {
            // The task holds this fragment and calls setProducts on the main thread when parsing
            // finishes.
            new ParsePackagesTask(this, packageJson, channelId).execute();
        }
    }

    /**
     * A null products means the response code was not 200, and the "no data" message is shown. A
     * parsed but empty package list shows the "package empty" message instead.
     */
    public void setProducts(Products products) {
        rootView.findViewById(R.id.loading_progressBar).setVisibility(View.GONE);

        if (products != null) {
            this.products = products;

            ProductPackageAdapter productPackageAdapter = new ProductPackageAdapter(this, products.productPackages);

            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(llm);
            recyclerView.setAdapter(productPackageAdapter);

            if (productPackageAdapter.getItemCount() == 0) {
                noDataTextView.setVisibility(View.VISIBLE);
                noDataTextView.setText(R.string.package_empty);
            }

        } else {
            noDataTextView.setVisibility(View.VISIBLE);
            noDataTextView.setText(R.string.no_data_available);
        }
    }

    /**
     * Moves the view left by the full display width, relative to its current position. After
     * animateRight has placed it at x = width, this brings it to x = 0 over 300 ms.
     */
    public void animateLeft(View view) {

        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            view.animate().xBy(-width).setDuration(300).start();
        }
    }

    /**
     * Unlike animateLeft, this sets an absolute x equal to the display width, so repeated calls
     * always end at the same off-screen position.
     */
    public void animateRight(View view, int duration) {

        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            view.animate().x(width).setDuration(duration).start();
        }
    }

    /**
     * Requires products to be set, because the grid gets only those channels of products whose ids
     * are in channelsId.
     */
    public void showChannels(String packageName, List<Integer> channelsId) {
        // present is set to PRESENT_PACKAGE_CHANNELS while the logo panel is open; closeChannels
        // sets it back to PRESENT_PACKAGE.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).present = Constants.PRESENT_PACKAGE_CHANNELS;
        }

        TextView packageNameTextView = rootView.findViewById(R.id.package_name_textView);
        packageNameTextView.setText(packageName);

        ProductChannelLogoGridAdapter logoGridAdapter = new ProductChannelLogoGridAdapter(this, products.filterChannelsById(channelsId));
        logoRecyclerView.setAdapter(logoGridAdapter);

        animateLeft(logosRelativeLayout);
    }

    public void closeChannels() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).present = Constants.PRESENT_PACKAGE;
        }

        animateRight(logosRelativeLayout, 300);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.arrow_imageView) {
            closeChannels();
        }
    }


    /**
     * Static, so it holds no implicit reference to an outer instance; the fragment is passed in
     * explicitly.
     */
    private static class ParsePackagesTask extends AsyncTask<Void, Void, Products> {
        private PackagesFragment fragment;
        private JSONObject packageJson;
        private String channelId;

        ParsePackagesTask(PackagesFragment fragment, JSONObject packageJson, String channelId) {
            this.fragment = fragment;
            this.packageJson = packageJson;
            this.channelId = channelId;
        }

        @Override
        protected Products doInBackground(Void... params) {
            // Any code other than 200 yields null. This includes a missing code, which optInt
            // reads as 0.
            if (packageJson.optInt("code") == 200) {
                Products result = new Products();
                // Channels are parsed the same way in both modes; only the products part differs.
                result.productChannels = parseProductChannelsFromJson(packageJson.optJSONObject("data").optJSONObject("channels"));

                // Without a channel, products is a flat array. With a channel, products is an
                // object: its by_channel list comes first and others is appended after it.
                if (channelId == null) {
                    result.productPackages = parseProductPackagesFromJson(packageJson.optJSONObject("data").optJSONArray("products"));
                } else {
                    result.productPackages = parseProductPackagesFromJson(packageJson.optJSONObject("data").optJSONObject("products")
                            .optJSONArray("by_channel"));
                    result.productPackages.addAll(parseProductPackagesFromJson(packageJson.optJSONObject("data").optJSONObject("products")
                            .optJSONArray("others")));
                }
                return result;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Products result) {
            fragment.setProducts(result);
        }

        /**
         * The channels object is keyed by numeric id, and each key becomes ProductChannel.id
         * through Integer.parseInt, so a non-numeric key throws NumberFormatException. A null
         * object gives an empty list, and entries follow the order of JSONObject.keys().
         */
        List<ProductChannel> parseProductChannelsFromJson(JSONObject channelsJson) {
            List<ProductChannel> result = new ArrayList<>();
            if (channelsJson != null) {
                Iterator<String> channelIterator = channelsJson.keys();
                while (channelIterator.hasNext()) {
                    String key = channelIterator.next();
                    JSONObject productChannelJson = channelsJson.optJSONObject(key);
                    ProductChannel channel = new ProductChannel();
                    channel.id = Integer.parseInt(key);
                    channel.idContent = productChannelJson.optString("id_content");
                    channel.name = productChannelJson.optString("name");
                    channel.adult = productChannelJson.optBoolean("adult");
                    channel.type = productChannelJson.optString("type");
                    channel.logo = productChannelJson.optString("logo");

                    result.add(channel);
                }
            }
            return result;
        }

        /**
         * Builds one ProductPackage per array element, in order. The array and each element's
         * channel_stats.types object must be present, because their methods are called without
         * null checks.
         */
        List<ProductPackage> parseProductPackagesFromJson(JSONArray packagesJson) {
            List<ProductPackage> result = new ArrayList<>(packagesJson.length());
            for (int i = 0; i < packagesJson.length(); i++) {
                ProductPackage productPackage = new ProductPackage();
                JSONObject packageJson = packagesJson.optJSONObject(i);

                productPackage.id = packageJson.optLong("id");
                productPackage.name = packageJson.optString("name");
                productPackage.adult = packageJson.optBoolean("adult");
                productPackage.processingType = packageJson.optString("processing_type");

                // A count is assigned only when its type key is present; an absent type leaves the
                // field at its default.
                if (packageJson.optJSONObject("channel_stats").optJSONObject("types").has("tv")) {
                    productPackage.tvCount = packageJson.optJSONObject("channel_stats").optJSONObject("types").optJSONObject("tv").optInt("count");
                }

                if (packageJson.optJSONObject("channel_stats").optJSONObject("types").has("radio")) {
                    productPackage.radioCount = packageJson.optJSONObject("channel_stats").optJSONObject("types").optJSONObject("radio").optInt("count");
                }

                if (packageJson.optJSONObject("channel_stats").optJSONObject("types").has("cam")) {
                    productPackage.camCount = packageJson.optJSONObject("channel_stats").optJSONObject("types").optJSONObject("cam").optInt("count");
                }

                productPackage.intervals = parseProductTimeIntervalsFromJson(packageJson.optJSONArray("time_intervals"));
                productPackage.channels = parseChannelsFromJson(packageJson.optJSONArray("channels"));

                // Extreme starting values let parsePackageValidity keep the minimum and maximum. A
                // package without package_validity keeps these values.
                productPackage.from = Long.MAX_VALUE;
                productPackage.to = Long.MIN_VALUE;

                if (packageJson.has("package_validity")) {
                    productPackage = parsePackageValidity(packageJson.optJSONArray("package_validity"), productPackage);
                }
                result.add(productPackage);
            }
            return result;
        }

        List<ProductTimeInterval> parseProductTimeIntervalsFromJson(JSONArray timesIntervalJson) {
            List<ProductTimeInterval> result = new ArrayList<>(timesIntervalJson.length());
            for (int i = 0; i < timesIntervalJson.length(); i++) {
                JSONObject productTimeIntervalJson = timesIntervalJson.optJSONObject(i);
                ProductTimeInterval productTimeInterval = new ProductTimeInterval();
                productTimeInterval.id = productTimeIntervalJson.optString("id");
                // The null fallback leaves name null when the key is absent, unlike the other
                // string fields, which default to an empty string.
                productTimeInterval.name = productTimeIntervalJson.optString("name", null);
                productTimeInterval.interval = productTimeIntervalJson.optInt("interval");
                productTimeInterval.type = productTimeIntervalJson.optString("type");
                productTimeInterval.price = productTimeIntervalJson.optDouble("price");

                result.add(productTimeInterval);
            }
            return result;
        }

        List<Integer> parseChannelsFromJson(JSONArray channelsJson) {
            List<Integer> result = new ArrayList<>(channelsJson.length());
            for (int i = 0; i < channelsJson.length(); i++) {
                result.add(channelsJson.optInt(i));
            }
            return result;
        }

        /**
         * Merges all validity entries into the package. hasOrder becomes true once any entry has
         * has_order and then stays true. from keeps the earliest valid_from_timestamp and to the
         * latest valid_to_timestamp: entries 100–200 and 50–150 give from 50 and to 200. A missing
         * timestamp reads as 0, and an empty array leaves the starting values unchanged.
         */
        ProductPackage parsePackageValidity(JSONArray packageValidity, ProductPackage productPackage) {
            for (int x = 0; x < packageValidity.length(); x++) {
                JSONObject packageJson = packageValidity.optJSONObject(x);

                if (!productPackage.hasOrder) {
                    productPackage.hasOrder = packageJson.optBoolean("has_order");
                }

                if (productPackage.from > packageJson.optLong("valid_from_timestamp")) {
                    productPackage.from = packageJson.optLong("valid_from_timestamp");
                }

                if (productPackage.to < packageJson.optLong("valid_to_timestamp")) {
                    productPackage.to = packageJson.optLong("valid_to_timestamp");
                }
            }
            return productPackage;
        }
    }
}
