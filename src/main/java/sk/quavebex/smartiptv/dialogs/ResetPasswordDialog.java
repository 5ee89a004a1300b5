/*
 * Collects a login from one text field and passes it to the SignInFragment on send. Cancel only
 * closes the dialog, and an empty field keeps it open with a toast.
 */
package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.fragments.SignInFragment;

/**
 * Asks for the login (e-mail or phone number) whose password is reset.
 */
public class ResetPasswordDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives the login; send calls it without a null check, so it must be set.
     */
    private SignInFragment fragment;

    public ResetPasswordDialog(final Context context, final SignInFragment fragment) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_reset_password);

        final Button cancelButton = findViewById(R.id.cancel_button);
        final Button sendButton = findViewById(R.id.send_button);

        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.send_button:
                final EditText usernameField = findViewById(R.id.username_editText);

                // Only exactly empty text is refused; a login made only of spaces is passed on
                // untrimmed, as typed.
                if (!"".equals(usernameField.getText().toString())) {
                    // The fragment sends the request and shows its progress.
                    fragment.initializeResetPassword(usernameField.getText().toString());
                    // The dialog closes only after the hand-off, so the refused case below leaves
                    // it open for another try.
                    dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.type_username, Toast.LENGTH_LONG).show();
                }
                break;
            // Clicks from any view other than the two buttons fall here and do nothing.
            default:
                break;
        }
    }
}
