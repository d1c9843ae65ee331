/*
 * Models one purchase record with its ids, type name, receipt and raw JSON, and checks receipt
 * signatures. Two purchases are equal, and hash alike, when id, skuId and userId match; type,
 * receipt and json play no part. verifyReceipt decodes a Base64 RSA public key and checks a Base64
 * SHA1withRSA signature over the UTF-8 bytes of the receipt passed to it. It reports any caught
 * crypto or encoding failure as false.
 */
package com.cyrelor.base.net.models;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class CyrelorPurchase {

    private static final String TAG = "CyrelorPurchase";

    public static final String TYPE_NAME_PURCHASE = "purchase";
    public static final String TYPE_NAME_SUBSCRIPTION = "subscription";
    public static final String TYPE_NAME_BUNDLE = "bundle";
    public static final String TYPE_NAME_COMPED = "comped";
    public static final String TYPE_NAME_ENTITLEMENT = "entitlement";
    public static final String TYPE_NAME_UNKNOWN = "unknown";

    public String id;
    public String skuId;
    public String userId;
    public String type;
    public String receipt;

    public String json;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CyrelorPurchase that = (CyrelorPurchase) o;
        // id and skuId are dereferenced directly, so both must be non-null on this object; only
        // userId may be null.
        if (!id.equals(that.id)) {
            return false;
        }
        if (!skuId.equals(that.skuId)) {
            return false;
        }
        return userId != null ? userId.equals(that.userId) : that.userId == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal purchases hash alike; id and
        // skuId must be non-null here too.
        int result = id.hashCode();
        result = 31 * result + skuId.hashCode();
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        return result;
    }

    /**
     * Source retention only, so the annotation has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseType {

    }

    /**
     * Checks that signature is valid w/ our public key.
     *
     * @return boolean valid
     */
    public boolean verifyReceipt(String signature, String key, String receipt) {
        boolean result = false;
        try {
            // Flag 0 is Base64.DEFAULT; the decoded bytes must be an X.509 encoding of an RSA
            // public key, or generatePublic throws InvalidKeySpecException and the method returns
            // false.
            byte[] decoded = Base64.decode(key.getBytes("UTF-8"), 0);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decoded));

            Signature sign = Signature.getInstance("SHA1withRSA");
            sign.initVerify(publicKey);

            // print out some signature information
            Log.d(TAG, "Signature Object Info: ");
            Log.d(TAG, "Algorithm = " + sign.getAlgorithm());
            Log.d(TAG, "Provider = " + sign.getProvider());

            // Signs over the receipt argument, not the receipt field, and the bytes must match
            // exactly what was signed.
            sign.update(receipt.getBytes("UTF-8"));

            byte[] sigData = Base64.decode(signature.getBytes("UTF-8"), 0);
            // A mismatch gives false, and so does every caught exception, so callers cannot tell a
            // bad signature from a bad key.
            result = sign.verify(sigData);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | UnsupportedEncodingException | SignatureException e) {
            Log.e(TAG, "verifyReceipt: problem with encryption", e);
        }

        return result;
    }
}
