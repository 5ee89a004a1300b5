/*
 * Posts a block of statistics text to a given URL with HTTP basic authorization and ignores the
 * answer. The authorization string is Base64-encoded whole, without line breaks, after 'Basic '.
 * Nothing is returned, and I/O errors are swallowed.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendStatisticsAsyncTask extends AsyncTask<Void, Void, Void> {

    private String lines, url, authorization;

    public SendStatisticsAsyncTask(String lines, String url, String authorization) {
        this.lines = lines;
        this.url = url;
        this.authorization = authorization;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
            connection.setDoOutput(true);
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the lines are sent as
            // single-byte text.
            os.writeBytes(lines);
            os.flush();
            os.close();
            // Reading the response code waits for the server's answer, and the value itself is
            // discarded.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException ignored) {
            // a failed write or answer leaves the connection open otherwise
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
