/*
 * Keeps a product's details JSON whole and pulls out only productId, the key Inventory files it
 * under.
 */
package externals.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them; toString is that JSON.
 */
public class SkuDetails {
	String mSku;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		// A missing productId gives "", so all such entries share one map slot.
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getSku() { return mSku; }

	@Override
	public String toString() { return mJson; }
}
