package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;

/**
 * Sign-in dialog. Without a message it shows the title and a progress bar while the sign-in runs;
 * with a message it is a message box closed by its button.
 */
public class SignInDialog extends Dialog implements View.OnClickListener {

    private String title;
    private String message;
    private TextView messageTextView;
    private ProgressBar progressBar;
    private Button button;

    public SignInDialog(final MainActivity activity, final String title, final String message) {
        super(activity);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sign_in);

        final TextView titleTextView = findViewById(R.id.title_textView);
        messageTextView = findViewById(R.id.message_textView);
        progressBar = findViewById(R.id.progressBar);
        button = findViewById(R.id.button);

        titleTextView.setText(title);
        button.setOnClickListener(this);

        if (message == null) {
            // While signing in, the fragment ends the dialog through registrationError or dismiss.
            setCanceledOnTouchOutside(false);
            messageTextView.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        } else {
            showMessage();
        }
    }

    /**
     * Turns the dialog into a message box with the given error. Before onCreate has run, the
     * message is kept and shown there.
     */
    public void registrationError(final String message) {
        this.message = message;
        if (messageTextView != null) {
            showMessage();
        }
    }

    private void showMessage() {
        progressBar.setVisibility(View.GONE);
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(final View view) {
        // The single button only closes the dialog.
        dismiss();
    }
}
