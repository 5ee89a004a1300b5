/*
 * Lists the user's devices that allow remote access, built from a JSON response given to the
 * constructor. Picking one switches that device's channel through TvNetworking and closes the
 * dialog. The list is parsed lazily on first use and then reused by the adapter and by the size
 * checks.
 */
package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.DeviceArrayAdapter;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class DeviceListDialog extends Dialog {

    private ArrayList<Device> devices;
    private JSONObject deviceJson;
    private DeviceArrayAdapter deviceAdapter;
    private MainActivity activity;

    public DeviceListDialog(final MainActivity activity, final JSONObject deviceJson) {
        super(activity);
        this.deviceJson = deviceJson;
        this.activity = activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_list);

        final ListView listView = findViewById(R.id.device_listView);
        final TextView noDeviceTextView = findViewById(R.id.no_device_textView);
        // The empty-state text shows and the title hides by default, and the try block reverses
        // this only when at least one device is parsed.
        noDeviceTextView.setVisibility(View.VISIBLE);
        final TextView titleTextView = findViewById(R.id.title_textView);
        titleTextView.setVisibility(View.GONE);

        // If parsing fails, the empty-state text stays and no click listener is attached, so the
        // dialog shows no selectable devices.
        try {
            deviceAdapter = new DeviceArrayAdapter(activity, getDeviceList());
            listView.setAdapter(deviceAdapter);

            // These repeated calls return the cached list and do not parse the JSON again.
            if (getDeviceList().size() > 0) {
                titleTextView.setVisibility(View.VISIBLE);
                if (getDeviceList().size() == 1) {
                    titleTextView.setText(R.string.text_device_title);
                } else {
                    titleTextView.setText(R.string.text_devices_title);
                }
                listView.setOnItemClickListener(deviceListClickListener);
                noDeviceTextView.setVisibility(View.GONE);
            }
        } catch (final JSONException e) {
            // NOP
        }
    }

    /**
     * Reads device_data.device_list and keeps entries whose remote_access is true. If a malformed
     * entry throws partway through, devices stays non-null, and later calls return the entries
     * parsed before it.
     */
    private ArrayList<Device> getDeviceList() throws JSONException {
        // lazy init
        if (devices == null) {
            devices = new ArrayList<>();
            final JSONArray jsonArray = deviceJson.getJSONObject("device_data").getJSONArray("device_list");

            // only devices with remote access are listed
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);

                // remote_access must be present and boolean in every entry, even the ones that are
                // skipped.
                final boolean remoteAccess = jsonObject.getBoolean("remote_access");
                if (remoteAccess) {
                    final Device device = new Device(jsonObject.getString("device_id"),
                            jsonObject.getString("alias"),
                            jsonObject.getString("device_os"),
                            jsonObject.getBoolean("remote_access"));
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * The adapter holds the same list, so position maps directly to the tapped Device, which is
     * passed with the activity to switchChannel before the dialog closes.
     */
    private AdapterView.OnItemClickListener deviceListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
            final Device device = deviceAdapter.getItem(position);
            TvNetworking.switchChannel(device, activity);
            dismiss();
        }
    };
}
