/*
 * Builds the two in-app products, each a DeviceKey holding a salt, label, detail and price read
 * from string resources, and keeps them in deviceKeys in creation order. The constructor also
 * creates the IabHelper and starts its setup at once. purchaseListener records a bought product
 * through Prefs and redraws AboutActivity's purchase list when that screen is current.
 * offerPurchase and handlePurchaseError show their dialogs through AppContext.
 */
package app.ui;

import android.util.Log;

import app.topics.model.DeviceKey;

import lib.store.billing.util.IabHelper;
import lib.store.billing.util.IabResult;
import lib.store.billing.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

/**
 * The app's products and the store's billing helper. A product is bought on this device when
 * Prefs.recordInAppKey has stored its device hash.
 */
public class BillingManager {
    /**
     * The store's public key for this app. None is kept in this build, so no purchase verifies.
     */
    public static final String publicKey = "";

    public IabHelper helper;
    public String tag = "BillingManager";
    public DeviceKey checker;
    public DeviceKey adFreePurchase;
    /**
     * Filled by product() in the constructor; getProducts hands out this same list, not a copy.
     */
    public List<DeviceKey> deviceKeys = new ArrayList<>();

    /**
     * AboutActivity.onActivityResult reports here; success comes only after the signature check.
     */
    public IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(tag, "Purchase finished: " + result.response + " " + result.message);
            if (!result.isSuccess()) {
                // A failed purchase records nothing, and the user only sees the error dialog.
                handlePurchaseError();
                return;
            }
            Prefs.recordInAppKey(purchase.sku);
            // The list is redrawn only when the current context is AboutActivity, so the bought
            // state shows without reopening the screen.
            if (AppContext.context instanceof AboutActivity) {
                ((AboutActivity) AppContext.context).inAppFragment.adapter.notifyDataSetChanged();
            }
        }
    };

    public BillingManager() {
        // Creation order fixes the list order: full_version first, then ad_free.
        checker = product("full_version", R.string.product_full, R.string.product_full_detail, R.string.product_full_price);
        adFreePurchase = product("ad_free", R.string.product_ad_free, R.string.product_ad_free_detail, R.string.product_ad_free_price);
        helper = new IabHelper(publicKey);
        startSetup();
    }

    private DeviceKey product(String salt, int label, int detail, int price) {
        DeviceKey key = new DeviceKey(salt, AppContext.getResString(label), AppContext.getResString(detail),
                Double.parseDouble(AppContext.getResString(price)));
        deviceKeys.add(key);
        return key;
    }

    public List<DeviceKey> getProducts() {
        return deviceKeys;
    }

    /**
     * Setup runs asynchronously and its result is only logged, so a failed setup shows up only in
     * the log.
     */
    public void startSetup() {
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(tag, "Setup finished: " + result.message);
            }
        });
    }

    /**
     * Asks whether to open the purchases; Yes opens the About screen on that tab.
     */
    public void offerPurchase(int languageId) {
        AppContext.showConfirmDialog("", AppContext.getResString(R.string.buy_question),
                new AboutClickListener(this), null);
    }

    public void handlePurchaseError() {
        AppContext.showMessageDialog("", AppContext.getResString(R.string.purchase_error));
    }
}
