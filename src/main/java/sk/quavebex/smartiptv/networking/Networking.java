/*
 * Gathers the app's account, plugin, voucher, feedback, product and intro-screen requests behind
 * static entry points, each of which creates a new task for the calling screen and starts it
 * straight away. Callers get nothing back; the screen or activity handed to the task is the only
 * link between the request and whoever started it. Several names are overloaded by screen type, so
 * the same request, such as a customer log-on or callback ping, can be started from either the
 * sign-in or the registration screen. No fields are kept, so nothing ties one call to the next.
 */
package sk.quavebex.smartiptv.networking;

import android.widget.EditText;

import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.dialogs.LoginDialog;
import sk.quavebex.smartiptv.fragments.AboutFragment;
import sk.quavebex.smartiptv.fragments.FeedbackFragment;
import sk.quavebex.smartiptv.fragments.IntroFragment;
import sk.quavebex.smartiptv.fragments.LoginFragment;
import sk.quavebex.smartiptv.fragments.PackagesFragment;
import sk.quavebex.smartiptv.fragments.PluginFragment;
import sk.quavebex.smartiptv.fragments.RegistrationFragment;
import sk.quavebex.smartiptv.fragments.SettingsFragment;
import sk.quavebex.smartiptv.fragments.SignInFragment;
import sk.quavebex.smartiptv.fragments.VoucherFragment;
import sk.quavebex.smartiptv.networking.task.CustomerRegistrationAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetAboutAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetIntroScreenAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetMyAccountInfoAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetPingDeviceAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetPluginsAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetProductListAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetVoucherAsyncTask;
import sk.quavebex.smartiptv.networking.task.LogOnCustomerAsyncTask;
import sk.quavebex.smartiptv.networking.task.LoginAsyncTask;
import sk.quavebex.smartiptv.networking.task.LogoutAsyncTask;
import sk.quavebex.smartiptv.networking.task.RegisterPluginsAsyncTask;
import sk.quavebex.smartiptv.networking.task.ResetPasswordAsyncTask;
import sk.quavebex.smartiptv.networking.task.SetFeedbackAsyncTask;
import sk.quavebex.smartiptv.networking.task.SetProductListAsyncTask;
import sk.quavebex.smartiptv.networking.task.SyncCallbackPingAsyncTask;
import sk.quavebex.smartiptv.networking.task.UnregisterPluginsAsyncTask;

public class Networking {

    /**
     * A new task is made per call, so calling this twice starts two pings.
     */
    public static void getPingDevice(SettingsFragment settingsFragment) {
        GetPingDeviceAsyncTask pingTask = new GetPingDeviceAsyncTask(settingsFragment);
        pingTask.execute();
    }

    /**
     * Reads both fields from the fragment's inflated view, so rootView must already be set. The
     * text is copied into Strings here, on the calling thread, so later edits to the fields do not
     * reach the task.
     */
    public static void login(LoginFragment loginFragment) {
        EditText login = loginFragment.rootView.findViewById(R.id.username_editText);
        EditText password = loginFragment.rootView.findViewById(R.id.password_editText);

        String username = login.getText().toString();
        String passwordString = password.getText().toString();

        LoginAsyncTask loginAsyncTask = new LoginAsyncTask(loginFragment, username, passwordString);
        loginAsyncTask.execute();
    }

    /**
     * Email-based log-on; the LoginFragment and LoginDialog forms use a different task that takes
     * a login name instead.
     */
    public static void login(SignInFragment signInFragment, String email, String password) {
        LogOnCustomerAsyncTask logOnCustomerAsyncTask = new LogOnCustomerAsyncTask(signInFragment, email, password);
        logOnCustomerAsyncTask.execute();
    }

    public static void login(RegistrationFragment registrationFragment, String email, String password) {
        LogOnCustomerAsyncTask logOnCustomerAsyncTask = new LogOnCustomerAsyncTask(registrationFragment, email, password);
        logOnCustomerAsyncTask.execute();
    }

    /**
     * Same task as the LoginFragment form, but the dialog's caller supplies the credentials
     * instead of this method reading them from views.
     */
    public static void login(LoginDialog loginDialog, String login, String password) {
        LoginAsyncTask loginAsyncTask = new LoginAsyncTask(loginDialog, login, password);
        loginAsyncTask.execute();
    }

    public static void logout(LoginFragment loginFragment) {
        LogoutAsyncTask logoutAsyncTask = new LogoutAsyncTask(loginFragment);
        logoutAsyncTask.execute();
    }

    public static void getVoucher(VoucherFragment baseFragment, String voucherCode) {
        GetVoucherAsyncTask getVoucherAsyncTask = new GetVoucherAsyncTask(baseFragment, voucherCode);
        getVoucherAsyncTask.execute();
    }

