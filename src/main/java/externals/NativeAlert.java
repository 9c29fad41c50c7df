/*
 * Shows a native two-button alert dialog for Lua and reports the choice to a Lua function. show
 * posts to the UI thread, where _show reads message, title, okLabel and cancelLabel from a JSON
 * string, retains the handler and builds the dialog. Its three exits each post one call to the GL
 * thread.
 */
package externals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

public class NativeAlert {
    private static final String TAG = NativeAlert.class.getSimpleName();

    /**
     * Missing keys become empty strings. The Lua handler gets "1" for the OK button or "0" for the
     * cancel button, the back key or a tap outside, called and then released on the GL thread.
     */
    private static void _show(final String dict, final int handler) {
        try {
            JSONObject obj = new JSONObject(dict);
            String message = obj.optString("message", "");
            String title = obj.optString("title", "");
            String okLabel = obj.optString("okLabel", "");
            String cancelLabel = obj.optString("cancelLabel", "");
            // Retained only after parsing succeeds; invalid JSON lands in the catch below before
            // this, so the handler is neither retained nor called.
            Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
            new AlertDialog.Builder(AppActivity.getCurrent(), AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(okLabel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Click listeners run on the UI thread, so the Lua call is
                                    // posted to the GL thread. A button click dismisses the dialog
                                    // without firing onCancel, so exactly one exit calls and
                                    // releases the handler.
                                    AppActivity.getCurrent().runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, "1");
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                                        }
                                    });
                                }
                            }).setNegativeButton(cancelLabel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppActivity.getCurrent().runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, "0");
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                                        }
                                    });
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    AppActivity.getCurrent().runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, "0");
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                                        }
                                    });
                                }
                            }).create()
                    .show();
        } catch (Exception e) {
            Log.d(TAG, "NativeAlert,error: "+e.getLocalizedMessage());
        }
    }

    /**
     * Returns at once; the answer reaches the handler later, when the user closes the dialog.
     */
    public static void show(final String dict, final int handler) {
        AppActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _show(dict, handler);
            }
        });
    }
}
