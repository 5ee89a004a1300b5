/*
 * Shows a title-less dialog with cancel and login buttons. The login button reads the username and
 * password fields, and either hands them to Networking.login or shows a toast asking for both.
 */
package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.networking.Networking;

// LoginDialog showing username and password fields to ask user for log in info
public class LoginDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept for toasts and strings, and exposed through getActivity to the networking code that
     * gets this dialog.
     */
    private MainActivity activity;

    public LoginDialog(final MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);

        final Button cancelButton = findViewById(R.id.cancel_button);
        final Button loginButton = findViewById(R.id.login_button);

        cancelButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Both buttons share this listener, so the clicked view's id decides between closing and
        // logging in.
        switch (view.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.login_button:
                final EditText usernameField = findViewById(R.id.username_editText);
                final EditText passwordField = findViewById(R.id.password_editText);

                // Only fully empty fields are rejected; whitespace-only input counts as filled and
                // is sent as it is.
                if (!"".equals(usernameField.getText().toString()) &&
                        !"".equals(passwordField.getText().toString())) {
                    // Passes the dialog itself rather than the activity, so the login code can
                    // reach both the dialog and its activity.
                    Networking.login(LoginDialog.this, usernameField.getText().toString(), passwordField.getText().toString());
                } else {
                    Toast.makeText(activity, activity.getString(R.string.type_email_and_password), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gives Networking.login the owning activity through the dialog it receives.
     */
    public MainActivity getActivity() {
        return activity;
    }
}
