/*
 * Collects a voucher code typed across four fields and, for signed-in users, sends the joined code
 * for activation; anonymous users are sent to the intro screen instead. Both the button and
 * description text and the click behaviour depend on the "isAnonymous" preference, which is read
 * fresh each time and treated as anonymous when missing. Text watchers move focus forward when a
 * field reaches four characters and back when a field is emptied, so the code can be typed or
 * erased continuously. The hosting activity must implement VoucherActivationListener, while the
 * progress bar and clearEditText are public so other code can show progress and reset the fields.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.networking.Networking;

public class VoucherFragment extends Fragment implements View.OnClickListener {

    /**
     * Taken from the host activity in onAttach; the cast there throws ClassCastException if the
     * activity does not implement the interface.
     */
    public VoucherActivationListener mListener;
    private EditText voucher1EditText, voucher2EditText, voucher3EditText, voucher4EditText;
    public ProgressBar voucherProgressBar;

    public interface VoucherActivationListener {
        void onVoucherActivated();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute items to the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voucher, container, false);

        voucher1EditText = rootView.findViewById(R.id.voucher_1_editText);
        voucher2EditText = rootView.findViewById(R.id.voucher_2_editText);
        voucher3EditText = rootView.findViewById(R.id.voucher_3_editText);
        voucher4EditText = rootView.findViewById(R.id.voucher_4_editText);

        voucher1EditText.addTextChangedListener(voucher1TextWatcher);
        voucher2EditText.addTextChangedListener(voucher2TextWatcher);
        voucher3EditText.addTextChangedListener(voucher3TextWatcher);
        voucher4EditText.addTextChangedListener(voucher4TextWatcher);

        Button activateButton = rootView.findViewById(R.id.activate_button);
        activateButton.setOnClickListener(this);

        TextView descriptionTextView = rootView.findViewById(R.id.voucher_description_textView);
        voucherProgressBar = rootView.findViewById(R.id.voucher_progressBar);

        if (getContext() != null) {
            // The same preference file and key are read again in onClick, so a sign-in change is
            // picked up on the next tap even if this text is stale.
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("isAnonymous", true)) {
                activateButton.setText(R.string.sign_in_sign_up);
                descriptionTextView.setText(R.string.voucher_description_unsigned);
            } else {
                activateButton.setText(R.string.activate);
                descriptionTextView.setText(R.string.voucher_description);
            }
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (VoucherActivationListener) getActivity();
    }

    @Override
    public void onClick(View v) {
        // Only the activate button is handled; any other view id falls through without effect.
        switch (v.getId()) {
            case R.id.activate_button:
                if (getContext() != null) {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
                    if (sharedPreferences.getBoolean("isAnonymous", true)) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showIntroScreen();
                        }
                    } else {
                        // Each field only has to be non-empty, so a field holding fewer than four
                        // characters still passes this check.
                        if ("".equals(voucher1EditText.getText().toString()) || "".equals(voucher2EditText.getText().toString()) || "".equals(voucher3EditText.getText().toString()) || "".equals(voucher4EditText.getText().toString())) {
                            Toast.makeText(getContext(), R.string.type_voucher, Toast.LENGTH_LONG).show();
                        } else {
                            // Fields are joined in order without separators, so "1111", "2222",
                            // "3333" and "4444" are sent as "1111222233334444".
                            Networking.getVoucher(this, voucher1EditText.getText().toString() + voucher2EditText.getText().toString() + voucher3EditText.getText().toString() + voucher4EditText.getText().toString());
                        }
                    }
                }

                // The keyboard is hidden after every tap on the button, whether or not a request
                // was sent.
                if (getActivity() != null) {
                    InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) {
                        im.hideSoftInputFromWindow(voucher4EditText.getWindowToken(), 0);
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                // Toggling with SHOW_FORCED opens the keyboard when the fragment appears; onPause
                // hides it again so it does not linger after leaving.
                im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                im.hideSoftInputFromWindow(voucher1EditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Each cleared field fires its watcher, so fields two to four in turn move focus one field
     * back and focus ends on the third field.
     */
    public void clearEditText() {
        voucher1EditText.setText("");
        voucher2EditText.setText("");
        voucher3EditText.setText("");
        voucher4EditText.setText("");
    }

    /*
        EditText TextWatchers
     */

    private TextWatcher voucher1TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            // Reaching four characters moves focus on, so the next characters land in the second
            // field.
            if (s.length() == 4) {
                voucher2EditText.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher voucher2TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            // An emptied field sends focus back one field, so repeated backspacing carries on into
            // the previous group.
            if (s.length() == 0) {
                voucher1EditText.requestFocus();
            }

            if (s.length() == 4) {
                voucher3EditText.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher voucher3TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            // Same pattern for the third group: empty goes back to field two and four characters
            // go forward to field four.
            if (s.length() == 0) {
                voucher2EditText.requestFocus();
            }

            if (s.length() == 4) {
                voucher4EditText.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher voucher4TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            // The last field only moves back, since there is no field after it.
            if (s.length() == 0) {
                voucher3EditText.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
