/*
 * Drives the purchases tab of the About screen and the in-app billing flow behind it. products
 * opens About on tab 1 and returns its product list. launchFlow taps the first product, keeps the
 * activity-for-result request it started, and wraps the billing helper's purchase listener so
 * every response code reaching the app is added to codes before the app's own listener runs.
 * answer feeds a store result back through AboutActivity, then checks for exactly one code, the
 * purchase error dialog and a full version that is still off. launchFlow must run before answer,
 * since answer uses about, flow and the wrapped listener.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppContext;
import app.ui.Prefs;

import lib.store.billing.util.IabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class PurchaseTest extends AppTestBase {
    /**
     * Set by products and launchFlow. JUnit builds a new instance for each test, so these start
     * empty every time.
     */
    AboutActivity about;
    ShadowActivity.IntentForResult flow;
    final List<Integer> codes = new ArrayList<>();

    RecyclerView products() throws Exception {
        about = about(launch());
        about.tabHost.setCurrentTab(1);
        return list(about, R.id.in_app_recycler_view);
    }

    /** Taps the full version; the store's answer goes back through AboutActivity. */
    void launchFlow() throws Exception {
        products().getChildAt(0).performClick();
        // The started request is kept so receiveResult can route the store's answer back to the
        // same intent.
        flow = shadowOf(about).getNextStartedActivityForResult();
        final IabHelper helper = AppContext.getBilling().helper;
        final IabHelper.OnIabPurchaseFinishedListener appListener = helper.purchaseListener;
        // The wrapper forwards to the original listener, so the app still handles the result; only
        // the response code is copied.
        helper.purchaseListener = (result, purchase) -> {
            codes.add(result.response);
            appListener.onPurchaseFinished(result, purchase);
        };
    }

    void answer(int resultCode, Intent data, int expectedCode) {
        shadowOf(about).receiveResult(flow.intent, resultCode, data);
        // A one-element list also proves the listener ran exactly once.
        assertEquals(List.of(expectedCode), codes);
        dialog(about.getString(R.string.purchase_error));
        assertFalse(AppContext.isFullVersion());
    }

    /**
     * Builds the extras a store result carries: a response code, purchase JSON naming
     * full_version, and a signature string.
     */
    static Intent storeAnswer(int responseCode) {
        return new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"full_version\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
    }

    @Test
    public void purchasesTabListsProductsAndATapLaunchesOneFlow() throws Exception {
        RecyclerView list = products();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Full version", AboutTest.text(about, R.id.in_app_title_text_view));
        assertEquals("4.99$", AboutTest.text(about, R.id.in_app_price_text_view));
        Switch bought = list.getChildAt(0).findViewById(R.id.in_app_switch);
        assertFalse(bought.isChecked());

        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(IabHelper.ACTION_PURCHASE, started.intent.getAction());
        assertEquals("full_version", started.intent.getStringExtra("ITEM_ID"));
        assertEquals(10001, started.requestCode);
        // A second tap while the first flow is open starts no purchase action and shows the
        // purchase error dialog instead.
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult next = shadowOf(about).getNextStartedActivityForResult();
        assertFalse(IabHelper.ACTION_PURCHASE.equals(next.intent.getAction()));
        dialog(about.getString(R.string.purchase_error));

        Prefs.recordInAppKey("full_version");
        // Forces a rebind so the switch reads the newly recorded key.
        list.getAdapter().notifyDataSetChanged();
        list = list(about, R.id.in_app_recycler_view);
        assertTrue(((Switch) list.getChildAt(0).findViewById(R.id.in_app_switch)).isChecked());
        assertTrue(AppContext.isFullVersion());

        // Scrolling binds the checked row to the product not bought; that starts no purchase.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Binds position 1 into the holder that shows position 0, as recycling does while
        // scrolling, which flips the switch from checked to unchecked. The unchanged dialog count
        // shows that this flip starts nothing.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 1);
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void storeAnswerWithoutDataFails() throws Exception {
        launchFlow();
        // A RESULT_OK answer with no Intent gives -1002.
        answer(Activity.RESULT_OK, null, -1002);
    }

    @Test
    public void cancelledPurchaseFails() throws Exception {
        launchFlow();
        // A cancelled result gives -1005 whatever code its extras carry.
        answer(Activity.RESULT_CANCELED, storeAnswer(1), -1005);
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
        launchFlow();
        // Response 0 with a signature that does not verify gives -1003.
        answer(Activity.RESULT_OK, storeAnswer(0), -1003);
    }

    @Test
    public void storeErrorCodeIsPassedOn() throws Exception {
        launchFlow();
        // A nonzero store code such as 7 reaches the listener unchanged.
        answer(Activity.RESULT_OK, storeAnswer(7), 7);
    }
}
