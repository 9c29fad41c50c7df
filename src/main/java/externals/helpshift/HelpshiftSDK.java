/*
 * Bridges JSON commands from Lua to the Helpshift SDK. call logs the JSON text and queues doCall
 * on the UI thread of the current Cocos2dxActivity, then returns true at once. doCall parses the
 * text, reads the "func" field and dispatches to Core, Support or Campaigns with the fields that
 * command needs. Results go back to Lua through a handler id in the JSON, which is called with a
 * string and then released. Any parse or SDK exception is printed and swallowed, so callers never
 * see a failure.
 */
package externals.helpshift;

import android.util.Log;

import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.campaigns.Campaigns;
import com.helpshift.support.AlertToRateAppListener;
import com.helpshift.support.Support;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class HelpshiftSDK {
    private static final String TAG = HelpshiftSDK.class.getSimpleName();

    /**
     * Every exception, including a required key missing for getString, is caught below, so the
     * result is always true; an unrecognised func matches no branch and does nothing.
     */
    private static boolean doCall(String dict) {
        try {
            JSONObject obj = new JSONObject(dict);
            String func = obj.getString("func");
            if ("init".equals(func)) {
                String apiKey = obj.getString("apiKey");
                String domainName = obj.getString("domainName");
                String appID = obj.getString("appID");

                // Runs Core.init with All before install, which takes the application plus the
                // key, domain and app ID read from the JSON.
                Core.init(All.getInstance());
                Core.install(Cocos2dxActivity.getCurrent().getApplication(), apiKey, domainName, appID);

            } else if ("showFAQs".equals(func)) {
                Support.showFAQs(Cocos2dxActivity.getCurrent(), new HashMap<String, Object>());

            } else if ("showFAQSection".equals(func)) {
                String sectionPublishId = obj.getString("sectionPublishId");
                Support.showFAQSection(Cocos2dxActivity.getCurrent(), sectionPublishId, new HashMap<String, Object>());
            } else if ("showSingleFAQ".equals(func)) {
                String publishId = obj.getString("publishId");
                Support.showSingleFAQ(Cocos2dxActivity.getCurrent(), publishId, new HashMap<String, Object>());

            } else if ("showConversation".equals(func)) {
                Support.showConversation(Cocos2dxActivity.getCurrent(), new HashMap<String, Object>());
            } else if ("pauseDisplayOfInAppNotification".equals(func)) {
                obj.getBoolean("pauseInApp");
                Log.i(TAG, "pauseDisplayOfInAppNotification unsupport");

            } else if ("login".equals(func)) {
                String identifier = obj.getString("identifier");
                String name = obj.getString("name");
                String email = obj.getString("email");
                Core.login(identifier, name, email);

            } else if ("logout".equals(func)) {
                Core.logout();

            } else if ("showInbox".equals(func)) {
                Campaigns.showInbox(Cocos2dxActivity.getCurrent());

            } else if ("getCountOfUnreadMessages".equals(func)) {
                int value = Campaigns.getCountOfUnreadMessages();
                // A handler of 0, also the default when the key is absent, means no Lua callback;
                // otherwise the count is sent as decimal text (3 becomes "3") and the handler is
                // released after that single call.
                final int handler = obj.optInt("handler", 0);
                if( handler != 0) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, value+"");
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                }

            } else if ("showAlertToRateApp".equals(func)) {
                String url = obj.getString("url");
                final int handler = obj.optInt("handler", 0);
                if( handler != 0) {
                    // Retained here because the listener may run after doCall has returned;
                    // onAction passes the action number as text and then releases the handler, so
                    // it serves one callback.
                    Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
                }

                Support.showAlertToRateApp(url, new AlertToRateAppListener() {
                    @Override
                    public void onAction(int action) {
                        if( handler != 0) {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, ""+action);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                        }
                    }
                });

            } else if ("setSDKLanguage".equals(func)) {
                String lang = obj.getString("lang");
                Core.setSDKLanguage(lang);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The true result only means the work was queued, since doCall runs later on the UI thread;
     * dict is final so the Runnable can capture it.
     */
    public static boolean call(final String dict) {
        Log.i(TAG, "call: " + dict);

        Cocos2dxActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doCall(dict);
            }
        });

        return true;
    }
}
