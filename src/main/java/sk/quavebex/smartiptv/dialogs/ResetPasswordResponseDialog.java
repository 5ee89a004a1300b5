package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.fragments.SignInFragment;

/**
 * Result of a password reset: with a contact, the text that the reset was sent there; otherwise
 * the server's message.
 */
public class ResetPasswordResponseDialog extends Dialog implements View.OnClickListener {

    private SignInFragment fragment;
    private String contact;
    private String message;

    public ResetPasswordResponseDialog(final Context context, final SignInFragment fragment, final String contact,
                                       final String message) {
        super(context);
        this.fragment = fragment;
        this.contact = contact;
        this.message = message;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_reset_password_response);

        final TextView messageTextView = findViewById(R.id.message_textView);
        final Button button = findViewById(R.id.button);

        button.setOnClickListener(this);

        if (contact != null) {
            messageTextView.setText(getContext().getString(R.string.text_reset_password_sent, contact));
        } else {
            messageTextView.setText(message);
        }
    }

    @Override
    public void onClick(final View view) {
        // After a successful reset the old password is cleared, so the new one is typed in.
        if (contact != null) {
            fragment.repeatPassword();
        }
        dismiss();
    }
}
