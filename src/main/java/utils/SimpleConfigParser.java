/*
 * Lazily creates one shared instance that reads config.json through Helper.readString and parses
 * it as JSON, then answers string lookups by key. A parse failure is logged and leaves config
 * null, after which every lookup returns an empty string.
 */
package utils;

import android.util.Log;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleConfigParser {
    private static SimpleConfigParser _instance;

    private static String TAG = SimpleConfigParser.class.getSimpleName();
    private JSONObject config;

    public static SimpleConfigParser getInstance()
    {
        if( _instance == null ) {
            _instance = new SimpleConfigParser();
        }
        return _instance;
    }

    public SimpleConfigParser() {
        // The constructor is public, so this guard throws once getInstance has stored an instance.
        if( _instance != null) {
            throw new Error("singleton error");
        }

        String configStr = Helper.readString(AppActivity.getContext(), "config.json");
        try {
            config = new JSONObject(configStr);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "config initliazed error");
        }
    }

    public String getConfigValue(String key) {
        if( config != null) {
            // optString gives an empty string for a missing key, the same result as a failed
            // parse.
            return config.optString(key);
        } else {
            return "";
        }
    }

}
