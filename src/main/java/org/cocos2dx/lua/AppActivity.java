/*
 * Starts the engine activity and wires two native bridges to it. Permission requests made through
 * AndroidPermission get answers only because this activity relays the system's callback.
 */
package org.cocos2dx.lua;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import externals.AndroidPermission;
import externals.google.GooglePaySDK;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity. It gives the billing bridge its context and hands permission results to
 * the listeners that AndroidPermission keeps.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so the bridge receives an activity whose base setup has run.
        GooglePaySDK.setContext(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every listener gets every result with the request code unchanged, so each one must
        // ignore codes it didn't ask for.
        for (ActivityCompat.OnRequestPermissionsResultCallback listener : AndroidPermission.getOnRequestPermissionsResultListeners()) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
