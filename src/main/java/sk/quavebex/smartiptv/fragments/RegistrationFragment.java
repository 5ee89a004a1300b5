/*
 * Runs a multi-step sign-up screen as a small state machine held in state. The user enters an
 * e-mail address or a phone number. An e-mail leads to a password step and then a success panel
 * that hands off to sign-in. A number is registered at once and then leads to an SMS code step.
 * Each step is an included panel, swapped by fading one out and the next in. In the code step the
 * code is sent as a login, and a reply that carries ping data starts polling on a handler every 5
 * s until success, an error or the counter limit. A completed sign-in saves the credentials and
 * opens the main activity's interface.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.RegistrationPingResponse;
import sk.quavebex.smartiptv.data.RegistrationResponse;
import sk.quavebex.smartiptv.dialogs.SignInDialog;
import sk.quavebex.smartiptv.listeners.RegistrationAnimatorListener;
import sk.quavebex.smartiptv.networking.Networking;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class RegistrationFragment extends Fragment implements View.OnClickListener {

    /**
     * Steps held in state, not in screen order across the two paths: the e-mail path goes 0, 1, 3
     * and the number path goes 0, 2. State stays 0 while the number itself is being registered.
     */
    private static final int STATE_INPUT_USERNAME = 0;
    private static final int STATE_INPUT_PASSWORD = 1;
    private static final int STATE_TYPE_SMS_CODE = 2;
    private static final int STATE_EMAIL_SUCCESS = 3;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText repeatPasswordEditText;
    private EditText smsPasswordEditText;
    private Button signUpButton;
    private TextView subTitleTextView;
    private boolean passwordVisible;
    private boolean repeatPasswordVisible;
    private boolean smsPasswordVisible;
    /**
     * One listener per panel. Each gets setFaded before an animation that uses it is started,
     * matching whether that panel is being hidden or shown.
     */
    private RegistrationAnimatorListener usernameInputListener;
    private RegistrationAnimatorListener mailPasswordInputListener;
    private RegistrationAnimatorListener numberPasswordInputListener;
    private RegistrationAnimatorListener mailSuccessListener;
    private View rootView;
    /**
     * Current step, one of the STATE_ constants. signUpClick branches on it, and the response
     * handlers read it to tell the e-mail path from the number path.
     */
    private int state;
    /**
     * Progress dialog opened in the SMS code step before the login request. The sign-in and ping
     * handlers report into it or dismiss it, so they rely on it having been created first.
     */
    private SignInDialog signInDialog;
    /**
     * Number of ping replies that said to keep waiting; reset to 0 whenever polling starts.
     */
    private int pingCounter;
    /**
     * Ping payload from the sign-in reply, sent again on each poll.
     */
    private JSONObject ping;
    private Handler handler;
    /**
     * On each edit it highlights the sign-up button when both password fields hold text. The other
     * field is read from its view because only the changed text is passed in.
     */
    private TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            // Skipped while detached, since the button styling needs a context for its drawables
            // and colours.
            if (getContext() != null) {

                String repeatPassword = repeatPasswordEditText.getText().toString();
                String password = charSequence.toString();

                if (!"".equals(repeatPassword) && !"".equals(password)) {

                    setSignUpButtonBackground(true);

                } else {

                    setSignUpButtonBackground(false);

                }
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Mirror of passwordTextWatcher for the repeat field: both fields must be non-empty for the
     * highlighted look.
     */
    private TextWatcher repeatPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            if (getContext() != null) {

                String password = passwordEditText.getText().toString();
                String repeatPassword = charSequence.toString();

                if (!"".equals(password) && !"".equals(repeatPassword)) {

                    setSignUpButtonBackground(true);

                } else {

                    setSignUpButtonBackground(false);

                }
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Highlights the button whenever its field is non-empty. It is also attached to the SMS code
     * field, where the same one-field rule applies.
     */
    private TextWatcher usernameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            if (getContext() != null) {

                String username = charSequence.toString();

                if (!"".equals(username)) {

                    setSignUpButtonBackground(true);

                } else {

                    setSignUpButtonBackground(false);

                }
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * One poll, which sends the stored ping. It is posted with a delay on handler, so it runs on
     * the looper of the thread that built the view.
     */
    private Runnable pingRegistration = new Runnable() {
        @Override
        public void run() {

            Networking.syncCallbackPing(RegistrationFragment.this, ping);

        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_registration, container, false);
        // Created per view; onDestroyView removes any polls still pending on it.
        handler = new Handler();

        subTitleTextView = rootView.findViewById(R.id.sub_title_textView);
        signUpButton = rootView.findViewById(R.id.sign_up_button);
        usernameEditText = rootView.findViewById(R.id.username_editText);
        passwordEditText = rootView.findViewById(R.id.password_editText);
        repeatPasswordEditText = rootView.findViewById(R.id.repeat_password_editText);
        smsPasswordEditText = rootView.findViewById(R.id.sms_password_editText);

        passwordEditText.addTextChangedListener(passwordTextWatcher);
        repeatPasswordEditText.addTextChangedListener(repeatPasswordTextWatcher);
        usernameEditText.addTextChangedListener(usernameTextWatcher);
        smsPasswordEditText.addTextChangedListener(usernameTextWatcher);

        // Fields of later steps start unfocusable, so focus and the keyboard cannot reach hidden
        // panels. mailRegistration and numberRegistration enable them with
        // setFocusableInTouchMode, which also makes a view focusable.
        passwordEditText.setFocusable(false);
        repeatPasswordEditText.setFocusable(false);
        smsPasswordEditText.setFocusable(false);

        signUpButton.setOnClickListener(this);

        ImageButton passwordVisibilityButton = rootView.findViewById(R.id.password_visibility_imageButton);
        ImageButton repeatPasswordVisibilityButton = rootView.findViewById(R.id.repeat_password_visibility_imageButton);
        ImageButton smsPasswordVisibilityButton = rootView.findViewById(R.id.sms_password_visibility_imageButton);

        passwordVisibilityButton.setOnClickListener(this);
        repeatPasswordVisibilityButton.setOnClickListener(this);
        smsPasswordVisibilityButton.setOnClickListener(this);

        passwordVisible = false;
        repeatPasswordVisible = false;
        smsPasswordVisible = false;

        state = STATE_INPUT_USERNAME;

        // Each listener is bound to one included panel, which it receives at construction.
        usernameInputListener = new RegistrationAnimatorListener(rootView.findViewById(R.id.username_include));
        mailPasswordInputListener = new RegistrationAnimatorListener(rootView.findViewById(R.id.mail_include));
        numberPasswordInputListener = new RegistrationAnimatorListener(rootView.findViewById(R.id.number_include));
        mailSuccessListener = new RegistrationAnimatorListener(rootView.findViewById(R.id.mail_success_include));

        // The three later panels start hidden. Their listeners are marked faded, and a 1 ms fade
        // to alpha 0 runs on each, so the first hiding goes through the same listeners as later
        // transitions.
        mailPasswordInputListener.setFaded(true);
        numberPasswordInputListener.setFaded(true);
        mailSuccessListener.setFaded(true);

        rootView.findViewById(R.id.mail_include).animate()
                .alpha(0.0f)
                .setDuration(1)
                .setListener(mailPasswordInputListener)
                .start();

        rootView.findViewById(R.id.mail_success_include).animate()
                .alpha(0.0f)
                .setDuration(1)
                .setListener(mailSuccessListener)
                .start();

        rootView.findViewById(R.id.number_include).animate()
                .alpha(0.0f)
                .setDuration(1)
                .setListener(numberPasswordInputListener)
                .start();

        return rootView;

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The handler belongs to this view, so pings still waiting in it end with the view.
        handler.removeCallbacks(pingRegistration);

    }

    @Override
    public void onClick(final View view) {

        // One listener serves the sign-up button and the three visibility toggles, told apart by
        // view id.
        switch (view.getId()) {

            case R.id.sign_up_button:

                signUpClick();

                break;

            case R.id.password_visibility_imageButton:

                ImageButton mPasswordVisibilityButton = (ImageButton) view;

                // Each click flips the flag. True shows plain text with the crossed-eye icon, and
                // false masks it again.
                passwordVisible = !passwordVisible;

                if (passwordVisible) {

                    mPasswordVisibilityButton.setImageResource(R.drawable.ic_visibility_off);
                    // TYPE_CLASS_TEXT is combined with the variation because a variation flag
                    // takes effect only together with its class.
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);

                } else {

                    mPasswordVisibilityButton.setImageResource(R.drawable.ic_visibility);
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                }

                // Changing the input type can move the cursor, so it is put back after the last
                // character.
                passwordEditText.setSelection(passwordEditText.getText().length());

                break;

            case R.id.repeat_password_visibility_imageButton:

                ImageButton mRepeatPasswordVisibilityButton = (ImageButton) view;

                repeatPasswordVisible = !repeatPasswordVisible;

                if (repeatPasswordVisible) {

                    mRepeatPasswordVisibilityButton.setImageResource(R.drawable.ic_visibility_off);
                    repeatPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);

                } else {

                    mRepeatPasswordVisibilityButton.setImageResource(R.drawable.ic_visibility);
                    repeatPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                }

                // Same cursor restore as for the password field.
                repeatPasswordEditText.setSelection(repeatPasswordEditText.getText().length());

                break;

            case R.id.sms_password_visibility_imageButton:

                ImageButton mSmsPasswordVisibilityButton = (ImageButton) view;

                smsPasswordVisible = !smsPasswordVisible;

                if (smsPasswordVisible) {

                    mSmsPasswordVisibilityButton.setImageResource(R.drawable.ic_visibility_off);
                    smsPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);

                } else {

                    mSmsPasswordVisibilityButton.setImageResource(R.drawable.ic_visibility);
                    smsPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                }

                // Same cursor restore for the SMS code field.
                smsPasswordEditText.setSelection(smsPasswordEditText.getText().length());

                break;
        }
    }

    /**
     * Acts on the current step. The e-mail case moves on locally without a request. The number and
     * password cases send a request and leave state to change when handleRegistrationResponse gets
     * the reply.
     */
    public void signUpClick() {

        switch (state) {

            case STATE_INPUT_USERNAME:

                // Checked as an e-mail address first, then as a phone number. Input that is
                // neither, such as "abc", gets the wrong-username toast. A number is sent as the
                // fourth argument, with no address or password.
                String username = usernameEditText.getText().toString();

                if ("".equals(username)) {

                    Toast.makeText(getContext(), R.string.type_username, Toast.LENGTH_LONG).show();

                } else if (android.util.Patterns.EMAIL_ADDRESS.matcher(username).matches()) {

                    //toto je mail

                    mailRegistration();

                } else if (android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(username)) {

                    //toto je cislo

                    Networking.customerRegistration(this, null, null, username);

                } else {

                    Toast.makeText(getContext(), R.string.wrong_username, Toast.LENGTH_LONG).show();

                }

                break;

            case STATE_INPUT_PASSWORD:

                // Only both fields empty counts as missing. One empty and one filled, such as
                // "abc" and "", is a mismatch. Equal non-empty values register the address from
                // the username field with this password and no number.
                String password = passwordEditText.getText().toString();
                String repeatPassword = repeatPasswordEditText.getText().toString();

                if ("".equals(password) && "".equals(repeatPassword)) {

                    Toast.makeText(getContext(), R.string.type_password, Toast.LENGTH_LONG).show();

                } else if (!password.equals(repeatPassword)) {

                    Toast.makeText(getContext(), R.string.wrong_password_entered, Toast.LENGTH_LONG).show();

                } else {

                    Networking.customerRegistration(this, usernameEditText.getText().toString(),
                            password, null);

                }

                break;

            case STATE_TYPE_SMS_CODE:

                // The code is sent to login as the password for the entered number. The progress
                // dialog is opened first so that the sign-in handlers have a dialog to report
                // into.
                if ("".equals(smsPasswordEditText.getText().toString())) {

                    Toast.makeText(getContext(), R.string.type_password, Toast.LENGTH_LONG).show();

                } else {

                    signInDialog = new SignInDialog((MainActivity) getActivity(), getString(R.string.title_sign_in), null);
                    signInDialog.show();

                    Networking.login(this, usernameEditText.getText().toString(), smsPasswordEditText.getText().toString());

                }

                break;

            case STATE_EMAIL_SUCCESS:

                // In the success step the button reads sign in and passes the address to the
                // activity's sign-in screen.
                if (getActivity() != null) {

                    ((MainActivity) getActivity()).showSignIn(usernameEditText.getText().toString());

                }

                break;

        }


    }

    /**
     * Moves to the e-mail password step without a request. The username panel fades out and the
     * password panel fades in over 100 ms. The button look is reset because the new fields start
     * empty.
     */
    public void mailRegistration() {

        state = STATE_INPUT_PASSWORD;

        usernameInputListener.setFaded(true);
        mailPasswordInputListener.setFaded(false);

        rootView.findViewById(R.id.username_include).animate()
                .alpha(0.0f)
                .setDuration(100)
                .setListener(usernameInputListener)
                .start();

        // alphaBy adds to the current alpha, so the panel hidden at 0 in onCreateView ends at 0 +
        // 1 = 1.
        rootView.findViewById(R.id.mail_include).animate()
                .alphaBy(1.0f)
                .setDuration(100)
                .setListener(mailPasswordInputListener)
                .start();

        setSignUpButtonBackground(false);

        subTitleTextView.setText(R.string.registration_mail_password);

        // The username stays visible but cannot take focus, so it cannot be edited while later
        // requests and the success screen read it.
        usernameEditText.setFocusable(false);

        passwordEditText.setFocusableInTouchMode(true);
        repeatPasswordEditText.setFocusableInTouchMode(true);

    }

    /**
     * Number counterpart of mailRegistration, reached after a successful number registration. It
     * shows the SMS code panel and enables only the code field.
     */
    public void numberRegistration() {

        state = STATE_TYPE_SMS_CODE;

        usernameInputListener.setFaded(true);
        numberPasswordInputListener.setFaded(false);

        rootView.findViewById(R.id.username_include).animate()
                .alpha(0.0f)
                .setDuration(100)
                .setListener(usernameInputListener)
                .start();

        rootView.findViewById(R.id.number_include).animate()
                .alphaBy(1.0f)
                .setDuration(100)
                .setListener(numberPasswordInputListener)
                .start();

        setSignUpButtonBackground(false);

        subTitleTextView.setText(R.string.registration_number_password);

        usernameEditText.setFocusable(false);

        smsPasswordEditText.setFocusableInTouchMode(true);

    }

    /**
     * A null response means the request failed and shows a connection toast. A 401 in the e-mail
     * flow returns to the username step with cleared passwords. In the number flow, zone codes
     * 2000 and 2001 get the device-used message and any other code gets the number-exists message.
     * Any code other than 200 and 401 gets the registration-failed message.
     */
    public void handleRegistrationResponse(RegistrationResponse registrationResponse) {

        if (registrationResponse != null) {

            if (registrationResponse.code == 200) {

                registrationSuccess();

            } else if (registrationResponse.code == 401) {

                // State tells the paths apart. It is STATE_INPUT_PASSWORD only after
                // mailRegistration, while a number is registered from STATE_INPUT_USERNAME.
                if (state == STATE_INPUT_PASSWORD) {

                    new SignInDialog((MainActivity) getActivity(), getString(R.string.dialog_registration_title), registrationResponse.message)
                            .show();

                    // Reverses mailRegistration so that a different address can be entered. The
                    // server's own message is shown in the dialog.
                    usernameInputListener.setFaded(false);
                    mailPasswordInputListener.setFaded(true);

                    rootView.findViewById(R.id.username_include).animate()
                            .alphaBy(1.0f)
                            .setDuration(100)
                            .setListener(usernameInputListener)
                            .start();

                    rootView.findViewById(R.id.mail_include).animate()
                            .alpha(0.0f)
                            .setDuration(100)
                            .setListener(mailPasswordInputListener)
                            .start();

                    // Clearing the fields fires the password watchers, which also reset the button
                    // look.
                    clearPasswordEditTexts();

                    state = STATE_INPUT_USERNAME;

                    usernameEditText.setFocusableInTouchMode(true);

                    passwordEditText.setFocusable(false);
                    repeatPasswordEditText.setFocusable(false);

                    subTitleTextView.setText(R.string.registration_sub_title);

                } else { // toto je cislo

                    if (registrationResponse.zoneCode == 2000 || registrationResponse.zoneCode == 2001) {

                        new SignInDialog((MainActivity) getActivity(), getString(R.string.dialog_registration_title), getString(R.string.registration_device_used))
                                .show();

                    } else {

                        new SignInDialog((MainActivity) getActivity(), getString(R.string.dialog_registration_title), getString(R.string.registration_number_exist))
                                .show();

                    }

                }
            } else {

                new SignInDialog((MainActivity) getActivity(), getString(R.string.dialog_registration_title), getString(R.string.message_fail_registration))
                        .show();

            }
        } else {

            Toast.makeText(getContext(), getString(R.string.message_fail_connect), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * A 200 without ping signs in at once. A 200 with ping starts polling every 5 s. Error codes
     * and a failed request are reported in the open signInDialog, which must have been created in
     * signUpClick.
     */
    public void handleSignInResponse(RegistrationResponse registrationResponse) {

        if (registrationResponse != null) {

            switch (registrationResponse.code) {
                case 200:

                    // A reply without ping data completes the login. With ping data, the outcome
                    // is awaited by polling.
                    if (registrationResponse.ping == null) {

                        signInSuccess();

                    } else {

                        // Polling starts from zero each time. The payload is kept in a field
                        // because the runnable takes no arguments.
                        pingCounter = 0;
                        ping = registrationResponse.ping;

                        handler.postDelayed(pingRegistration, 5000);

                    }

                    break;

                case 401:

                    // The progress dialog is closed and a separate message dialog is opened. The
                    // other codes instead report through registrationError on the open dialog.
                    signInDialog.dismiss();

                    new SignInDialog((MainActivity) getActivity(), getString(R.string.dialog_registration_title), getString(R.string.registration_wrong_sms))
                            .show();

                    break;

                case 406:

                    signInDialog.registrationError(getString(R.string.text_activate_email));

                    break;

                case 500:

                    signInDialog.registrationError(getString(R.string.wrong_password));

                    break;

                default:

                    signInDialog.registrationError(getString(R.string.message_fail_registration));

                    break;
            }
        } else {

            signInDialog.registrationError(getString(R.string.message_fail_connect));

        }

    }

    /**
     * 301 means still waiting. The counter rises, and another poll is posted while it is below
     * SignInFragment.COUNTER_LIMIT_SMS. With a limit of 3, the counter reaches 1 and 2 with a
     * repost each time, and 3 ends in a timeout: three polls over about 15 s. 200 completes
     * sign-in. 500 and a failed request are reported in the dialog. Any other code ends polling
     * with no message.
     */
    public void handlePingResponse(RegistrationPingResponse response) {

        // A reply to a ping sent before the view was destroyed is dropped, like the pings still
        // waiting then.
        if (getView() == null) {

            return;

        }

        if (response != null) {

            if (response.code == 301) {

                pingCounter++;

                if (pingCounter < SignInFragment.COUNTER_LIMIT_SMS) {

                    handler.postDelayed(pingRegistration, 5000);

                } else {

                    signInDialog.registrationError(getString(R.string.message_ping_timeout));

                }

            } else if (response.code == 200) {

                signInSuccess();

            } else if (response.code == 500) {

                signInDialog.registrationError(getString(R.string.message_fail_registration));

            }

        } else {

            signInDialog.registrationError(getString(R.string.message_fail_connect));

        }
    }

    /**
     * Called on a 200 registration reply. From the e-mail password step it shows the success panel
     * with the address. Otherwise, on the number path, it moves to the SMS code step. On both
     * paths the button text then becomes sign in.
     */
    public void registrationSuccess() {

        if (state == STATE_INPUT_PASSWORD) {

            state = STATE_EMAIL_SUCCESS;

            // The keyboard is hidden because the success panel takes no input.
            if (getActivity() != null) ((MainActivity) getActivity()).hideSoftKeyboard();

            mailPasswordInputListener.setFaded(true);
            mailSuccessListener.setFaded(false);

            rootView.findViewById(R.id.mail_include).animate()
                    .alpha(0.0f)
                    .setDuration(100)
                    .setListener(mailPasswordInputListener)
                    .start();

            rootView.findViewById(R.id.mail_success_include).animate()
                    .alphaBy(1.0f)
                    .setDuration(100)
                    .setListener(mailSuccessListener)
                    .start();

            subTitleTextView.setText(R.string.text_registration_success_mail);

            ((TextView) rootView.findViewById(R.id.email_textView)).setText(usernameEditText.getText().toString());

        } else {

            //toto je cislo

            numberRegistration();

        }

        signUpButton.setText(R.string.sign_in);

    }

    /**
     * Finishes the code step, reached from a 200 sign-in reply without ping or from a 200 ping
     * reply. The dialog is dismissed before the context check, so it closes even if the fragment
     * is detached.
     */
    public void signInSuccess() {

        signInDialog.dismiss();

        if (getContext() != null) {

            Toast.makeText(getContext(), R.string.login_success, Toast.LENGTH_LONG).show();

            // The entered number and SMS code are saved as username and password in the app's
            // private preferences. The registration flag is set and lastAddsShow is reset to 0.
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

            sharedPreferences.edit()
                    .putString("username", usernameEditText.getText().toString())
                    .putString("password", smsPasswordEditText.getText().toString())
                    .putBoolean("user_registration", true)
                    .putLong("lastAddsShow", 0)
                    .apply();

            // Opens the main interface: the intro closes, the action bar and an unlocked drawer
            // appear, the activity's requestHandler is cleared, and then the settings are fetched.
            if (getActivity() != null) {

                ((MainActivity) getActivity()).closeIntroScreen();
                ((MainActivity) getActivity()).getSupportActionBar().show();
                ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                ((MainActivity) getActivity()).requestHandler = null;

                TvNetworking.getSetting(((MainActivity) getActivity()));

            }
        }

    }

    /**
     * Empties both password fields and masks any field shown as plain text, resetting its flag and
     * icon, so the toggles match a fresh step.
     */
    public void clearPasswordEditTexts() {

        passwordEditText.setText("");
        repeatPasswordEditText.setText("");

        if (passwordVisible) {

            passwordVisible = false;
            ((ImageButton) rootView.findViewById(R.id.password_visibility_imageButton)).setImageResource(R.drawable.ic_visibility);
            passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        }

        if (repeatPasswordVisible) {

            repeatPasswordVisible = false;
            ((ImageButton) rootView.findViewById(R.id.repeat_password_visibility_imageButton)).setImageResource(R.drawable.ic_visibility);
            repeatPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        }
    }

    /**
     * True gives the highlighted selector background with primary-coloured text. False gives the
     * plain intro background with white text. The watchers call it on every edit and the step
     * changes call it with false. It does nothing while the fragment has no context.
     */
    public void setSignUpButtonBackground(boolean selected) {

        if (getContext() != null) {

            if (selected) {

                signUpButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_sign_in_background_selector));
                signUpButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

            } else {

                signUpButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_intro_background));
                signUpButton.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white));

            }

        }

    }

}
