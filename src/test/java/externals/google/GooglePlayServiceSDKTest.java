/*
 * Checks Google sign-in through GooglePlayServiceSDK. authenticate opens an account chooser for a
 * result; a failed result shows an error dialog, and a chosen account yields the player reply on
 * its handler. The test then tries getToken, logout and getToken again. Android's AccountManager
 * is seeded with the account and its token. The token is fetched by an AsyncTask whose executor
 * the test replaces, so it can wait for the task. Replies reach Lua as "call <handler> <text>",
 * with the player sent as Base64 JSON.
 */
package externals.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServiceSDKTest {
    /**
     * Player replies are Base64 of UTF-8 JSON text.
     */
    private static JSONObject decode(String base64) throws Exception {
        return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8"));
    }

    @Test
    public void signsInThroughResolutionThenGivesPlayerAndToken() throws Exception {
        AppActivity activity = Host.start();
        GooglePlayServiceSDK.authenticate(24);
        Host.lua();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(19001, chooser.requestCode);
        // RESULT_FIRST_USER is neither OK nor cancelled, so the SDK must take its other-error
        // branch and show signin_other_error.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_FIRST_USER, null);
        Host.lua();
        assertEquals(activity.getString(com.capjoy.gearcraft.googleplay.R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        GooglePlayServiceSDK.authenticate(25);
        Host.lua();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Account account = new Account("ann@example.com", "com.google");
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(account);
        // The token is stored under the scope built from the client id that ConfigTest reads from
        // config, so getToken later finds tok-9 in AccountManager.
        accounts.setAuthToken(account, "audience:server:client_id:000000000000-placeholder.apps.googleusercontent.com", "tok-9");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        List<String> calls = Host.lua();
        String call = calls.get(calls.size() - 1);
        assertTrue(call, call.startsWith("call 25 "));
        // Skips the eight characters of "call 25 " to reach the Base64 player.
        JSONObject player = decode(call.substring(8));
        assertTrue(player.getBoolean("result"));
        // The user name must be the part of the account name before '@'.
        assertEquals("ann", player.getString("userName"));
        assertEquals("ann@example.com", player.getString("accountName"));
        assertEquals(player.getString("playerID"), decode(GooglePlayServiceSDK.getPlayerInfo()).getString("playerID"));
        assertTrue(GooglePlayServiceSDK.isAuthenticated());

        ExecutorService task = Executors.newSingleThreadExecutor();
        // Runs the AsyncTask on a real thread; shutting the executor down after the call lets
        // awaitTermination return once that task ends.
        ShadowPausedAsyncTask.overrideExecutor(task);
        GooglePlayServiceSDK.getToken(26);
        task.shutdown();
        assertTrue(task.awaitTermination(10, TimeUnit.SECONDS));
        // The finished task must not have entered Lua; its reply may appear only once Host.lua
        // runs the main thread's queue.
        assertFalse("Lua is entered on the GL thread only", ShadowLog.getLogsForTag("Lua").toString().contains("call 26"));
        assertTrue(Host.lua().contains("call 26 tok-9"));
        GooglePlayServiceSDK.logout();
        Host.lua();
        assertFalse(GooglePlayServiceSDK.isAuthenticated());
        GooglePlayServiceSDK.getToken(27);
        // List.contains compares whole entries, so after logout the reply must be exactly empty
        // text.
        assertTrue(Host.lua().contains("call 27 "));
    }
}
