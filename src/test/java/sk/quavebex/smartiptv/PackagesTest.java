/*
 * Drives the package purchase screen. A guest sees the products with their channel counts and
 * price, can open a product's channel logos and is sent to sign-in by the pay button. A signed-in
 * user whose free seconds on a promo channel are spent orders a free trial through the payment
 * dialog, which reloads the channels without the promo flag. A paid product then opens a web
 * payment page and is left unpaid. product() scrolls an item into view and returns its row;
 * promo() reads the shared static channel list.
 */
package sk.quavebex.smartiptv;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.data.Channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quavebex.smartiptv.LiveTvTest.open;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest extends ServerTestBase {

    /** The product at that place in the list, scrolled into view. */
    private static View product(MainActivity activity, int position) throws InterruptedException {
        // Both the list and its adapter must exist before scrolling, because scrollToPosition on a
        // list without an adapter has no items to reach.
        runUntil("the products", () -> activity.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter() != null);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition stays null until a layout pass has bound that position,
        // so the scroll alone is not enough.
        runUntil("product " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean promo(String name) {
        // Returns the flag of the first channel with exactly that name; it reads
        // MainActivity.channelsTv, so it sees whatever list the app last loaded.
        for (Channel channel : MainActivity.channelsTv) if (name.equals(channel.name)) return channel.isPromo;
        // A missing name fails the test rather than returning false, so a channel that vanished is
        // not taken for a non-promo one.
        throw new AssertionError(name + " not in the TV channels");
    }

    @Test
    public void listsTheProductsWithTheirChannelsAndSendsAGuestToSignIn() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.buy_package);
        View basic = product(activity, 0);
        // The texts are passed as the message, so a failure shows everything the row holds.
        assertTrue(texts(basic).toString(), texts(basic).containsAll(Arrays.asList("Basic", "2 TV channels", "1 radio station", "7.99€")));

        click(activity.getWindow(), R.id.arrow_imageView);
        RecyclerView logos = activity.findViewById(R.id.logo_recyclerView);
        runUntil("the channel logos", () -> logos.findViewHolderForAdapterPosition(0) != null);
        // The count comes from the adapter, not from the visible rows, so all four logos are
        // counted even if some are off screen.
        assertEquals(4, logos.getAdapter().getItemCount());
        activity.onBackPressed();
        assertEquals(19, activity.present);

        View pay = basic.findViewById(R.id.pay_button);
        assertTrue(pay.isShown());
        // For a guest the pay button carries the sign-in/sign-up label instead of a payment
        // action, and tapping it leads to the intro's sign-up button.
        assertEquals(activity.getString(R.string.sign_in_sign_up), ((android.widget.Button) pay).getText().toString());
        pay.performClick();
        runUntil("the intro", () -> shows(activity, R.id.sign_up_button));
    }

    @Test
    public void ordersAFreeProductFromAChannelLimitAndAPaidOneThatStaysUnpaid() throws Exception {
        // Sport Arena's 300 free seconds were spent earlier today
        ContentValues values = new ContentValues();
        // The limit row is inserted before launch, so it is already stored when the app starts;
        // 300000 ms is the 300 s of the comment.
        values.put("channel_id", "104");
        values.put("date", System.currentTimeMillis());
        values.put("elapsed_time", 300000L);
        values.put("promo", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_LIMIT, values);
        MainActivity activity = launchToChannels("jana@example.com", "jana-1234");
        // Sport Arena must still be a promo channel here; the purchase below turns the flag off.
        assertTrue(promo("Sport Arena"));
        open(activity, "Sport Arena");
        runUntil("the buy action", () -> shows(activity, R.id.action_button));
        click(activity.getWindow(), R.id.action_button);

        View trial = product(activity, 1);
        assertTrue(texts(product(activity, 0)).contains("Sport"));
        assertTrue(texts(trial).contains("Sport trial"));
        trial.findViewById(R.id.pay_button).performClick();
        runUntil("the payment dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // R.id.button in the payment dialog confirms the free order.
        click(ShadowDialog.getLatestDialog().getWindow(), R.id.button);
        // promo() reads the static list, so waiting for it to turn false checks that the channels
        // were reloaded after the order.
        runUntil("the reloaded channels", () -> texts(activity).contains("Sport Arena") && !promo("Sport Arena"));

        menu(activity, R.id.buy_package);
        product(activity, 2).findViewById(R.id.pay_button).performClick();
        runUntil("the payment page", () -> activity.present == 21 && activity.findViewById(R.id.webView) != null);
        String page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        // The page is matched by prefix, so anything after order=2 in the URL does not affect the
        // check.
        assertTrue(page, page.startsWith("http://" + apiIp + "/pay?order=2"));
        activity.onBackPressed();
        // Leaving the payment page without paying must mark product 2 with the package-processed
        // text.
        assertTrue(texts(product(activity, 2)).contains(activity.getString(R.string.package_processed)));
    }
}
