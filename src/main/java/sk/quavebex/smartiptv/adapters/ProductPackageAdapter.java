/*
 * Binds each purchasable package to a card with these parts: name, adult marker, TV and radio
 * channel counts, a spinner of time intervals with their price, and a validity date with a
 * progress bar. The card also has an arrow that passes the package's channels to the fragment's
 * showChannels, and a pay button. Sign-in state is read from the private shared preferences twice.
 * At bind time it picks the button label. On click it picks between sending the purchase through
 * Networking and opening the intro screen. Both click paths cast the fragment's host activity to
 * MainActivity.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.ProductPackage;
import sk.quavebex.smartiptv.data.ProductTimeInterval;
import sk.quavebex.smartiptv.fragments.PackagesFragment;
import sk.quavebex.smartiptv.networking.Networking;

public class ProductPackageAdapter extends RecyclerView.Adapter<ProductPackageAdapter.ViewHolder> {
    private PackagesFragment fragment;
    private List<ProductPackage> productPackages;

    public ProductPackageAdapter(PackagesFragment fragment, List<ProductPackage> productPackages) {
        this.fragment = fragment;
        this.productPackages = productPackages;
    }

    @NonNull
    @Override
    public ProductPackageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_package_buy, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Final so the listeners created during this bind can use it.
        final ProductPackage productPackage = this.productPackages.get(position);

        holder.nameTextView.setText(productPackage.name);
        // INVISIBLE rather than GONE keeps the icon's space reserved whether or not the package is
        // adult.
        if (productPackage.adult)
            holder.adultImageView.setVisibility(View.VISIBLE);
        else
            holder.adultImageView.setVisibility(View.INVISIBLE);

        // Counts use three plural forms: exactly one, two to four, and five or more. For example,
        // a tvCount of 3 gives "3 " followed by the two-to-four string, and 7 uses the
        // five-or-more string. A count of zero or less removes the line with GONE.
        if (productPackage.tvCount > 0) {
            String tvCountString;
            if (productPackage.tvCount == 1) {
                tvCountString = "1 " + this.fragment.getString(R.string.product_channels_tv_1);
            } else if (productPackage.tvCount < 5) {
                tvCountString = productPackage.tvCount + " " + this.fragment.getString(R.string.product_channels_tv_2_4);
            } else {
                tvCountString = productPackage.tvCount + " " + this.fragment.getString(R.string.product_channels_tv_5);
            }

            holder.tvTextView.setVisibility(View.VISIBLE);
            holder.tvTextView.setText(tvCountString);
        } else
            holder.tvTextView.setVisibility(View.GONE);

        // Same three-form rule as the TV count, using the radio strings.
        if (productPackage.radioCount > 0) {
            String radioCountString;
            if (productPackage.radioCount == 1) {
                radioCountString = "1 " + fragment.getString(R.string.product_channels_radio_1);
            } else if (productPackage.radioCount < 5) {
                radioCountString = productPackage.radioCount + " " + fragment.getString(R.string.product_channels_radio_2_4);
            } else {
                radioCountString = productPackage.radioCount + " " + fragment.getString(R.string.product_channels_radio_5);
            }

            holder.radioTextView.setVisibility(View.VISIBLE);
            holder.radioTextView.setText(radioCountString);
        } else
            holder.radioTextView.setVisibility(View.GONE);

        // A new interval adapter is set on every bind, so a recycled spinner lists only this
        // package's intervals. The spinner's selected position is what the pay button later uses
        // to pick an interval.
        ProductPackageTimeIntervalAdapter adapter =
                new ProductPackageTimeIntervalAdapter(this.fragment.getContext(), productPackage.intervals);
        holder.timeIntervalSpinner.setAdapter(adapter);

        // The spinner also reports its initial selection, so the price and interval text are
        // filled in without user action. The price keeps at most two decimals and ends with a euro
        // sign: 9.5 gives "9.5€" and 10.0 gives "10€".
        holder.timeIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ProductTimeInterval interval = productPackage.intervals.get(position);

                String mPrice = new DecimalFormat("#.##").format(interval.price) + "€";
                holder.valueTextView.setText(mPrice);
                holder.intervalTextView.setText(interval.typeShowString(fragment.getContext()));

                // The interval text is set above in every case. It stays visible only when the
                // interval has a name, and is kept in the layout but invisible when the name is
                // null.
                if (interval.name == null)
                    holder.intervalTextView.setVisibility(View.INVISIBLE);
                else
                    holder.intervalTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A from value of Long.MAX_VALUE removes the whole validity block; any other value shows
        // it.
        if (productPackage.from == Long.MAX_VALUE) {
            holder.intervalLayout.setVisibility(View.GONE);
        } else {
            holder.intervalLayout.setVisibility(View.VISIBLE);

            // The to value is in seconds, so it is multiplied by 1000 because Date takes
            // milliseconds. The pattern d.M.yyyy prints day and month without leading zeros.
            Date validDate = new Date(productPackage.to * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());

            // An existing order takes precedence, and the processed message replaces the date.
            // Otherwise a to of 0 shows the default locale's infinity symbol instead of a date.
            if (productPackage.hasOrder) {
                holder.validDateTextView.setText(R.string.package_processed);
            } else {
                if (productPackage.to != 0) {
                    holder.validDateTextView.setText(sdf.format(validDate));
                } else {
                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                    holder.validDateTextView.setText(decimalFormatSymbols.getInfinity());
                }
            }

            // Progress is counted in whole hours. The max is the span from from to to, and the
            // progress is the hours elapsed since from. For a 30-day span (2,592,000 seconds) the
            // max is 720, and 48 hours after from the progress is 48. The bar is set only when
            // both ends are nonzero.
            if (productPackage.from != 0 && productPackage.to != 0) {
                // 1 hour = 3600 sec
                int total = (int) ((productPackage.to - productPackage.from) / 3600);
                int current = (int) ((System.currentTimeMillis() / 1000 - productPackage.from) / 3600);

                holder.validProgressBar.setMax(total);
                holder.validProgressBar.setProgress(current);
            }
        }

        holder.arrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductPackageAdapter.this.fragment.showChannels(productPackage.name, productPackage.channels);
            }
        });

        // The label is set only while the fragment has a context. A user counts as signed in only
        // when isAnonymous is stored as false and user_registration is true. A missing isAnonymous
        // key counts as anonymous.
        if (this.fragment.getContext() != null) {
            SharedPreferences sharedPreferences = this.fragment.getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

            if (!sharedPreferences.getBoolean("isAnonymous", true) &&
                    sharedPreferences.getBoolean("user_registration", false)) {
                holder.payButton.setText(R.string.package_buy);
            } else {
                holder.payButton.setText(R.string.sign_in_sign_up);
            }
        }

        holder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preferences are read again at click time, so a sign-in that happens after the
                // card was bound is honoured without rebinding.
                SharedPreferences sharedPreferences =
                        ProductPackageAdapter.this.fragment.getContext().
                                getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
                // Stops when the fragment has no activity, because both branches below cast that
                // activity to MainActivity.
                if (fragment.getActivity() == null) {
                    return;
                }

                // The buy path uses the interval at the spinner's current position, the same one
                // whose price the card shows. It sends the package id, that interval's id and the
                // package's processing type to Networking.setProductList.
                if (!sharedPreferences.getBoolean("isAnonymous", true) &&
                        sharedPreferences.getBoolean("user_registration", false)) {
                    // buy
                    String pitid = productPackage.intervals.
                            get(holder.timeIntervalSpinner.getSelectedItemPosition()).id;

                    Networking.setProductList((MainActivity) ProductPackageAdapter.this.fragment.getActivity(),
                            productPackage.id, pitid, productPackage.processingType);
                } else {
                    ((MainActivity) ProductPackageAdapter.this.fragment.getActivity()).showIntroScreen();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return productPackages.size();
    }

    /**
     * Looks up every child view once when the holder is created, so binding needs no view lookups.
     * Note that intervalTextView is the view with id month_textView.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;

        ImageView adultImageView;
        TextView nameTextView, tvTextView, radioTextView;
        Spinner timeIntervalSpinner;
        TextView valueTextView, intervalTextView, validDateTextView;
        ProgressBar validProgressBar;
        Button payButton;

        ImageView arrowImageView;

        RelativeLayout intervalLayout;

        ViewHolder(View v) {
            super(v);

            this.layout = v;

            adultImageView = v.findViewById(R.id.adult_imageView);

            nameTextView = v.findViewById(R.id.name_textView);
            tvTextView = v.findViewById(R.id.tv_textView);
            radioTextView = v.findViewById(R.id.radio_textView);

            arrowImageView = v.findViewById(R.id.arrow_imageView);

            timeIntervalSpinner = v.findViewById(R.id.time_interval_spinner);
            valueTextView = v.findViewById(R.id.value_textView);
            intervalTextView = v.findViewById(R.id.month_textView);

            payButton = v.findViewById(R.id.pay_button);

            validDateTextView = v.findViewById(R.id.valid_date_textView);
            validProgressBar = v.findViewById(R.id.valid_progressBar);

            intervalLayout = v.findViewById(R.id.interval_layout);
        }
    }
}
