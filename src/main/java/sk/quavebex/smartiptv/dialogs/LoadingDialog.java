package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import sk.quavebex.smartiptv.R;

/**
 * Shows a spinner with a message while a request runs. It has no buttons; the caller dismisses it.
 */
public class LoadingDialog extends Dialog {

    private String message;

    public LoadingDialog(final Context context, final String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);

        final TextView messageTextView = findViewById(R.id.message_textView);
        messageTextView.setText(message);
    }
}
