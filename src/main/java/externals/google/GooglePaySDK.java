/*
 * Bridges Lua script code to Google in-app billing through IabHelper. initSDK reads a JSON config
 * of SKUs and their expected payloads, then creates the helper once and starts its asynchronous
 * setup. On success it queries the inventory and consumes any owned SKU whose payload matches. pay
 * starts a purchase, and a verified purchase is consumed. Each stage reports to the Lua handler as
 * a JSON string whose "method" field names the stage, posted to the GL thread by send2Script.
 * setContext must run before initSDK, because the helper, the purchase flow and the dialogs all
 * use the stored activity.
 */
package externals.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import externals.google.util.IabHelper;
import externals.google.util.IabResult;
import externals.google.util.Inventory;
import externals.google.util.Purchase;
import externals.google.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaySDK {


    static final String TAG = "GooglePaySDK";

    /**
     * Set only by setContext; it is the context the IabHelper is built with, the activity the
     * purchase flow is launched from, and the owner of the alert dialogs.
     */
    private static Activity _gameActivity = null;

    /**
     * Rebuilt by each _initSDK from the config, in config order; the inventory listener walks it
     * both to collect details and to look for purchases to consume.
     */
    private static List<String> productSkuList;

    // The helper object
    private static IabHelper mHelper = null;
    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // Public key used to verify purchase signatures
    private static String base64EncodedPublicKey = "ds";


    // Enables debug logging and error dialogs
    private static boolean isDebug = true;

    /**
     * Lua function id given to initSDK; while it is 0, send2Script drops every message.
     */
    private static int scriptHandler_ = 0;

    /**
     * Maps each configured SKU to its expected payload. Verification looks the payload up by the
     * purchase's SKU, not by the payload passed to pay, so a purchase is consumed only if its
     * payload equals the configured one.
     */
    private static Map<String, String> payLoadMap;


    /**
     * Must be called before initSDK; it only stores the activity and does no other setup.
     */
    public static void setContext(Cocos2dxActivity _context) {
        Log.d(TAG, "init google pay context.");
        _gameActivity = _context;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the setup listener's inventory query. It first reports queryInventoryCallBack
        // to Lua, then on success consumes every configured SKU that is owned and passes payload
        // verification, which sends each one on to mConsumeFinishedListener.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;
            Log.d(TAG, "Query inventory was successful.");
            try{
                JSONObject resultJson = new JSONObject();
                resultJson.put("method", "queryInventoryCallBack");
                resultJson.put("result", result.isSuccess());
                resultJson.put("response",result.getMessage());
                // For SKUs "a" and "b" that both have details, productDetails becomes "-" +
                // details(a) + "-" + details(b), so the string always starts with "-"; SKUs
                // without details are skipped, and with none at all it is empty.
                if (result.isSuccess()){
                    String productDetailList = "";
                    for (String productSKU : productSkuList) {
                        SkuDetails skuDetail = inventory.getSkuDetails(productSKU);
                        if (skuDetail == null) continue;
                        productDetailList  += "-" + skuDetail.toString();
                    }
                    resultJson.put("productDetails",productDetailList);
                }
                send2Script(resultJson.toString());
            }catch (JSONException e) {
                e.printStackTrace();
            }

            // The failure has already been sent to Lua above; here it only raises a debug dialog
            // and skips consumption.
            if (result.isFailure()) {
                if (isDebug) complain("Failed to query inventory: " + result);
                return;
            }
            for (String productSKU : productSkuList) {
                if (inventory.hasPurchase(productSKU)) {
                    Purchase itemPurchase = inventory.getPurchase(productSKU);
                    Log.d(TAG, "查询到有受管理的商品支付成功需要将道具给用户" + itemPurchase);
                    if (itemPurchase != null) {
                        Log.d(TAG, "找到要消耗的物品了！！！！！");
                        // A payload mismatch leaves the purchase owned and unreported; only a
                        // match leads to consumption and a consumeCallBack.
                        if (verifyDeveloperPayload(itemPurchase,payLoadMap.get(productSKU))){
                            Log.d(TAG, "payload验证成功,去消耗商品!");
                            mHelper.consumeAsync(itemPurchase, mConsumeFinishedListener);
                        }

                    }
                }
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Sends payCallBack for every outcome before anything else, so Lua hears of failures too;
        // a successful, verified purchase is then consumed, and the consume step sends its own
        // callback.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            try{
                JSONObject resultJson = new JSONObject();
                resultJson.put("method", "payCallBack");
                resultJson.put("result", result.isSuccess());
                resultJson.put("response",result.getMessage());
                send2Script(resultJson.toString());
            }catch (JSONException e) {
                e.printStackTrace();
            }
            if (mHelper == null) return;
            if (result.isFailure()) {
                if (isDebug){
                    // Only in debug mode: a failed purchase of an "android.test" SKU makes the
                    // code consume a fixed test purchase, so the same test SKU can be bought
                    // again.
                    if (purchase != null && purchase.getSku().startsWith("android.test")){
                        checkAndConsumeTestProduct();
                    }
                    complain("Error purchasing: " + result);
                }
                return;
            }
            // purchase is used unchecked here, because this line is reached only when the result
            // was not a failure.
            if (!verifyDeveloperPayload(purchase,payLoadMap.get(purchase.getSku()))) {
                if (isDebug) complain("Error purchasing. Authenticity verification failed.");
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }
            Log.d(TAG, "Purchase successful.");
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };

    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Final stage for both the inventory path and the purchase path. On success Lua receives
        // the order id, SKU, raw purchase JSON, item type and signature; on failure only the
        // result and message are sent.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                String originalJson = purchase.getOriginalJson();
                String itemType = purchase.getItemType();
                String signature = purchase.getSignature();
                String mOrderId = purchase.getOrderId();
                try{
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("method", "consumeCallBack");
                    resultJson.put("result", result.isSuccess());
                    resultJson.put("response",result.getMessage());
                    resultJson.put("mOrderId",mOrderId);
                    resultJson.put("productId",purchase.getSku());
                    resultJson.put("originalJson",originalJson);
                    resultJson.put("itemType",itemType);
                    resultJson.put("signature",signature);

                    send2Script(resultJson.toString());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Failure sends no purchase fields, so Lua must not expect productId or mOrderId
                // in this case.
                try{
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("method", "consumeCallBack");
                    resultJson.put("result", result.isSuccess());
                    resultJson.put("response",result.getMessage());
                    send2Script(resultJson.toString());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isDebug) complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Hands the work to the UI thread; handler is the Lua function that receives every later
     * callback.
     */
    public static void initSDK(final String dict, final int handler) {
        Log.d(TAG, "---Creating IAB helper.");
        Runnable runnable = new Runnable() {
            public void run() {
                _initSDK(dict,handler);
            }
        };
        AppActivity.getCurrent().runOnUiThread(runnable);
    }

    /**
     * Expects JSON with isDebug, base64Key and productInfoArray, whose entries each have sku and
     * payload. A missing isDebug or base64Key throws before the lists are rebuilt, and the catch
     * only logs it.
     */
    private static void _initSDK(String dict, int handler) {
        Log.d(TAG, "Creating IAB helper.");
        scriptHandler_ = handler;
        JSONArray productInfoArray = new JSONArray();
        try{
            JSONObject gameDict = new JSONObject(dict);
            isDebug = gameDict.getBoolean("isDebug");
            base64EncodedPublicKey = gameDict.getString("base64Key");
            productInfoArray = gameDict.optJSONArray("productInfoArray");
            productSkuList = new ArrayList<String>();
            // A repeated SKU keeps both list entries, but the map keeps only the last payload for
            // it.
            payLoadMap = new HashMap();
            String productSKU;
            String productPayLoad;
            Log.d(TAG, "ProductLen:" + productInfoArray.length());
            for (int i = 0; i < productInfoArray.length(); i++) {
                JSONObject productInfo = productInfoArray.getJSONObject(i);
                productSKU = productInfo.getString("sku");
                productPayLoad = productInfo.getString("payload");
                productSkuList.add(productSKU);
                payLoadMap.put(productSKU,productPayLoad);
                if (isDebug) Log.d(TAG, "sku:" + productSKU  + "payload:" + productPayLoad);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The helper is created and set up only on the first call. Later calls still refresh the
        // SKU list, the payload map and the handler, and the query and purchase listeners read
        // those fields.
        if (mHelper == null) {
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(_gameActivity, base64EncodedPublicKey);
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(isDebug);
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    try{
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("method", "initCallBack");
                        resultJson.put("result", result.isSuccess());
                        resultJson.put("response",result.getMessage());
                        send2Script(resultJson.toString());
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The inventory query runs only after a successful setup, because the helper
                    // cannot query before that.
                    if (!result.isFailure()) {
                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        mHelper.queryInventoryAsync(true,productSkuList, mGotInventoryListener);
                    }
                }
            });
        }
        // Forwards every activity result to the helper, which handles the purchase-flow result and
        // then calls mPurchaseFinishedListener. It always returns false, whether or not the helper
        // took the result.
        Cocos2dxHelper.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Pass on the activity result to the helper for handling
                if (mHelper == null) return false;
                if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
                return false;
            }
        });
    }


    /**
     * Runs on the UI thread. A blank payload or a missing helper returns without any Lua callback,
     * and exceptions are only logged, so Lua hears back only when the purchase flow itself
     * finishes.
     */
    public static void pay(final String productSKU, final String payload){
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Log.i(TAG, "enter pay func:productSKU:" + productSKU + "payload:" + payload);
                    if (payload.trim().isEmpty()) return;
                    if (mHelper == null) return;
                    mHelper.launchPurchaseFlow(_gameActivity,  productSKU, RC_REQUEST,
                                mPurchaseFinishedListener, payload);

                } catch (Exception e) {
                    Log.i(TAG, "pay Exception:" + e.toString());
                }
            }
        };
        AppActivity.getCurrent().runOnUiThread(runnable);
    }


    /** Verifies the developer payload of a purchase. */
    public static boolean verifyDeveloperPayload(Purchase p, String developerPayLoad) {
        System.out.println("p.getDeveloperPayload(): " + developerPayLoad);

        // A blank expected payload always fails. Otherwise the comparison ignores case, so an
        // expected "Abc" matches a purchase payload of "abc".
        if (developerPayLoad.trim().isEmpty()) return false;
        if  (developerPayLoad.equalsIgnoreCase(p.getDeveloperPayload())) return true;
        return false;
    }

     /**
      * Logs the message as an error and shows it in a dialog; every caller shows it only when
      * isDebug is set.
      */
     private static void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Builds a one-button dialog on _gameActivity, so setContext must have been called.
     */
    private static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(_gameActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Lua is always entered on the GL thread, never on the billing callback's thread.
     */
    private static void send2Script(final String content){

        if (scriptHandler_ != 0) {
            Runnable runnable = new Runnable() {
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(scriptHandler_,content);
                }
            };
            Cocos2dxActivity.getCurrent().runOnGLThread(runnable);
        }
    }

    /**
     * Builds a purchase from a fixed JSON with an empty signature and sends it through the normal
     * consume path, so Lua also gets a consumeCallBack for it.
     */
    private static void  checkAndConsumeTestProduct(){
        try {
            Log.d(TAG, "checkAndConsumeTestProduct");
            String THAT_JSON_STRING = "{\"packageName\":\"com.example.app\",\"orderId\":\"transactionId.android.test.purchased\",\"productId\":\"android.test.purchased\",\"developerPayload\":\"test\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"inapp:com.example.app:android.test.purchased\"}";
            Purchase purchase = new Purchase("inapp",THAT_JSON_STRING,"");
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
