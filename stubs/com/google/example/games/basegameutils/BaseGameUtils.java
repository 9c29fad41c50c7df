/*
 * Stand-in for the Play Games sample's BaseGameUtils, which isn't served: the two helpers that
 * GooglePlayServiceSDK calls, written from those calls.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    /**
     * Starts the failure's resolution and returns true; where there is none, shows the message and
     * returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /** Shows the error for a sign-in activity's result code. */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
        // actResp is ignored here, whereas the sample's helper picks a message for known Games
        // result codes.
        showAlert(activity, activity.getString(errorDescription));
    }

    private static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }
}