    public static void getPlugins(PluginFragment pluginFragment) {
        GetPluginsAsyncTask getPluginsAsyncTask = new GetPluginsAsyncTask(pluginFragment);
        getPluginsAsyncTask.execute();
    }

    public static void registerPlugins(PluginFragment pluginFragment, String id, String pin) {
        RegisterPluginsAsyncTask registerPluginsAsyncTask = new RegisterPluginsAsyncTask(pluginFragment, id, pin);
        registerPluginsAsyncTask.execute();
    }

    /**
     * Unlike registration, which takes an id and pin, removal needs the plugin's category
     * alongside its id.
     */
    public static void unregisterPlugins(PluginFragment pluginFragment, int category, String id) {
        UnregisterPluginsAsyncTask unregisterPluginsAsyncTask = new UnregisterPluginsAsyncTask(pluginFragment, category, id);
        unregisterPluginsAsyncTask.execute();
    }

    /**
     * Two entry points for one request, so account info can be loaded from the login screen or
     * directly by the main activity.
     */
    public static void getMyAccountInfo(LoginFragment loginFragment) {
        GetMyAccountInfoAsyncTask getMyAccountInfoAsyncTask = new GetMyAccountInfoAsyncTask(loginFragment);
        getMyAccountInfoAsyncTask.execute();
    }

    public static void getMyAccountInfo(MainActivity mainActivity) {
        GetMyAccountInfoAsyncTask getMyAccountInfoAsyncTask = new GetMyAccountInfoAsyncTask(mainActivity);
        getMyAccountInfoAsyncTask.execute();
    }

    public static void setFeedback(FeedbackFragment feedbackFragment, String name, String email, String comment) {
        SetFeedbackAsyncTask setFeedbackAsyncTask = new SetFeedbackAsyncTask(feedbackFragment, name, email, comment);
        setFeedbackAsyncTask.execute();
    }

    public static void getAbout(AboutFragment aboutFragment) {
        GetAboutAsyncTask getAboutAsyncTask = new GetAboutAsyncTask(aboutFragment);
        getAboutAsyncTask.execute();
    }

    public static void getProductList(PackagesFragment packagesFragment, String pcode) {
        GetProductListAsyncTask getProductListAsyncTask = new GetProductListAsyncTask(packagesFragment, pcode);
        getProductListAsyncTask.execute();
    }

    /**
     * Reports to the activity rather than a fragment, unlike getProductList, which takes the
     * packages screen and the same pcode.
     */
    public static void setProductList(MainActivity mainActivity, long id, String pcode, String period) {
        SetProductListAsyncTask setProductListAsyncTask = new SetProductListAsyncTask(mainActivity, id, pcode, period);
        setProductListAsyncTask.execute();
    }

    /**
     * The phone number goes only to registration; the log-on overloads take just email and
     * password.
     */
    public static void customerRegistration(RegistrationFragment registrationFragment, String email, String password, String phone) {
        CustomerRegistrationAsyncTask customerRegistrationAsyncTask = new CustomerRegistrationAsyncTask(registrationFragment, email, password, phone);
        customerRegistrationAsyncTask.execute();
    }

    /**
     * The JSONObject is handed to the task as given; nothing here copies or checks it.
     */
    public static void syncCallbackPing(SignInFragment signInFragment, JSONObject jsonObject) {
        SyncCallbackPingAsyncTask syncCallbackPingAsyncTask = new SyncCallbackPingAsyncTask(signInFragment, jsonObject);
        syncCallbackPingAsyncTask.execute();
    }

    public static void syncCallbackPing(RegistrationFragment registrationFragment, JSONObject jsonObject) {
        SyncCallbackPingAsyncTask syncCallbackPingAsyncTask = new SyncCallbackPingAsyncTask(registrationFragment, jsonObject);
        syncCallbackPingAsyncTask.execute();
    }

    /**
     * Takes only an email; no password or session is passed from here.
     */
    public static void resetPasswordRequest(SignInFragment signInFragment, String email) {
        ResetPasswordAsyncTask resetPasswordAsyncTask = new ResetPasswordAsyncTask(signInFragment, email);
        resetPasswordAsyncTask.execute();
    }

    public static void getIntroScreenRequest(IntroFragment introFragment) {
        // The progress text is set only while the fragment is attached, since getActivity()
        // returns null otherwise, and the cast requires the host activity to be MainActivity. The
        // request starts either way, so a detached fragment still triggers the task.
        if (introFragment.getActivity() != null) {
            ((MainActivity) introFragment.getActivity()).progressHandler.setTextProgress(R.string.progress_promo);
        }
        GetIntroScreenAsyncTask getIntroScreenAsyncTask = new GetIntroScreenAsyncTask(introFragment);
        getIntroScreenAsyncTask.execute();

    }

}
