/*
 * Asks Android for one runtime permission on behalf of Lua and answers a Lua function with
 * "success" or "failed". requestPermission hops to the UI thread, and _requestPermission retains
 * the function, stores it as callBackInFlight and registers the shared result listener the first
 * time. It then answers at once if the permission is held, shows a rationale dialog whose OK
 * starts the request, or requests directly. The listener, kept in a static set for whoever
 * delivers results, matches REQUEST_CODE_ASK_PERMISSIONS and answers callBackInFlight. send2Script
 * calls the function and then releases it on the GL thread.
 */
package externals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.LinkedHashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;

public class AndroidPermission {
    /**
     * Results carrying any other request code are ignored by the listener.
     */
    private static int REQUEST_CODE_ASK_PERMISSIONS = 12;
    private static ActivityCompat.OnRequestPermissionsResultCallback listner;
    // The handler of the request in flight; the single listener sends the result to it.
    private static int callBackInFlight;

    /**
     * Keeps insertion order and drops duplicates; the one listener below is added only while the
     * listner field is still null.
     */
    private static Set<ActivityCompat.OnRequestPermissionsResultCallback> onRequestPermissionsResultListeners = new LinkedHashSet<>();

    public static void addOnRequestPermissionsResult(ActivityCompat.OnRequestPermissionsResultCallback listener) {
        onRequestPermissionsResultListeners.add(listener);
    }

    /**
     * Returns the set itself, so callers see and change the live listeners.
     */
    public static Set<ActivityCompat.OnRequestPermissionsResultCallback> getOnRequestPermissionsResultListeners() {
        return onRequestPermissionsResultListeners;
    }

    public static void requestPermission(final String permission, final String request_rational, final int callBack) {
        AppActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestPermission(permission, request_rational, callBack);
            }
        });
    }

    private static void _requestPermission(final String permission, final String request_rational, final int callBack) {
        // Retained before any path can reach send2Script, which releases it after the call.
        Cocos2dxLuaJavaBridge.retainLuaFunction(callBack);
        callBackInFlight = callBack;
        if (null == listner){
            listner = new ActivityCompat.OnRequestPermissionsResultCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {
                    if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
                        boolean result = false;
                        // Only the first result is read; every request made here asks for a single
                        // permission. An interrupted request brings empty arrays and fails.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            result = true;
                        }
                        send2Script(callBackInFlight, result ? "success" : "failed");
                    }
                }
            };
            addOnRequestPermissionsResult(listner);
        }

        if (ContextCompat.checkSelfPermission(AppActivity.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            // True once the user has denied the permission before; the request then waits for the
            // dialog's only button, OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(AppActivity.getCurrent(), permission)) {
                showMessageOKCancel(request_rational,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AppActivity.getCurrent(),
                                        new String[]{permission},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });
                // Stops the direct request below from also firing while the dialog is up.
                return;
            }
            ActivityCompat.requestPermissions(AppActivity.getCurrent(), new String[]{permission},
                    REQUEST_CODE_ASK_PERMISSIONS);
        }else{
            // Already granted: the answer goes out at once and the listener is not involved.
            send2Script(callBack, "success");
        }
    }

    private static void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(AppActivity.getContext(), AlertDialog.THEME_HOLO_LIGHT)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    private static void send2Script(final int handler, final String content){
        // A handler of 0 gets no call and no release.
        if( 0 != handler){
            Cocos2dxActivity.getCurrent().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, content);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                }
            });
        }
    }
}
