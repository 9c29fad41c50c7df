/*
 * Bridges Lua calls to the Facebook SDK for link or photo sharing, login followed by a profile
 * fetch, friend lists and app invites. The share, authenticate and loadFriends entry points first
 * run init. That sets up the SDK once, creates the shared callback manager and routes activity
 * results into it. The entry points then move to the UI thread to show a dialog or start login.
 * Facebook callbacks hand their results back to Lua on the GL thread as strings. Sharing keeps one
 * retained handler in a static field, while authenticate and loadFriends each retain and release
 * their own.
 */
package externals.faceBook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Helper;


public class FaceBookSDK {
    private static final String TAG = FaceBookSDK.class.getSimpleName();

    //call back 
    private static int _scriptHandler = 0;

    /**
     * Created once in init. Share dialogs and the login manager register their callbacks on it,
     * and the activity-result listener feeds it, so no share or login outcome is delivered unless
     * init has run.
     */
    private static CallbackManager callbackManager;
    private static PreferenceManager.OnActivityResultListener activityResultListener;

    /**
     * Set only at the end of init, so a later call skips the SDK setup and does not add a second
     * activity-result listener.
     */
    private static boolean s_isInitialized = false;

    /**
     * One callback shared by every share dialog. It reports to whichever handler is in
     * _scriptHandler when the result arrives, as one of three fixed strings. It never releases
     * that handler, because doShare releases it only when a later share replaces it.
     */
    private static FacebookCallback<Sharer.Result> fbCall = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "facebook,share onSuccess");
            Cocos2dxActivity.getCurrent().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_scriptHandler, "didCompleteWithResults");
                }
            });
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "facebook,share onCancel");
            Cocos2dxActivity.getCurrent().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_scriptHandler, "didCancel");
                }
            });
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "facebook,share onError");
            Cocos2dxActivity.getCurrent().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_scriptHandler, "didFailWithError");
                }
            });
        }
    };

    /**
     * Setup that later calls skip. The SDK must be initialized before the callback manager exists,
     * and the listener must be registered so results from Facebook activities reach
     * callbackManager.
     */
    static public void init() {
        if (!s_isInitialized) {
            FacebookSdk.sdkInitialize(AppActivity.getContext().getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            activityResultListener = new PreferenceManager.OnActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);

                    return false;
                }
            };
            Cocos2dxHelper.addOnActivityResultListener(activityResultListener);

            // Read the deep link from the launch intent, otherwise fetch a deferred app link
            Uri targetUrl =
                    AppLinks.getTargetUrlFromInboundIntent(AppActivity.getContext(),
                            AppActivity.getCurrent().getIntent());
            // A link carried by the launch intent is only logged. The deferred lookup below runs
            // only when the intent has none, and its handler does nothing with the data.
            if (targetUrl != null) {
                Log.i("Activity", "App Link Target URL: " + targetUrl);
            } else {
                AppLinkData.fetchDeferredAppLinkData(AppActivity.getCurrent(),
                        new AppLinkData.CompletionHandler() {
                            @Override
                            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                            }
                        }
                );
            }

            // Set after every step above, so if one of them throws, the next call runs the whole
            // setup again.
            s_isInitialized = true;
        }
    }

    /**
     * Handler 0 means "no callback" and is skipped. Lua must be entered on the GL thread. The
     * handler is released after the call.
     */
    private static void send2Script(final int handler,final String content){
        if (handler != 0) {
            Cocos2dxActivity.getCurrent().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, content);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
                }
            });
        }
    }

    /**
     * dict is a JSON string of share options. Init and logging run on the calling thread, while
     * parsing and showing the dialog are deferred to the UI thread.
     */
    static public void  share(final String dict, final int handler) {
        Log.d(TAG, "facebook,call share: "+ dict);
        init();

        Cocos2dxActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doShare(dict, handler);
            }
        });
    }

    /**
     * Reads optional keys, and absent keys become null. A link share wins when both contentURL and
     * photo are present. For example, {"photo":"/sdcard/shot.png"} takes the photo branch and
     * decodes that file, while {"contentURL":"x","photo":"y"} ignores the photo.
     */
    static private void doShare(final String dict, final int handler) {
        try {
            JSONObject obj = new JSONObject(dict);
            String contentURL = obj.optString("contentURL", null);
            String imageURL = obj.optString("imageURL", null);
            String contentTitle = obj.optString("contentTitle", null);
            String contentDescription = obj.optString("contentDescription", null);

            String photo = obj.optString("photo", null);

            // With nothing to share, this returns before touching _scriptHandler, so Lua gets no
            // callback and the previous handler stays retained.
            if (contentURL == null && photo == null) {
                Log.d(TAG, "facebook,nothing to share");
                return;
            }

            // Only one share handler is retained at a time. The new one stays retained and stored
            // until a later share reaches this point.
            if (_scriptHandler != 0) {
                Cocos2dxLuaJavaBridge.releaseLuaFunction(_scriptHandler);
            }

            _scriptHandler = handler;
            Cocos2dxLuaJavaBridge.retainLuaFunction(_scriptHandler);
            // The cast assumes the current context is an Activity. A ClassCastException would fall
            // to the catch below with no callback.
            ShareDialog shareDialog = new ShareDialog((Activity) AppActivity.getContext());
            shareDialog.registerCallback(callbackManager, fbCall);

            if (contentURL != null) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(contentURL))
                        .setContentTitle(contentTitle)
                        .setContentDescription(contentDescription)
                        .setImageUrl(imageURL != null ? Uri.parse(imageURL) : null)
                        .build();
                shareDialog.show(content);
            } else {
                // decodeFile returns null for a missing or undecodable file. The new handler is
                // already retained and stored at that point, yet no dialog opens and no callback
                // fires.
                Bitmap image = BitmapFactory.decodeFile(photo);
                if (image == null) {
                    Log.d(TAG, "facebook,no exist: " + photo);
                    return;
                }
                SharePhoto sharePhoto = new SharePhoto.Builder()
                        .setBitmap(image)
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(sharePhoto)
                        .build();
                shareDialog.show(content);
            }

        } catch (Exception e) {
            Log.d(TAG, "facebook,error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Passes 1 to cb for a usable session, 0 for a cancel and -1 for an error. With an existing
     * token it calls cb at once, without showing login. Otherwise it registers a new callback on
     * the LoginManager singleton on every call and then starts a login that asks for three read
     * permissions.
     */
    static private void do_authenticate(final Helper.Callback cb) {
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            cb.execute(1);
                        }

                        @Override
                        public void onCancel() {
                            cb.execute(0);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d(TAG, "_authenticate,onError: " + exception.getMessage());
                            cb.execute(-1);
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(Cocos2dxActivity.getCurrent(),
                    Arrays.asList("public_profile", "user_friends", "email"));
        } else {
            cb.execute(1);
        }
    }

    /**
     * The handler is retained here on the calling thread before the move to the UI thread. It is
     * released after Lua is called, either in the GL-thread block for a successful login or by
     * send2Script otherwise.
     */
    static public void authenticate(final int handler) {
        init();
        Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
        Cocos2dxActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _authenticate(handler);
            }
        });
    }

    /**
     * On code 1 it fetches /me with a large picture. The payload then looks like
     * {"code":1,"userID":...,"tokenString":...,"result":raw JSON}, with "error" in place of
     * "result" when the Graph call fails. On cancel or error it sends only {"code":0} or
     * {"code":-1}.
     */
    static private void _authenticate(final int handler) {
        do_authenticate(new Helper.Callback() {
            @Override
            public boolean execute(final int code) {
                if (code == 1) {
                    Bundle bundle = new Bundle(1);
                    bundle.putString("fields", "id,name,email,picture.type(large)");
                    new GraphRequest(AccessToken.getCurrentAccessToken(),
                            "/me",
                            bundle,
                            HttpMethod.GET,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(final GraphResponse response) {
                                    Log.d(TAG, "_authenticate: result "
                                            + response.getRawResponse());
                                    // The payload is built on the GL thread, and the current token
                                    // is read again there rather than captured when the request
                                    // was made.
                                    Cocos2dxActivity.getCurrent().runOnGLThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    JSONObject obj = new JSONObject();
                                                    try {
                                                        obj.put("code", code);
                                                        obj.put("userID", AccessToken.getCurrentAccessToken().getUserId());
                                                        obj.put("tokenString", AccessToken.getCurrentAccessToken().getToken());
                                                        if (response.getError() == null) {
                                                            obj.put("result", response.getRawResponse());
                                                        } else {
                                                            obj.put("error", response.getError().toString());
                                                        }

                                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, obj.toString());
                                                        Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });
                                }
                            }).executeAsync();
                } else {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("code", code);
                        send2Script(handler, obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });



    }

    /**
     * Unlike authenticate, this does not retain the handler before moving to the UI thread,
     * because _loadFriends does that.
     */
    static public void loadFriends(final int handler) {
        init();
        Cocos2dxActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _loadFriends(handler);
            }
        });
    }

    static private void _loadFriends(final int handler) {

        // Retained on the UI thread, unlike authenticate. Both outcomes go through send2Script,
        // which releases it.
        Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
        do_authenticate(new Helper.Callback() {
            @Override
            public boolean execute(final int code) {
                if (code == 1) {
                    Bundle bundle = new Bundle(1);
                    // Friends get square pictures, while the profile fetch in _authenticate asks
                    // for large ones.
                    bundle.putString("fields", "id,name,email,picture.type(square)");
                    new GraphRequest(AccessToken.getCurrentAccessToken(),
                            "/me/friends",
                            bundle,
                            HttpMethod.GET,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(final GraphResponse response) {
                                    Log.d(TAG, "_loadFriends: result "
                                            + response.getRawResponse());
                                    // Built on the Graph callback's thread, and send2Script then
                                    // moves the Lua call to the GL thread. Unlike authenticate,
                                    // the payload carries no userID or token, only code plus
                                    // result or error.
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("code", code);
                                        if (response.getError() == null) {
                                            obj.put("result", response.getRawResponse());
                                        } else {
                                            obj.put("error", response.getError().toString());
                                        }
                                        send2Script(handler, obj.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).executeAsync();
                } else {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("code", code);
                        send2Script(handler, obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

    }

    /**
     * Only checks for a current token, without calling init, so it can be called before any other
     * entry point.
     */
    static public boolean isAuthenticated() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Returns true whatever the logout does.
     */
    static public boolean logOut() {
        LoginManager.getInstance().logOut();
        return true;
    }

    /**
     * Does not call init. When the invite dialog cannot be shown, it only logs, and the caller
     * gets no signal. An empty preview URL is passed as null, the same as a missing one.
     */
    static public void invite(final String appLinkUrl, final String previewImageUrl) {
        AppActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppInviteDialog.canShow()) {
                    String img = null;
                    if (previewImageUrl != null && previewImageUrl.length() > 0) {
                        img = previewImageUrl;
                    }
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(appLinkUrl)
                            .setPreviewImageUrl(img)
                            .build();
                    AppInviteDialog.show(AppActivity.getCurrent(), content);
                }else{
                    Log.d(TAG,"AppInviteDialog can not show");
                }

            }
        });

    }
    
    static public boolean canInvite(){
        return AppInviteDialog.canShow();
    }
}
