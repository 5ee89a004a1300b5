package sk.quavebex.smartiptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;

import middleware.MiddlewareServer;

/**
 * Starts the stand-in middleware server on 127.0.0.1 and points the app at it, as a device that
 * has an ANDROID_ID. The port stays the same for the whole JVM, because the app's URL handler for
 * encrypted-file keys is installed once per JVM with the address it saw first.
 */
public abstract class ServerTestBase {

    protected static final String DEVICE_ID = "3f2a9c71d04e8b56";

    protected MiddlewareServer server;
    protected String apiIp;

    @Before
    public void startServer() throws Exception {
        if (System.getProperty("middleware.port") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("middleware.port", String.valueOf(socket.getLocalPort()));
            }
        }
        File devices = File.createTempFile("devices", ".txt");
        devices.delete();
        server = new MiddlewareServer(Integer.getInteger("middleware.port"), new File("stubs/server/data.json"), devices).start();
        apiIp = server.getAddress();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        prefs().edit().putString("apiIp", apiIp).apply();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
    }
}
