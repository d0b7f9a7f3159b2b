package lib.store.billing.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the store's in-app billing helper; there is no store here. Setup completes with no
 * purchases. A purchase flow keeps its listener, request code and item type and opens the store's
 * purchase screen for a result, which nothing here answers; the host activity hands the answer
 * back through these members. It never reports a purchase on its own.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ACTION_PURCHASE = "lib.store.billing.PURCHASE";

    public boolean debugLog = false;
    public String debugTag = "IabHelper";
    public boolean setupDone = false;
    public boolean asyncInProgress = false;
    public String signatureBase64;
    public int requestCode;
    public String purchasingItemType;
    public OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(String base64PublicKey) {
        signatureBase64 = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Reports success at once, unlike the library, which binds to the billing service and
        // answers later.
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws AsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        if (asyncInProgress) {
            throw new AsyncInProgressException("Another purchase flow is in progress.");
        }
        asyncInProgress = true;
        this.requestCode = requestCode;
        purchaseListener = listener;
        purchasingItemType = ITEM_TYPE_INAPP;
        // A plain intent, unlike the library, which gets a buy intent from the billing service and
        // starts its IntentSender.
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra("ITEM_ID", sku);
        intent.putExtra("ITEM_TYPE", ITEM_TYPE_INAPP);
        intent.putExtra("DEVELOPER_PAYLOAD", extraData);
        act.startActivityForResult(intent, requestCode);
    }

    /** Nothing disposes this stand-in, so there is nothing to refuse. */
    public void checkNotDisposed() {
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagEndAsync() {
        asyncInProgress = false;
    }

    public void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }

    public void logError(String msg) {
        Log.e(debugTag, "In-app billing error: " + msg);
    }

    public static String getResponseDesc(int code) {
        String[] names = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
                "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
        // Negative codes give Unknown here; the library describes its own negative helper codes.
        return code >= 0 && code < names.length ? code + ":" + names[code] : code + ":Unknown";
    }
}
