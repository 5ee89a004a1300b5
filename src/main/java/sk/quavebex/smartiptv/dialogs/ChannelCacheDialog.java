/*
 * Shows a stream's cache-server name, service, distance, latitude and longitude in a dialog
 * without a title. For any value the Stream lacks, it shows the cache_unknown string instead. Its
 * single button closes the dialog.
 */
package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Stream;

public class ChannelCacheDialog extends Dialog implements View.OnClickListener {

    private Stream stream;

    public ChannelCacheDialog(final MainActivity activity, final Stream stream) {
        super(activity);
        this.stream = stream;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_channel_cache);

        // buttons
        final Button button = findViewById(R.id.button);

        // text views
        final TextView nameTextView = findViewById(R.id.name_textView);
        final TextView serviceTextView = findViewById(R.id.service_textView);
        final TextView distanceTextView = findViewById(R.id.distance_textView);
        final TextView latitudeTextView = findViewById(R.id.latitude_textView);
        final TextView longitudeTextView = findViewById(R.id.longitude_textView);

        button.setOnClickListener(this);

        // Besides null, the text "null" is treated as unknown, because a JSON null comes back as
        // that text when org.json reads it as a string.
        if (stream.getServer() != null && !"null".equals(stream.getServer())) {
            nameTextView.setText(stream.getServer());
        } else {
            nameTextView.setText(R.string.cache_unknown);
        }

        if (stream.getService() != null && !"null".equals(stream.getService())) {
            serviceTextView.setText(stream.getService());
        } else {
            serviceTextView.setText(R.string.cache_unknown);
        }

        // NaN is what Stream stores when there is no cache object or the value was not numeric.
        if (!Double.isNaN(stream.getDistance())) {
            distanceTextView.setText(String.valueOf(stream.getDistance()));
        } else {
            distanceTextView.setText(R.string.cache_unknown);
        }

        if (!Double.isNaN(stream.getLatitude())) {
            latitudeTextView.setText(String.valueOf(stream.getLatitude()));
        } else {
            latitudeTextView.setText(R.string.cache_unknown);
        }

        if (!Double.isNaN(stream.getLongitude())) {
            longitudeTextView.setText(String.valueOf(stream.getLongitude()));
        } else {
            longitudeTextView.setText(R.string.cache_unknown);
        }
    }

    /**
     * The only registered button is the close button, so every click closes the dialog.
     */
    @Override
    public void onClick(final View view) {
        dismiss();
    }
}
