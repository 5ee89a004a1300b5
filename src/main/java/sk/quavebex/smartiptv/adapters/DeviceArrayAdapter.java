/*
 * Shows each Device as a list row built from item_device. The row is labelled with the device
 * alias or, when the alias is just the id, a shortened id. The row's icon is an Android TV or
 * set-top-box icon, chosen from the device's OS string.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Device;

public class DeviceArrayAdapter extends ArrayAdapter<Device> {

    private Context context;

    public DeviceArrayAdapter(Context context, ArrayList<Device> devices) {
        // Resource 0 is passed because getView inflates item_device itself.
        super(context, 0, devices);
        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }

        Device device = getItem(position);

        if (device != null) {
            TextView deviceId = convertView.findViewById(R.id.device_id_textView);
            if (device.alias.equals(device.id)) {
                // The label keeps the last six characters: a ten-character id shows characters 4
                // to 9 after "ID: ...".
                int length = device.alias.length();
                deviceId.setText("ID: ..." + device.alias.substring(length - 6, length));
            } else {
                deviceId.setText(device.alias);
            }
            ImageView deviceLogo = convertView.findViewById(R.id.logo_imageView);
            // Any OS other than exactly "Android", including null, gets the set-top-box icon.
            if ("Android".equals(device.os)) {
                deviceLogo.setImageResource(R.drawable.ic_tv_android);
            } else {
                deviceLogo.setImageResource(R.drawable.ic_tv_stb);
            }
        }

        return convertView;
    }
}
