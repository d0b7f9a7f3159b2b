package lib.store.billing.util;

/**
 * Stand-in for the store billing service's product details. With no store, none are fetched.
 */
public class SkuDetails {
    /**
     * Only price, never set, unlike the library's JSON-parsed details.
     */
    public String price;
}
