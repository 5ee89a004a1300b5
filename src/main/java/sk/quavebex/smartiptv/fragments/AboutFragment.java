/*
 * Shows the app's version name and an about text as HTML. onCreateView inflates the layout, fills
 * in the version from the package manager and starts Networking.getAbout with this fragment.
 * setAbout takes a JSON reply, hides the progress bar and shows either the HTML content or a
 * message. setAbout looks its views up through rootView, so it can only work after onCreateView
 * has run.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.networking.Networking;

public class AboutFragment extends Fragment {

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because setAbout finds its views through it later.
        rootView = inflater.inflate(R.layout.fragment_about, container, false);

        /* Nastavenie verzie aplikacie */
        TextView textView = rootView.findViewById(R.id.version_value_textView);
        try {
            // getContext is null while the fragment is detached; the version text then stays as
            // the layout defines it.
            if (getContext() != null) {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                textView.setText(pInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            /* ignore */
        }

        /* Ziskanie informacii o aplikacii */
        Networking.getAbout(this);

        return rootView;
    }

    /**
     * A null json shows the connection-failure message; a code other than 200 shows the
     * nothing-to-show message; only code 200 renders the html field of the data object.
     */
    public void setAbout(JSONObject json) {

        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        TextView textView = rootView.findViewById(R.id.textView);
        if (json != null) {
            // The content layout is shown for every non-null reply, including ones whose code is
            // not 200.
            rootView.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
            TextView contentTextView = rootView.findViewById(R.id.content_textView);
            if (json.optInt("code") == 200) {
                String string = json.optJSONObject("data").optString("html", null);
                // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists from API 24 (N);
                // older versions use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentTextView.setText(Html.fromHtml(string, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    // noinspection deprecation
                    contentTextView.setText(Html.fromHtml(string));
                }
            } else {
                textView.setText(R.string.nothing_to_show);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setText(R.string.fail_to_connect_to_server);
            textView.setVisibility(View.VISIBLE);
        }
    }
}
