/*
 * Submits a voucher code in the background and reports the result with a toast. The fragment's
 * progress bar is shown before the request and hidden after it. The JSON handler reduces the
 * server answer to an integer code, and a 200 clears the input and notifies the fragment's
 * listener.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.factory.JsonHandlerFactory;
import sk.quavebex.smartiptv.fragments.VoucherFragment;

public class GetVoucherAsyncTask extends AsyncTask<Void, Void, Integer> {

    private WeakReference<MainActivity> activityReference;
    private VoucherFragment fragment;
    private String voucherCode;

    public GetVoucherAsyncTask(VoucherFragment fragment, String code) {
        activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
        this.fragment = fragment;
        this.voucherCode = code;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fragment.voucherProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            JSONObject jsonObject = activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler().createGetVoucherJsonRequest(activityReference.get(), voucherCode));
            if (jsonObject != null)
                return JsonHandlerFactory.getJsonHandler().isVoucherActivated(jsonObject);
        } catch (JSONException | IOException ignored) {}

        // A null answer or any JSON or I/O error falls through to 500, which the result handler
        // shows as a wrong voucher.
        return 500;
    }

    @Override
    protected void onPostExecute(Integer code) {
        fragment.voucherProgressBar.setVisibility(View.GONE);
        // Only 200 counts as success. 1001 gets its own used-voucher message, while 1002, 1003 and
        // every other code, including the 500 from a failed request, show the wrong-voucher text.
        if(code == 200) {
            Toast.makeText(activityReference.get(), R.string.voucher_activated, Toast.LENGTH_SHORT).show();
            fragment.clearEditText();
            fragment.mListener.onVoucherActivated();
        } else if(code == 1001) {
            Toast.makeText(activityReference.get(), R.string.voucher_used, Toast.LENGTH_SHORT).show();
        } else if(code == 1002) {
            Toast.makeText(activityReference.get(), R.string.wrong_voucher, Toast.LENGTH_SHORT).show();
        } else if(code == 1003) {
            Toast.makeText(activityReference.get(), R.string.wrong_voucher, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activityReference.get(), R.string.wrong_voucher, Toast.LENGTH_SHORT).show();
        }
    }
}
