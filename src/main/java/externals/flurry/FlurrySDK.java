/*
 * Runs Flurry analytics commands that Lua sends as JSON strings. call logs the string and
 * schedules doCall on the UI thread. doCall dispatches on the "func" key, either starting a
 * session with the given key or logging an event with an optional timed flag and data map. Parse
 * errors and SDK exceptions are printed and swallowed.
 */
package externals.flurry;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FlurrySDK  {
    private static final String TAG = FlurrySDK.class.getSimpleName();

    private static FlurryAgentListener flurryAgentListener = new FlurryAgentListener() {
        @Override
        public void onSessionStarted() {
            Log.i(TAG, "onSessionStarted");

        }
    };

    /**
     * Flattens one level only, and every value becomes its string form. For example,
     * {"lvl":3,"opt":{"a":1}} gives "3" for lvl and the text {"a":1} for opt.
     */
    static private HashMap<String, String> toHashMap(JSONObject object) throws JSONException {
        HashMap<String, String> data = new HashMap<String, String>();

        Iterator<String> it = object.keys();
        while(it.hasNext()) {
            String key = it.next();
            String value = object.get(key).toString();
            data.put(key, value);
        }

        return data;
    }

    /**
     * Returns false only when a session is already active. Unknown func values and caught
     * exceptions still return true, and call ignores the result anyway.
     */
    static private boolean doCall(final String dict) {

        try {
            JSONObject obj = new JSONObject(dict);
            String func = obj.getString("func");
            if ("startSession".equals(func)) {
                if (FlurryAgent.isSessionActive()) {
                    Log.i(TAG, "Flurry activeSessionExists");
                    return false;
                }

                String key = obj.getString("key");
                FlurryAgent.Builder builder = new FlurryAgent.Builder();

                // Sessions continue across pauses shorter than 5000 ms. Uncaught-exception capture
                // and pulse are enabled.
                builder.withListener(flurryAgentListener)
                        .withLogEnabled(true)
                        .withLogLevel(Log.INFO)
                        .withContinueSessionMillis(5000L)
                        .withCaptureUncaughtExceptions(true)
                        .withPulseEnabled(true)
                        .build(AppActivity.getContext(), key);


            } else if ("logEvent".equals(func)) {
                String event = obj.getString("event");
                // Four forms are chosen by which of "timed" and "data" are present. For example,
                // {"func":"logEvent","event":"win","timed":true} takes the second branch.
                if (obj.has("timed") && obj.has("data")) {
                    boolean timed = obj.optBoolean("timed");
                    JSONObject data = obj.getJSONObject("data");
                    FlurryAgent.logEvent(event, toHashMap(data), timed);
                } else if (obj.has("timed")) {
                    boolean timed = obj.optBoolean("timed");
                    FlurryAgent.logEvent(event, timed);

                } else if (obj.has("data")) {
                    JSONObject data = obj.getJSONObject("data");
                    FlurryAgent.logEvent(event, toHashMap(data));
                } else {
                    FlurryAgent.logEvent(event);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Always returns true at once, before doCall has run, so Lua never sees whether the command
     * succeeded.
     */
    public static boolean call(final String dict) {

        Log.i(TAG, "call: "+dict);
        Cocos2dxActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doCall(dict);
            }
        });

        return true;
    }

}
