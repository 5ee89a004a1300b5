package sk.quavebex.smartiptv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program as a user would, with Robolectric as its Android host (README: "Start the
 * program"): the stand-in server on 127.0.0.1, MainActivity launched, the intro, its continue
 * button, the channel lists. Each screen is saved as a PNG under target/ and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        runUntil("the intro", () -> shows(activity, R.id.continue_textView));
        screen(activity, "1-intro");

        activity.findViewById(R.id.continue_textView).performClick();
        runUntil("the channel lists", () -> shows(activity, R.id.dragListView) && texts(activity).size() > 4);
        screen(activity, "2-channels");
    }

    private static void screen(MainActivity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + name + " (target/screen-" + name + ".png)");
        for (String text : texts(activity)) {
            System.out.println("   " + text);
        }
    }
}
