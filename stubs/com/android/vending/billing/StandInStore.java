/*
 * Stand-in for Google Play's billing service (the store), which isn't rebuilt. It answers unpaid:
 * it knows no products and owns no purchases until a test's own call gives them. Its purchase
 * screen is only an intent; a test delivers that screen's result, which purchaseResult builds.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps known products and owned purchases in insertion-ordered maps, keyed by product id and by
 * purchase token, which addProduct and purchaseResult fill and the billing calls read; each owned
 * entry holds product id, purchase JSON and signature in that order. Every call ignores
 * packageName, and only isBillingSupported looks at apiVersion.
 */
public class StandInStore extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StandInStore(Context context) {
        this.context = context;
    }

    /** Makes a product known; detailsJson is its details, with productId. */
    public void addProduct(String detailsJson) throws JSONException {
        products.put(new JSONObject(detailsJson).getString("productId"), detailsJson);
    }

    /**
     * Records a purchase as owned and returns what the purchase screen gives back for it.
     */
    public Intent purchaseResult(String purchaseJson, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseJson);
        owned.put(purchase.getString("purchaseToken"), new String[]{purchase.getString("productId"), purchaseJson, signature});
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) details.add(products.get(sku));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!products.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
            return result;
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                result.putInt("RESPONSE_CODE", 7);
                return result;
            }
        }
        Intent screen = new Intent(PURCHASE_ACTION).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
