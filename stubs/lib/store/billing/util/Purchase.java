package lib.store.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store billing service's purchase: parsed from the purchase JSON it is given.
 */
public class Purchase {
    public String itemType;
    public String originalJson;
    public String signature;
    public String sku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // getString throws when productId is missing; the library's optString gives empty.
        sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }
}
