/*
 * Registers a customer off the UI thread. The constructor captures the fragment, its hosting
 * activity through a weak reference, and the entered email, password and phone. doInBackground
 * hashes the password with SHA-256 between two fixed strings, builds the request through the JSON
 * handler factory, sends it through the activity's request handler and maps the reply's code and
 * zone code to a RegistrationResponse. onPostExecute hands that result back to the same fragment
 * on the UI thread, or null on any failure.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;

import quavebex.sk.apicomunication.hash.SHA_256;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.RegistrationResponse;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.RegistrationFragment;

public class CustomerRegistrationAsyncTask extends AsyncTask<Void, Void, RegistrationResponse> {

    /**
     * The activity is held weakly so that a task still running does not keep a destroyed activity
     * alive. Each use calls get() again.
     */
    private WeakReference<MainActivity> activityReference;
    private String email, password, phone;
    private RegistrationFragment fragment;

    public CustomerRegistrationAsyncTask(RegistrationFragment fragment, String email, String password, String phone) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.email = email;
        this.password = password;
        this.phone = phone;
    }

    @Override
    protected RegistrationResponse doInBackground(Void... params) {
        // Without a live activity there is no context for strings and no request handler, so the
        // fragment receives null.
        if (activityReference.get() == null) return null;

        // The field is overwritten with the salted hash, so only the hash reaches the request
        // builder.
        password = SHA_256.getHashString("SALT_PREFIX_PLACEHOLDER" + password + "SALT_SUFFIX_PLACEHOLDER");

        JSONObject request;

        try {
            request = JsonHandlerFactory.getJsonHandler().createCustomerRegistrationJsonRequest(activityReference.get(), email, password, phone);

            JSONObject response = activityReference.get().getRequestHandler().handleRequest(request);

            if (response != null) {

                RegistrationResponse registrationResponse = new RegistrationResponse();
                // optInt gives 0 when "code" is missing, and 0 matches no case, so message stays
                // unset.
                registrationResponse.code = response.optInt("code");
                // -1 marks a missing zone code, which on a 401 selects the email-exists message.
                registrationResponse.zoneCode = response.optInt("zone_code", -1);

                switch (registrationResponse.code) {
                    case 200:
                        registrationResponse.message = response.optString("status");
                        break;
                    case 401:
                        // Example: code 401 with zone_code 2000 or 2001 gives the device-used
                        // string, while 401 with zone_code 5 or none gives the email-exists
                        // string.
                        if (registrationResponse.zoneCode == 2000 || registrationResponse.zoneCode == 2001) {
                            registrationResponse.message = activityReference.get().getString(R.string.registration_device_used);
                        } else {
                            registrationResponse.message = activityReference.get().getString(R.string.registration_email_exist);
                        }
                        break;
                    case 500:
                        registrationResponse.message = response.optString("status");
                        break;
                }

                return registrationResponse;
            }
        } catch (JSONException | IOException e) {
        }

        // Reached when the reply is null or when building or sending the request threw.
        return null;
    }

    @Override
    protected void onPostExecute(RegistrationResponse result) {

        // Runs on the UI thread, and result may be null.
        fragment.handleRegistrationResponse(result);
    }
}
