/*
 * Shows either a login prompt or the signed-in account's details. Inflating the view starts
 * Networking.getMyAccountInfo. setAccount then fills the layout from the Account it is given,
 * switching between the login and account includes. The shared click listener hands the login and
 * logout buttons back to Networking together with this fragment.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.PackageAdapter;
import sk.quavebex.smartiptv.data.Account;
import sk.quavebex.smartiptv.networking.Networking;

public class LoginFragment extends Fragment {
    /**
     * Public so that code outside the fragment can reach the inflated layout; it stays null until
     * onCreateView runs.
     */
    public View rootView;

    /**
     * One listener serves both buttons and branches on the view id. setAccount attaches it only to
     * the button in the include it makes visible.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.logout_button:
                    Networking.logout(LoginFragment.this);
                    break;

                case R.id.login_button:
                    Networking.login(LoginFragment.this);
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // The request is made only after rootView is assigned, because setAccount reads every view
        // through rootView.
        Networking.getMyAccountInfo(this);

        return rootView;
    }

    /**
     * Requires onCreateView to have run, since every lookup goes through rootView. The progress
     * bar is hidden on every path; a null account shows the error text.
     */
    public void setAccount(Account account) {

        View accountInclude = rootView.findViewById(R.id.account_include);
        View loginInclude = rootView.findViewById(R.id.login_include);

        TextView loginTitleTextView = rootView.findViewById(R.id.login_title_textView);
        View progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        if (account != null) {
            rootView.findViewById(R.id.error_textView).setVisibility(View.GONE);

            // An anonymous account is treated as not logged in and gets the login form instead of
            // account details.
            if (account.anonymous) {
                loginTitleTextView.setText(getString(R.string.text_login_title));

                loginInclude.setVisibility(View.VISIBLE);
                accountInclude.setVisibility(View.GONE);

                Button loginButton = rootView.findViewById(R.id.login_button);
                loginButton.setOnClickListener(clickListener);

            } else {
                loginTitleTextView.setText(getString(R.string.account));

                loginInclude.setVisibility(View.GONE);
                accountInclude.setVisibility(View.VISIBLE);

                TextView userNameTextView = rootView.findViewById(R.id.user_name_value_textView);
                userNameTextView.setText(account.name);

                TextView mailTextView = rootView.findViewById(R.id.email_value_textView);
                // The literal text "null" is treated the same as a missing email, and both the
                // value and its label are hidden.
                if (account.email == null || "null".equals(account.email)) {
                    mailTextView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.email_textView).setVisibility(View.GONE);
                } else {
                    mailTextView.setText(account.email);
                }

                PackageAdapter packageAdapter = new PackageAdapter(getContext(), account.packages);
                ListView listView = rootView.findViewById(R.id.package_listView);
                listView.setAdapter(packageAdapter);

                Button logoutButton = rootView.findViewById(R.id.logout_button);
                logoutButton.setOnClickListener(clickListener);
            }

        } else {
            // With no account, only the title is set and the error text shown; the visibility of
            // neither include is changed.
            loginTitleTextView.setText(getString(R.string.account));
            rootView.findViewById(R.id.error_textView).setVisibility(View.VISIBLE);
        }
    }
}
