/*
 * Drives GooglePaySDK through a full purchase cycle, with StandInStore bound as the billing
 * service. Init must query the listed products and consume a purchase that is already owned; pay
 * must then launch the store's screen, verify the signed result and consume it. Helpers build the
 * init JSON, purchase JSON and SHA1withRSA signatures, and reply picks a method's last message out
 * of the bridge calls. One store is shared by every step, so order matters: getBuyIntent refuses
 * an sku still owned, and each later gem100 payment relies on the earlier purchase having been
 * consumed.
 */
package externals.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePaySDKTest {
    /**
     * The action the SDK binds with; one test routes it to the store, the other makes it
     * unbindable.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * base64Key is the public key's X.509 encoding, so signatures made with the matching private
     * key verify. Each product entry pairs an sku with the payload that purchase gives it.
     */
    static String initDict(KeyPair keys) {
        return "{\"isDebug\":true,\"base64Key\":\"" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\",\"productInfoArray\":[{\"sku\":\"gem100\",\"payload\":\"p1\"},{\"sku\":\"gem500\",\"payload\":\"p5\"}]}";
    }

    static String purchase(String sku, String token) {
        // The payload follows the sku, p1 for gem100 and p5 otherwise, matching initDict; for
        // example, purchase("gem100", "t1") has orderId GPA.t1 and purchaseToken t1.
        return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"developerPayload\":\"" + (sku.equals("gem100") ? "p1" : "p5") + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    static String sign(PrivateKey key, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        // The signature covers the exact UTF-8 bytes of the JSON text, so the store must be handed
        // the very string that was signed.
        signature.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** The last message of that method that reached Lua. */
    static JSONObject reply(List<String> calls, String method) throws Exception {
        JSONObject found = null;
        for (String call : calls) {
            // Later matches overwrite earlier ones, so the last message wins; parsing starts at
            // the first '{', past the bridge prefix. The result is null if no call names the
            // method.
            if (call.contains("\"method\":\"" + method + "\"")) found = new JSONObject(call.substring(call.indexOf('{')));
        }
        return found;
    }

    @Test
    public void initConsumesOwnedThenPaysAndConsumes() throws Exception {
        AppActivity activity = Host.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair keys = generator.generateKeyPair(), otherKeys = generator.generateKeyPair();
        StandInStore store = new StandInStore(activity);
        store.addProduct("{\"productId\":\"gem100\",\"price\":\"$0.99\"}");
        store.addProduct("{\"productId\":\"gem500\",\"price\":\"$3.99\"}");
        // Makes gem500 owned before init, with a valid signature, so init has a purchase to
        // consume.
        store.purchaseResult(purchase("gem500", "t0"), sign(keys.getPrivate(), purchase("gem500", "t0")));
        // Routes a bind of BIND aimed at the Play package to this store object.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Store"), store);

        GooglePaySDK.initSDK(initDict(keys), 11);
        // Init works in the background, so the test waits for the consume reply, which must arrive
        // after the init and inventory replies checked below.
        List<String> calls = Host.awaitLua("consumeCallBack");
        assertTrue(reply(calls, "initCallBack").getBoolean("result"));
        // productDetails must carry gem500's price from the store's details JSON.
        assertTrue(reply(calls, "queryInventoryCallBack").getString("productDetails").contains("$3.99"));
        assertEquals("t0", new JSONObject(reply(calls, "consumeCallBack").getString("originalJson")).getString("purchaseToken"));

        GooglePaySDK.pay("gem100", "p1");
        Host.lua();
        // The store's screen was started for a result; its intent carries the sku that
        // getBuyIntent put there.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("gem100", screen.getStringExtra("sku"));
        String data = purchase("gem100", "t1"), signature = sign(keys.getPrivate(), data);
        // purchaseResult also marks t1 as owned, so the store can consume it afterwards.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, store.purchaseResult(data, signature));
        assertTrue(reply(Host.lua(), "payCallBack").getBoolean("result"));
        // Consumption finishes later, so the test waits for a message mentioning GPA.t1 and then
        // takes the last consumeCallBack.
        JSONObject consumed = reply(Host.awaitLua("GPA.t1"), "consumeCallBack");
        assertTrue(consumed.getBoolean("result"));
        assertEquals("GPA.t1", consumed.getString("mOrderId"));
        assertEquals("gem100", consumed.getString("productId"));
        assertEquals(data, consumed.getString("originalJson"));
        assertEquals("inapp", consumed.getString("itemType"));
        assertEquals(signature, consumed.getString("signature"));

        GooglePaySDK.pay("gem100", "p1");
        Host.lua();
        // A cancelled screen with no data must give result false.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, reply(Host.lua(), "payCallBack").getBoolean("result"));

        GooglePaySDK.pay("gem100", "p1");
        Host.lua();
        data = purchase("gem100", "t2");
        // Signed with the other key, so verification against the key given at init fails.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                store.purchaseResult(data, sign(otherKeys.getPrivate(), data)));
        calls = Host.lua();
        assertEquals(false, reply(calls, "payCallBack").getBoolean("result"));
        // No message names GPA.t2, so an unverified purchase is neither consumed nor passed on to
        // Lua.
        assertEquals(false, calls.toString().contains("GPA.t2"));
    }
}
