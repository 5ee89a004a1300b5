/*
 * Signs the user in and, when the server asks for confirmation, polls until the account is
 * confirmed. signInClick opens a SignInDialog and calls Networking.login, and handleSignInResponse
 * reads the reply code. A reply carrying a ping object starts polling: pingRegistration sends that
 * object through Networking.syncCallbackPing, and handlePingResponse posts it again until success,
 * an error or the counter limit. Polling stops in onPause and restarts in onResume, and the state
 * it uses (ping, pingCounter, counterLimit, signInDialog) lives in fields. On success the
 * credentials are stored in shared preferences and MainActivity is unlocked. The fragment also
 * runs the password reset dialogs and the password visibility toggle.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.RegistrationPingResponse;
import sk.quavebex.smartiptv.data.RegistrationResponse;
import sk.quavebex.smartiptv.dialogs.LoadingDialog;
import sk.quavebex.smartiptv.dialogs.ResetPasswordDialog;
import sk.quavebex.smartiptv.dialogs.ResetPasswordResponseDialog;
import sk.quavebex.smartiptv.dialogs.SignInDialog;
import sk.quavebex.smartiptv.dialogs.WrongPasswordDialog;
import sk.quavebex.smartiptv.networking.Networking;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class SignInFragment extends Fragment implements View.OnClickListener {

	/**
	 * The most polls allowed per sign-in. A mail username is polled every second, so 60 polls take
	 * about a minute; a phone username is polled every 5 seconds, so 12 polls also take about a
	 * minute.
	 */
	public static final int COUNTER_LIMIT_MAIL = 60;
	public static final int COUNTER_LIMIT_SMS = 12;
	/**
	 * Values compared with the "status" field of the password reset reply.
	 */
	public static final String STATUS_OK = "ok";
	public static final String STATUS_ERROR = "error";

	/**
	 * Set from outside before the view is created, to prefill the username field.
	 */
	public String username;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button signInButton;
	private boolean passwordVisible;
	private SignInDialog signInDialog;
	/**
	 * The confirmation object from the sign-in reply, sent back unchanged on every poll.
	 */
	private JSONObject ping;
	/**
	 * Counts the 301 "not yet confirmed" replies and is compared with counterLimit.
	 */
	private int pingCounter;
	private Handler handler;
	private int counterLimit;
	private LoadingDialog loadingDialog;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
		// Created on the thread that runs onCreateView, so the posted polls run on the UI thread
		// and can touch the views and dialog.
		handler = new Handler();

		usernameEditText = view.findViewById(R.id.username_editText);
		passwordEditText = view.findViewById(R.id.password_editText);
		signInButton = view.findViewById(R.id.sign_in_button);
		usernameEditText.addTextChangedListener(usernameTextWatcher);
		passwordEditText.addTextChangedListener(passwordTextWatcher);
		signInButton.setOnClickListener(this);

		ImageButton passwordVisibilityButton = view.findViewById(R.id.password_visibility_imageButton);
		passwordVisibilityButton.setOnClickListener(this);

		passwordVisible = false;

		if (username != null) {
			usernameEditText.setText(username);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(pingRegistration);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pings dropped in onPause start again while the sign-in dialog is still open and the
		// count allows more.
		if (ping != null && pingCounter < counterLimit && signInDialog.isShowing()) {
			// Removing the callback first keeps at most one poll queued if onResume runs more than
			// once.
			handler.removeCallbacks(pingRegistration);
			handler.postDelayed(pingRegistration, 1000);
		}
	}

	public void signInClick() {
		// Both fields must be non-empty. The dialog is created before the request, so the response
		// handlers always find signInDialog set.
		if (!"".equals(usernameEditText.getText().toString()) && !"".equals(passwordEditText.getText().toString())) {
			signInDialog = new SignInDialog((MainActivity) getActivity(), getString(R.string.title_sign_in), null);
			signInDialog.show();
			Networking.login(this, usernameEditText.getText().toString(), passwordEditText.getText().toString());
		} else {
			Toast.makeText(getContext(), R.string.type_login_information, Toast.LENGTH_LONG).show();
		}
	}

	public void handleSignInResponse(RegistrationResponse response) {
		if (response != null) {
			switch (response.code) {
				case 200:
					// A 200 without a ping means no confirmation is needed. With a ping, the delay
					// and limit are chosen from the username's form: an email address gets 1
					// second and 60 polls, a global phone number gets 5 seconds and 12 polls. A
					// username that is neither posts no poll.
					if (response.ping == null) {
						registrationSuccess();
					} else {
						ping = response.ping;
						pingCounter = 0;
						if (Patterns.EMAIL_ADDRESS.matcher(usernameEditText.getText().toString()).matches()) {
							handler.postDelayed(pingRegistration, 1000);
							// Setting the limit after posting is fine, because the poll runs later
							// on this same thread.
							counterLimit = COUNTER_LIMIT_MAIL;
						} else if (PhoneNumberUtils.isGlobalPhoneNumber(usernameEditText.getText().toString())) {
							handler.postDelayed(pingRegistration, 5000);
							counterLimit = COUNTER_LIMIT_SMS;
						}
					}
					break;
				// 406 shows a fixed activation message, and 416 and 403 show the server's own
				// message, all inside the open dialog. 401 closes the dialog and opens
				// WrongPasswordDialog with this fragment instead.
				case 406:
					signInDialog.registrationError(getString(R.string.text_activate_email));
					break;
				case 416:
					signInDialog.registrationError(response.message);
					break;
				case 401:
					signInDialog.dismiss();
					if (getContext() != null) {
						WrongPasswordDialog wrongPasswordDialog = new WrongPasswordDialog(getContext(), this);
						wrongPasswordDialog.show();
					}
					break;
				case 403:
					signInDialog.registrationError(response.message);
					break;
				default:
					signInDialog.registrationError(getString(R.string.error_sign_in));
			}
		} else {
			// A null reply is treated as a failure to reach the server.
			signInDialog.registrationError(getString(R.string.message_fail_connect));
		}
	}

	public void handlePingResponse(RegistrationPingResponse response) {
		// A reply that arrives while the screen is paused or left is dropped, like the pings
		// still waiting then; onResume starts them again.
		if (!isResumed()) {
			return;
		}
		if (response != null) {
			// With 301 the counter rises and the same delay is used again. For a mail username,
			// the 60th 301 makes pingCounter 60, which is not below 60, so the timeout message is
			// shown and polling stops. Codes other than 301, 200 and 500 end polling without a
			// message.
			if (response.code == 301) {
				pingCounter++;
				if (pingCounter < counterLimit) {
					if (Patterns.EMAIL_ADDRESS.matcher(usernameEditText.getText().toString()).matches()) {
						handler.postDelayed(pingRegistration, 1000);
					} else if (PhoneNumberUtils.isGlobalPhoneNumber(usernameEditText.getText().toString())) {
						handler.postDelayed(pingRegistration, 5000);
					}
				} else {
					signInDialog.registrationError(getString(R.string.message_ping_timeout));
				}
			} else if (response.code == 200) {
				registrationSuccess();
			} else if (response.code == 500) {
				signInDialog.registrationError(getString(R.string.message_fail_registration));
			}
		} else {
			signInDialog.registrationError(getString(R.string.message_fail_connect));
		}
	}

	/**
	 * Saves the username and password exactly as they are typed in the fields now, marks the user
	 * as registered and resets lastAddsShow to 0. It then closes the intro on MainActivity, shows
	 * its action bar, unlocks the drawer, clears its requestHandler, refreshes the channels and
	 * fetches the settings.
	 */
	public void registrationSuccess() {
		signInDialog.dismiss();
		if (getContext() != null) {
			Toast.makeText(getContext(), R.string.login_success, Toast.LENGTH_LONG).show();

			SharedPreferences.Editor editor = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit();
			editor.putString("username", usernameEditText.getText().toString())
					.putString("password", passwordEditText.getText().toString())
					.putBoolean("user_registration", true)
					.putLong("lastAddsShow", 0).apply();

			if (getActivity() != null) {
				((MainActivity) getActivity()).closeIntroScreen();
				((MainActivity) getActivity()).getSupportActionBar().show();
				((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
				((MainActivity) getActivity()).requestHandler = null;
				((MainActivity) getActivity()).channelFragment.refreshChannels();
				TvNetworking.getSetting(((MainActivity) getActivity()));
			}
		}
	}

	public void repeatPassword() {
		// Clearing the field also sets the sign-in button back to its inactive look through
		// passwordTextWatcher.
		passwordEditText.setText("");
	}

	public void resetPassword() {
		if (getContext() != null) {
			ResetPasswordDialog dialog = new ResetPasswordDialog(getContext(), this);
			dialog.show();
		}

	}

	/**
	 * The loading dialog cannot be dismissed by the user. Only handleResetPasswordRequest
	 * dismisses it, so that method must always follow this one.
	 */
	public void initializeResetPassword(String username) {
		if (getContext() != null) {
			Networking.resetPasswordRequest(this, username);
			loadingDialog = new LoadingDialog(getContext(), getString(R.string.resetting_password));
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}

	/**
	 * Status "ok" opens the result dialog with the contact. Status "error" opens it with the
	 * server's message. Any other status shows nothing, and a null reply shows a connection toast.
	 */
	public void handleResetPasswordRequest(JSONObject response, String contact) {
		loadingDialog.dismiss();
		if (response != null) {
			if (getContext() != null) {
				ResetPasswordResponseDialog dialog = null;
				if (STATUS_OK.equals(response.optString("status"))) {
					dialog = new ResetPasswordResponseDialog(getContext(), this, contact, null);
				} else if (STATUS_ERROR.equals(response.optString("status"))) {
					dialog = new ResetPasswordResponseDialog(getContext(), this, null, response.optString("message"));
				}

				if (dialog != null) {
					dialog.show();
				}
			}
		} else {
			Toast.makeText(getContext(), R.string.message_fail_connect, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The sign-in button looks active only when both fields are non-empty. Each watcher checks the
	 * other field plus the new text of its own. For example, username "a" with an empty password
	 * keeps the intro background and black text.
	 */
	private TextWatcher usernameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			if (getContext() != null) {
				if ("".equals(passwordEditText.getText().toString()) || "".equals(charSequence.toString())) {
					signInButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_intro_background));
					signInButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
				} else {
					signInButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_sign_in_background_selector));
					signInButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
				}
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	/**
	 * Mirror of usernameTextWatcher, checking the username field against the new password text.
	 */
	private TextWatcher passwordTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			if (getContext() != null) {
				if ("".equals(usernameEditText.getText().toString()) || "".equals(charSequence.toString())) {
					signInButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_intro_background));
					signInButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
				} else {
					signInButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_sign_in_background_selector));
					signInButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
				}
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.sign_in_button:
				signInClick();
				break;
			case R.id.password_visibility_imageButton:
				ImageButton button = (ImageButton) view;
				// Switches between visible and masked text and swaps the icon to match.
				passwordVisible = !passwordVisible;
				if (passwordVisible) {
					button.setImageResource(R.drawable.ic_visibility_off);
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					button.setImageResource(R.drawable.ic_visibility);
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// Puts the cursor back at the end of the text after the input type change.
				passwordEditText.setSelection(passwordEditText.getText().length());
				break;
		}
	}

	/**
	 * One poll, which sends the stored ping through Networking.syncCallbackPing with this
	 * fragment.
	 */
	private Runnable pingRegistration = new Runnable() {
		@Override
		public void run() {
			Networking.syncCallbackPing(SignInFragment.this, ping);
		}
	};

}
