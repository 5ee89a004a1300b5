/*
 * Adapts a package's list of time intervals to a Spinner. Each interval shows its own name when it
 * has one; otherwise it shows the text from intervalAndTypeShowString. The closed spinner and its
 * drop-down use separate layouts but fill the same time_interval_textView, so both show the same
 * text.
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
import sk.quavebex.smartiptv.data.ProductTimeInterval;

public class ProductPackageTimeIntervalAdapter extends ArrayAdapter<ProductTimeInterval> {
    /**
     * The layout passed to super is the same one getView inflates for the closed spinner.
     */
    ProductPackageTimeIntervalAdapter(@NonNull Context context, List<ProductTimeInterval> intervals) {
        super(context, R.layout.item_package_time_interval, intervals);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled convertView is reused as is, and only its text is replaced.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_package_time_interval_dropdown, parent, false);

        ProductTimeInterval interval = getItem(position);
        // A null item leaves whatever text the reused view already had.
        if (interval != null) {
            ((TextView) convertView.findViewById(R.id.time_interval_textView))
                    .setText(interval.name == null ? interval.intervalAndTypeShowString(getContext()) : interval.name);
        }

        return convertView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_package_time_interval, parent, false);

        ProductTimeInterval interval = getItem(position);
        if (interval != null) {
            ((TextView) convertView.findViewById(R.id.time_interval_textView))
                    .setText(interval.name == null ? interval.intervalAndTypeShowString(getContext()) : interval.name);
        }

        return convertView;
    }
}
