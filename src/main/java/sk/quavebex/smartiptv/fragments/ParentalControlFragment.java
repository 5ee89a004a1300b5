/*
 * Lets the user change the parental lock PIN and turn the lock on or off. The PIN and the lock
 * flag are kept in a private SharedPreferences file under lockPin and activeLock. The flag is also
 * mirrored in MainActivity.activeLock, which the switch reflects. Turning the lock on takes effect
 * at once. Turning it off opens a dialog that clears the lock only when the stored PIN is entered;
 * otherwise the switch is turned back on.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;

public class ParentalControlFragment extends Fragment {
    private View rootView;
    /**
     * Assigned in onCreateView only when a context is available; both listeners read and write
     * through it.
     */
    private SharedPreferences pref;
    private Switch activeLockSwitch;

    public ParentalControlFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_parental_control, container, false);

        if (getContext() != null)
            pref = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

        // Change button
        Button button = rootView.findViewById(R.id.change_button);
        button.setOnClickListener(onClickListener);

        activeLockSwitch = rootView.findViewById(R.id.active_lock_switch);

        // The switch is synced before its listener is attached, so setting the initial state
        // neither changes the lock nor opens the PIN dialog.
        if (getActivity() != null)
            activeLockSwitch.setChecked(((MainActivity) getActivity()).activeLock);

        activeLockSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        return rootView;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_button:
                    // The fallback value is used when no PIN has been saved yet.
                    String pinPref = pref.getString("lockPin", "0000");
                    EditText pinEditText = rootView.findViewById(R.id.pin_editText);
                    String currentPinValue = pinEditText.getText().toString();

                    // The current PIN must be at least 4 characters and match the stored one
                    // before the new PIN is checked at all.
                    if ((currentPinValue.length() < 4) || (!pinPref.equals(currentPinValue))) {
                        Toast.makeText(getContext(), getString(R.string.toast_wrong_pin), Toast.LENGTH_SHORT).show();
                    } else {
                        EditText newPinEditText = rootView.findViewById(R.id.pin_new_editText);
                        EditText repeatPinEditText = rootView.findViewById(R.id.pin_repeat_editText);

                        String newPinValue = newPinEditText.getText().toString();
                        String repeatPinValue = repeatPinEditText.getText().toString();

                        // The new PIN must be at least 4 characters and typed the same way twice.
                        // No upper length limit or character rule is applied.
                        if ((newPinValue.length() < 4) || (!newPinValue.equals(repeatPinValue))) {
                            Toast.makeText(getContext(), getString(R.string.toast_wrong_new_pin), Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(getContext(), getString(R.string.toast_pin_save), Toast.LENGTH_SHORT).show();
                            // apply writes to disk asynchronously, but later reads through pref
                            // see the new value at once.
                            pref.edit().putString("lockPin", newPinValue).apply();

                            // The fields are cleared only on success; after either error they keep
                            // their text.
                            pinEditText.setText("");
                            newPinEditText.setText("");
                            repeatPinEditText.setText("");
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Acts only when the switch state differs from MainActivity.activeLock. Setting the switch to
     * the state the activity already holds therefore does nothing.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getActivity() != null) {
                if (!isChecked) {
                    if (((MainActivity) getActivity()).activeLock) {
                        // The switch is already off at this point; the dialog either confirms that
                        // or turns it back on.
                        showAlertDialog();
                    }
                } else {
                    if (!((MainActivity) getActivity()).activeLock) {
                        ((MainActivity) getActivity()).activeLock = true;
                        pref.edit().putBoolean("activeLock", true).apply();
                    }
                }
            }
        }
    };

    /**
     * Does nothing without a context and an activity. The stored PIN is read once, when the dialog
     * is built, and is compared as an exact string.
     */
    public void showAlertDialog() {

        if (getContext() != null && getActivity() != null) {
            final String lockPin = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).getString("lockPin", "0000");

            final View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_parental_control, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getString(R.string.dialog_title_parental_control))
                    .setView(contentView)
                    .setPositiveButton(getString(R.string.dialog_button_positive_lock), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            EditText pinEditText = contentView.findViewById(R.id.pin_editText);
                            String pinCheckValue = pinEditText.getText().toString();

                            if (lockPin.equals(pinCheckValue)) {
                                activeLockSwitch.setChecked(false);
                                ((MainActivity) getActivity()).activeLock = false;
                                pref.edit().putBoolean("activeLock", false).apply();
                                dialog.dismiss();
                            } else {
                                pinEditText.setText("");
                                // Turning the switch back on re-enters the listener, which does
                                // nothing because MainActivity.activeLock is still true.
                                activeLockSwitch.setChecked(true);
                                Toast.makeText(getContext(), R.string.toast_wrong_pin, Toast.LENGTH_SHORT).show();
                            }

                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_button_negative_lock), new DialogInterface.OnClickListener() {
                        // Cancelling also turns the switch back on. The lock flag was never
                        // changed, so the listener makes no change.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activeLockSwitch.setChecked(true);
                        }
                    })
                    // Back or a touch outside closes the dialog as cancelling does.
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            activeLockSwitch.setChecked(true);
                        }
                    });

            builder.create().show();
        }
    }
}
