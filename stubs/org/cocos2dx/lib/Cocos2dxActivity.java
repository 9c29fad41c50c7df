/*
 * Stand-in for the Cocos2d-x engine's activity: the engine is a host that isn't rebuilt here.
 * It keeps the running activity, runs "GL thread" work on the main looper (there is no GL
 * thread) and hands every activity result to Cocos2dxHelper's listeners.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sCurrent;

    public static Context getContext() {
        return sCurrent;
    }

    public static Cocos2dxActivity getCurrent() {
        return sCurrent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only records the instance, while the engine's onCreate also loads native libraries and
        // builds the GL view.
        sCurrent = this;
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PreferenceManager.OnActivityResultListener listener : Cocos2dxHelper.getOnActivityResultListeners()) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
