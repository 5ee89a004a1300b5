/*
 * Lets the user see and replace the API server address, stored as host:port under "apiIp" in
 * shared preferences. onCreate reads the stored value or a built-in default, onCreateView shows
 * only the host part, and onResume and onPause open and close the soft keyboard around the input
 * field. Activating a non-empty entry adds port 180 when none is given, hands the address to
 * MainActivity, resets the registration flags and the ads timestamp, clears the four static
 * channel order lists, and asks MainActivity to reload its sources.
 */
package sk.quavebex.smartiptv.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;

public class IPSetupFragment extends Fragment implements View.OnClickListener {

    public TextView actualIpTextView;
    public EditText newIpEditText;
    /**
     * Holds host:port. It is set in onCreate only when a context is attached, and onCreateView
     * expects it to be non-null.
     */
    private String apiIp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getContext() != null) {
            SharedPreferences preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
            apiIp = preferences.getString("apiIp", "203.0.113.10:180");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipsetup, container, false);

        actualIpTextView = view.findViewById(R.id.actual_ip_textView);
        // Shows only the part before the first colon, so "host:180" is displayed as "host".
        if (apiIp.contains(":")) {
            actualIpTextView.setText(apiIp.substring(0, apiIp.indexOf(":")));
        } else {
            actualIpTextView.setText(apiIp);
        }
        newIpEditText = view.findViewById(R.id.ip_editText);
        Button activateButton = view.findViewById(R.id.activate_button);
        activateButton.setOnClickListener(this);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Each time the fragment resumes, the field takes focus and the keyboard is forced
            // open.
            newIpEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
        // Cleared on every resume, so returning to the screen always starts with an empty field.
        newIpEditText.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the field's window token so the forced keyboard is closed when the fragment
                // pauses.
                imm.hideSoftInputFromWindow(newIpEditText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activate_button:
                // An empty field is ignored, so no port-only address replaces the server.
                if (getActivity() != null && getContext() != null && !"".equals(newIpEditText.getText().toString())) {
                    Toast.makeText(getContext(), R.string.server_address_saved, Toast.LENGTH_SHORT).show();
                    apiIp = newIpEditText.getText().toString();
                    // A missing port defaults to 180: "host" becomes "host:180", while "host:8080"
                    // is kept as entered.
                    if (!apiIp.contains(":")) {
                        apiIp += ":180";
                    }
                    ((MainActivity) getActivity()).apiIp = apiIp;
                    SharedPreferences preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
                    // Writing 0 to "lastAddsShow" makes IntroFragment treat ads as never shown, so
                    // they appear again on the next intro.
                    preferences.edit().putString("apiIp", apiIp).putBoolean("registered", false).putBoolean("user_registration", false).putLong("lastAddsShow", 0).apply();
                    // The order lists are static on MainActivity and are emptied before
                    // reloadSources(true) runs.
                    MainActivity.channelsTvOrder.clear();
                    MainActivity.channelsRadioOrder.clear();
                    MainActivity.channelsCamOrder.clear();
                    MainActivity.channelsOwnOrder.clear();
                    ((MainActivity) getActivity()).reloadSources(true);
                }
                break;
        }
    }
}
