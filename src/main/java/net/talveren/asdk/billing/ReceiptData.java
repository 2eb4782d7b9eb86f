package net.talveren.asdk.billing;

/**
 * A stored receipt: the market's signed data (a nonce and its orders) and its signature.
 */
public class ReceiptData {
    private final String mJson;

    private final String mSignature;

    ReceiptData(String json, String signature) {
        mJson = json;
        mSignature = signature;
    }

    public String getJson() {
        return mJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
