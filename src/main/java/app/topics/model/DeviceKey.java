/*
 * Links an in-app product to this device by hashing the Android ID, the product's salt and a fixed
 * suffix with MD5. It then checks the stored key strings for that hash. The other fields hold the
 * product's label, detail, price and store details.
 */
package app.topics.model;

import android.provider.Settings;

import app.ui.AppContext;
import app.ui.Prefs;

import lib.store.billing.util.SkuDetails;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceKey {
    public String salt;
    public String label;
    public String detail;
    public SkuDetails skuDetails;
    public int lockedIndex;
    public double price;
    public boolean enabled;

    public DeviceKey(String salt, String label, String detail, double price) {
        this.salt = salt;
        this.label = label;
        this.detail = detail;
        this.lockedIndex = -1;
        this.price = price;
        this.enabled = true;
    }

    /**
     * True only when Prefs.recordInAppKey has stored this device's hash for the product.
     */
    public boolean isValid() {
        // Matches by substring, so the hash may sit anywhere in the stored string.
        return Prefs.getPrefs().getString("inAppKeyStrings", "").contains(computeDeviceHash());
    }

    public String computeDeviceHash() {
        String id = Settings.Secure.getString(AppContext.context.getContentResolver(), "android_id") + salt + "3-777";
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(id.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and padding keeps two
                // digits (10 becomes 0a), so the 16 MD5 bytes always give 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the method returns the initial md5 value.
            e.printStackTrace();
        }
        return md5;
    }
}
