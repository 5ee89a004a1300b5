/*
 * Shows a title-less confirmation layout whose one button closes the dialog; nothing else happens
 * when it is pressed.
 */
package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;

/**
 * Tells the user that the payment went through and the package is active.
 */
public class PaymentSuccessfulDialog extends Dialog implements View.OnClickListener {

    public PaymentSuccessfulDialog(final MainActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_payment_successful);

        final Button button = findViewById(R.id.button);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Only closes the dialog and reports nothing back to the activity.
        dismiss();
    }
}
