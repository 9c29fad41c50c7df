/*
 * Exercises FaceBookSDK under Robolectric: sharing links and photos, logging in, asking for the
 * user and friends, logging out and inviting. Facebook's screens never run. The test catches the
 * intent started for result and answers it with a protocol result built by the SDK. It then reads
 * the string the handler got through Host.reply.
 */
package externals.faceBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class FaceBookSDKTest {
    private AppActivity activity;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Binding the advertising-id service is made to fail during the SDK's startup.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Android creates the SDK's manifest provider, which initializes it, as the app starts.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.capjoy.gearcraft.googleplay.FacebookInitProvider");
        activity = Host.start();
    }

    /** Shares, then plays Facebook's screen: cancel, a post, or an error. */
    private String share(String dict, int handler, Bundle post, FacebookException error) {
        FaceBookSDK.share(dict, handler);
        Host.lua();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // The share screen's request code; the login screen later uses 64206.
        assertEquals(64207, dialog.requestCode);
        // An error makes the result RESULT_CANCELED and a post makes it RESULT_OK; the result
        // intent carries whichever of the two is given.
        shadowOf(activity).receiveResult(dialog.intent, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(dialog.intent, post, error));
        return Host.reply(Host.lua(), handler);
    }

    @Test
    public void sharesLogsInAndAsksTheGraph() throws Exception {
        String link = "{\"contentURL\":\"https://example.com/game\",\"contentTitle\":\"Play\"}";
        // A cancel, a post with an id and a network error map, in turn, to the three replies.
        assertEquals("didCancel", share(link, 31, null, new FacebookOperationCanceledException()));
        Bundle post = new Bundle();
        post.putString("post_id", "42");
        assertEquals("didCompleteWithResults", share(link, 32, post, null));
        assertEquals("didFailWithError", share(link, 33, null, new FacebookException("no network")));

        // Files that aren't images decode to null, as on Android.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File photo = new File(activity.getCacheDir(), "shot.png");
        // A real 8 by 8 PNG, so the photo decodes and the share reaches the screen.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Without the Facebook app, the SDK's screen answers a photo share with an error.
        assertEquals("didFailWithError", share("{\"photo\":\"" + photo + "\"}", 34, null, new FacebookException("no app")));

        // A missing photo file and a dict with neither link nor photo start no screen.
        FaceBookSDK.share("{\"photo\":\"/no/such.png\"}", 35);
        FaceBookSDK.share("{\"contentTitle\":\"Play\"}", 36);
        Host.lua();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        assertFalse(FaceBookSDK.isAuthenticated());
        FaceBookSDK.authenticate(41);
        Host.lua();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(64206, login.requestCode);
        // A canceled login answers with code 0.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Host.lua().contains("call 41 {\"code\":0}"));

        // Setting a current token is enough for isAuthenticated, with no login screen.
        AccessToken.setCurrentAccessToken(new AccessToken("tok-5", "1234567890", "user-5", null, null, null, null, null));
        assertTrue(FaceBookSDK.isAuthenticated());
        FaceBookSDK.authenticate(42);
        // With a token, authenticate answers code 1 with the token's user id and token string,
        // plus an error field.
        JSONObject me = new JSONObject(Host.reply(Host.awaitLua("call 42"), 42));
        assertEquals(1, me.getInt("code"));
        assertEquals("user-5", me.getString("userID"));
        assertEquals("tok-5", me.getString("tokenString"));
        assertTrue(me.has("error"));
        FaceBookSDK.loadFriends(43);
        JSONObject friends = new JSONObject(Host.reply(Host.awaitLua("call 43"), 43));
        // Friends also come back with code 1 and an error field.
        assertTrue(friends.getInt("code") == 1 && friends.has("error"));

        FaceBookSDK.logOut();
        assertFalse(FaceBookSDK.isAuthenticated());
        assertFalse(FaceBookSDK.canInvite());
        // After logout, invite starts no screen.
        FaceBookSDK.invite("https://example.com/app", "");
        Host.lua();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
