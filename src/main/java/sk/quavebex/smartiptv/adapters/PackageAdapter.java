/*
 * Fills account rows with each package's name and validity dates and reuses recycled rows. A
 * package with hasOrder set shows the package_processed text in place of its end date.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Package;

public class PackageAdapter extends ArrayAdapter<Package> {

    public PackageAdapter(Context context, ArrayList<Package> packages) {
        super(context, R.layout.item_package_account, packages);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A given row is reused rather than inflated again. Whenever the item is non-null all
        // three texts are set, so nothing from a previous package stays in a reused row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_package_account, parent, false);
        }

        Package item = getItem(position);
        if (item != null) {

            TextView nameTextView = convertView.findViewById(R.id.package_name_textView);
            nameTextView.setText(item.name);

            TextView validFromTextView = convertView.findViewById(R.id.valid_from_value_textView);
            validFromTextView.setText(item.validFromString());

            TextView validToTextView = convertView.findViewById(R.id.valid_to_value_textView);
            if(item.hasOrder) {
                validToTextView.setText(R.string.package_processed);
            } else {
                validToTextView.setText(item.validToString());
            }
        }

        return convertView;
    }
}
