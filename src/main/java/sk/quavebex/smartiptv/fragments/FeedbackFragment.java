/*
 * Collects an email address, a subject and a message, checks them in that order and passes them to
 * Networking.setFeedback together with the fragment. When MainActivity already knows the account
 * email, it fills the email field. handleResponse reads a JSON result: code 200 shows a success
 * toast and clears all three fields, any other code shows the response's status text, and a null
 * object shows a generic failure toast.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.networking.Networking;

public class FeedbackFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept so that onClick and handleResponse can look up the input fields after onCreateView has
     * run.
     */
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        // Prefills only when the account email is neither null nor the literal text "null".
        if (getActivity() != null && ((MainActivity) getActivity()).accountEmail != null && !"null".equals(((MainActivity) getActivity()).accountEmail)) {
            EditText emailEditText = rootView.findViewById(R.id.email_editText);
            emailEditText.setText(((MainActivity) getActivity()).accountEmail);
        }
        Button feedbackButton = rootView.findViewById(R.id.send_button);
        feedbackButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_button:
                EditText emailEditText = rootView.findViewById(R.id.email_editText);
                String email = emailEditText.getText().toString();
                // Checks stop at the first failure: empty email, malformed email (per
                // Patterns.EMAIL_ADDRESS), empty subject, empty message. Each failure shows its
                // own long toast, and the request is made only when all four checks pass.
                if ("".equals(email)) {
                    Toast.makeText(getContext(), getString(R.string.type_email_address), Toast.LENGTH_LONG).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(getContext(), getString(R.string.incorrect_email_address_format), Toast.LENGTH_LONG).show();
                } else {
                    EditText subjectEditText = rootView.findViewById(R.id.subject_editText);
                    String subject = subjectEditText.getText().toString();
                    if ("".equals(subject)) {
                        Toast.makeText(getContext(), getString(R.string.type_subject), Toast.LENGTH_LONG).show();
                    } else {
                        EditText feedbackEditText = rootView.findViewById(R.id.feedback_editText);
                        String feedback = feedbackEditText.getText().toString();
                        if ("".equals(feedback)) {
                            Toast.makeText(getContext(), getString(R.string.type_feedback), Toast.LENGTH_LONG).show();
                        } else {
                            Networking.setFeedback(this, email, subject, feedback);
                        }
                    }
                }

                break;
        }

    }

    public void handleResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optInt returns 0 when "code" is missing, so such a response is treated as a failure.
            int code = jsonObject.optInt("code");
            if (code == 200) {
                Toast.makeText(getContext(), getString(R.string.sent_successfully), Toast.LENGTH_LONG).show();
                EditText emailEditText = rootView.findViewById(R.id.email_editText);
                EditText subjectEditText = rootView.findViewById(R.id.subject_editText);
                EditText feedbackEditText = rootView.findViewById(R.id.feedback_editText);
                emailEditText.setText("");
                subjectEditText.setText("");
                feedbackEditText.setText("");
            } else {
                // optString falls back to the generic failure text when the response has no
                // "status" field.
                String errorMessage = jsonObject.optString("status", getString(R.string.failed_to_send));
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.failed_to_send), Toast.LENGTH_LONG).show();
        }
    }
}
