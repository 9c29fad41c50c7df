/*
 * Signs the player in to Google Play Games for Lua and returns player data and server tokens.
 * authenticate stores a retained Lua handler and builds the GoogleApiClient once. It then
 * connects, and the connected callback sends Base64-encoded player JSON to that handler. A
 * connection failure starts sign-in resolution with RC_SIGN_IN, and the activity-result listener
 * reconnects when that succeeds. getPlayerInfo reads the same data synchronously. getToken fetches
 * an ID token on a background task and hands it to a one-shot handler on the GL thread.
 */
package externals.google;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.capjoy.gearcraft.googleplay.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Helper;

public class GooglePlayServiceSDK {

    private static final String TAG = GooglePlayServiceSDK.class.getSimpleName();
    /**
     * Request code for sign-in resolution; the activity-result listener acts only on this code.
     */
    private static int RC_SIGN_IN = 19001;
    /**
     * Used only to launch the recovery intent from getToken; the activity-result listener takes no
     * action for it.
     */
    private static int RC_SIGN_ACCOUNT = 19002;
    /**
     * Built once in init; it stays null until the first authenticate or logout, which is why
     * isAuthenticated checks for null.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static PreferenceManager.OnActivityResultListener activityResultListener;

    /**
     * Only the first call after connecting sends to Lua. The JSON has result, userName, playerID,
     * accountName and picture, and picture is the encoded icon path or "".
     */
    private static void onConnected(@Nullable final Bundle bundle) {

        Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);

        JSONObject obj = new JSONObject();
        try {
            obj.put("result", true);
            obj.put("userName", player.getDisplayName());
            obj.put("playerID", player.getPlayerId());
            obj.put("accountName", Games.getCurrentAccountName(mGoogleApiClient));
            obj.put("picture", player.hasIconImage() ? player.getIconImageUri().getEncodedPath() : "");

            // Base64.DEFAULT wraps long output with newlines, so the Lua side must decode a
            // possibly multi-line string.
            String encodedData = Base64.encodeToString(obj.toString().getBytes(), Base64.DEFAULT);

            send2Script(encodedData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconnects at once; a successful reconnect triggers onConnected again, which sends the
     * player data to Lua a second time.
     */
    private static void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
        mGoogleApiClient.connect();
    }

    /**
     * The flag keeps a second failure from starting another resolution while one is open. It is
     * cleared when an RC_SIGN_IN activity result arrives.
     */
    private static void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);

