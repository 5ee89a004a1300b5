package sk.quavebex.smartiptv.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.fragments.SignInFragment;

/**
 * Tells that the login or password is wrong and lets the user type the password again or reset it.
 */
public class WrongPasswordDialog extends Dialog implements View.OnClickListener {

    private SignInFragment fragment;

    public WrongPasswordDialog(final Context context, final SignInFragment fragment) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wrong_password);

        final Button tryAgainButton = findViewById(R.id.try_again_button);
        final Button resetButton = findViewById(R.id.reset_button);

        tryAgainButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.try_again_button:
                // clears the password field for a new attempt
                fragment.repeatPassword();
                dismiss();
                break;
            case R.id.reset_button:
                // opens the reset password dialog
                fragment.resetPassword();
                dismiss();
                break;
            default:
                break;
        }
    }
}
