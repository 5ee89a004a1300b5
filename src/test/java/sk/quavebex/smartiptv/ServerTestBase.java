package sk.quavebex.smartiptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import middleware.MiddlewareServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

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
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected ActivityController<MainActivity> controller;

    /** Launches MainActivity as the launcher does. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Launches MainActivity, signed in as that user when one is given (as after an earlier sign-in),
     * leaves the intro by its continue button and waits for the TV channels.
     */
    protected MainActivity launchToChannels(String username, String password) throws InterruptedException {
        if (username != null) {
            prefs().edit().putString("username", username).putString("password", password).putBoolean("user_registration", true).apply();
        }
        MainActivity activity = launch();
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
        activity.findViewById(R.id.continue_textView).performClick();
        runUntil("the TV channels", () -> texts(activity).contains("Metro TV"));
        return activity;
    }

    /** Chooses a drawer menu item as a tap on it does. */
    protected static void menu(MainActivity activity, int id) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    /** Taps the view of that id in an activity's or a dialog's window. */
    protected static void click(android.view.Window window, int id) {
        window.findViewById(id).performClick();
    }

    protected static void type(android.view.Window window, int id, String text) {
        ((TextView) window.findViewById(id)).setText(text);
    }

    protected static String toast() {
        return getTextOfLatestToast();
    }

    /**
     * Lets the main looper, its clock and the app's requests run until the condition holds;
     * the clock goes on 100 ms a step.
     */
    protected static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The texts of the text views shown in the view and its children. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    protected static List<String> texts(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Whether the activity shows the view of that id. */
    protected static boolean shows(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
    }

    interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /** The operator's server starts again at the same address with changed data; it still knows this device. */
    protected void serveWith(Edit edit) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        edit.apply(data);
        File file = File.createTempFile("data", ".json"), devices = File.createTempFile("devices", ".txt");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(devices.toPath(), DEVICE_ID.getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = new MiddlewareServer(Integer.getInteger("middleware.port"), file, devices).start();
    }
}
