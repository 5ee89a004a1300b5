/*
 * Shows a web page in a WebView, locking the navigation drawer closed and showing the action bar
 * back button while it is open. The url field must be set before the view is created, because
 * onCreateView loads it directly. The activity is told a payment succeeded whenever a navigated
 * URL contains "&r=OK". Two WebViewClient variants supply the shouldOverrideUrlLoading overload
 * the running SDK calls: the request-based one from API 21 and the string-based one below it.
 */
package sk.quavebex.smartiptv.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;

public class WebViewFragment extends Fragment {

    public String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_view, container, false);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            ((MainActivity) getActivity()).setBackButtonInActionBar(true);
        }

        WebView webView = root.findViewById(R.id.webView);
        // The SDK check picks which client is installed, so only one of the two overloads is ever
        // active on a device.
        webView.setWebViewClient(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new WebViewClient() {

            /**
             * Reports a successful payment when the return url is loaded (sdk 21 and up).
             */

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.getUrl().toString().contains("&r=OK") && getActivity() != null) {
                        ((MainActivity) getActivity()).paySuccessful();
                    }
                }
                // Returning the default result lets the WebView load the page itself, so the
                // return page is still displayed after the payment is reported.
                return super.shouldOverrideUrlLoading(view, request);
            }
        } : new WebViewClient() {

            /**
             * Reports a successful payment when the return url is loaded (sdk < 21).
             */

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains("&r=OK") && getActivity() != null) {
                    ((MainActivity) getActivity()).paySuccessful();
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // JavaScript is turned on so the loaded page's scripts run; the matching lint warning is
        // suppressed on this method.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        return root;
    }
}