        if (sResolvingConnectionFailure) {
            Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
        } else {
            sResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(AppActivity.getCurrent(), mGoogleApiClient,
                    connectionResult, RC_SIGN_IN, AppActivity.getCurrent().getString(R.string.signin_other_error));
        }
    }

    /**
     * Guarded by s_isInitialized, so the listener, callbacks and client are created only once
     * however many times authenticate or logout run.
     */
    private static void init(){
        if (!s_isInitialized) {
            s_isInitialized = true;
            activityResultListener = new PreferenceManager.OnActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Runs for every request code, and its result is discarded.
                    Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (requestCode == RC_SIGN_IN) {
                        Log.d(TAG, "onActivityResult with requestCode == RC_SIGN_IN, responseCode="
                                + resultCode + ", intent=" + data);
                        // Any RC_SIGN_IN result ends the resolution. Only RESULT_OK reconnects, a
                        // cancel is ignored, and any other code shows an error dialog.
                        sResolvingConnectionFailure = false;
                        if (resultCode == Activity.RESULT_OK) {
                            mGoogleApiClient.connect();
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            // sign-in cancelled by the user, nothing to report
                        } else {
                            BaseGameUtils.showActivityResultError(AppActivity.getCurrent(),
                                    requestCode, resultCode, R.string.signin_other_error);
                        }
                    }
                    return false;
                }
            };

            Cocos2dxHelper.addOnActivityResultListener(activityResultListener);

            onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    GooglePlayServiceSDK.onConnectionFailed(connectionResult);
                }
            };
            connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    GooglePlayServiceSDK.onConnected(bundle);
                }

                @Override
                public void onConnectionSuspended(int i) {
                    GooglePlayServiceSDK.onConnectionSuspended(i);
                }
            };

            // The client uses the application context, while popups attach to the current
            // activity's root view, which is captured at build time.
            mGoogleApiClient = new GoogleApiClient.Builder(AppActivity.getContext())
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(onConnectionFailedListener)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .setViewForPopups(AppActivity.getCurrent().getWindow().getDecorView().getRootView())
                    .build();
        }
    }

    private static GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private static GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener;
    private static boolean s_isInitialized = false;


    /**
     * Lua function that receives the connection result; 0 means none, and send2Script then drops
     * messages.
     */
    private static int _scriptHandler = 0;

    /**
     * Releases the previously retained handler before retaining the new one, so exactly one
     * handler is held at a time.
     */
    private static void _setScriptHandler(int handler){
        if (_scriptHandler != 0){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_scriptHandler);
        }
        _scriptHandler = handler;
        Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
    }
    /**
     * Posts to the GL thread because the connection callbacks do not run there.
     */
    private static void send2Script(final String content){

        if(_scriptHandler != 0)
        {
            Cocos2dxActivity.getCurrent().runOnGLThread(new Runnable() {

                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_scriptHandler,content);
                }
            });

        }
    }

    /**
     * Does nothing when already connected, so the new handler is neither stored nor called.
     * Otherwise it stores the handler, builds the client if needed and connects on the UI thread.
     */
    public static void authenticate(final int handler){
        if (!isAuthenticated()){
            Cocos2dxActivity.getCurrent().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _setScriptHandler(handler);
                    init();
                    mGoogleApiClient.connect();
                }
            });
        }
    }

    /**
     * Does nothing when not connected; it calls init only so the client exists, then signs out
     * before disconnecting.
     */
    public static void logout(){
        if (isAuthenticated()){
            Cocos2dxActivity.getCurrent().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    init();
                    Games.signOut(mGoogleApiClient);
                    mGoogleApiClient.disconnect();
                }
            });
        }
    }

    public static boolean isAuthenticated(){
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    private static boolean sResolvingConnectionFailure = false;

    /**
     * Returns "" when not connected or when building the JSON fails. Unlike onConnected it adds
     * alias and uses displayName in place of userName, with the same Base64 encoding.
     */
    public static String getPlayerInfo(){
        if (!isAuthenticated()) return "";
        Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
        JSONObject obj = new JSONObject();
        try{
            obj.put("playerID", player.getPlayerId());
            obj.put("displayName", player.getDisplayName());
            obj.put("alias", player.getName());
            obj.put("accountName", Games.getCurrentAccountName(mGoogleApiClient));
            obj.put("picture", player.hasIconImage() ? player.getIconImageUri().getEncodedPath() : "");
            String playerInfo = Base64.encodeToString(obj.toString().getBytes(), Base64.DEFAULT);
            Log.d(TAG, "getPlayerInfo: " + playerInfo);
            return playerInfo;
        }catch (JSONException e){
          e.printStackTrace();
        }
        return "";
    }

    /**
     * The handler is called exactly once and then released. When not connected it gets "" at once
     * on the caller's thread; otherwise it is retained until the background task delivers the
     * token.
     */
    public static void getToken(final int handler){
        if (!isAuthenticated()) {
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, "");
            Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
        } else {
            Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    String server_client_id =  Helper.getString("server_client_id");
                    String account =  Games.getCurrentAccountName(mGoogleApiClient);
                    // For a server_client_id of "abc", the scope is
                    // "audience:server:client_id:abc".
                    String scope = "audience:server:client_id:" + server_client_id;
                    Log.i(TAG, "scope: " + scope);
                    String oAuthToken = "";
                    try{
                        oAuthToken =
                                GoogleAuthUtil.getToken(
                                        AppActivity.getContext(), account, scope);
                    } catch (UserRecoverableAuthException e) {
                        Log.i(TAG, "UserRecoverableAuthException");
                        // Starts the recovery activity and still returns "" to Lua this time, so
                        // Lua must call getToken again after the user finishes.
                        AppActivity.getCurrent().startActivityForResult(e.getIntent(), RC_SIGN_ACCOUNT);
                    } catch (GoogleAuthException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Any failure leaves the token as "", so Lua cannot tell an error apart from a
                    // missing token.
                    final String token = oAuthToken;
                    // This runs on the task's thread; Lua is entered on the GL thread.
                    AppActivity.getCurrent().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, token);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                        }
                    });
                    return null;
                }
            }.execute("", "");
        }
    }

}
