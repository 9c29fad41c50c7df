/*
 * Checks that HelpshiftSDK, driven by JSON commands, opens the right Helpshift screens, answers
 * unread-count and rate-app requests on Lua handlers, and logs the commands it does not support.
 * Each command goes through call, which drains the main thread, then the Helpshift API thread's
 * queue, then the main thread again, and returns the next started activity. install sends init
 * this way before every test. open then has Robolectric build a returned screen, to show that it
 * comes up.
 */
package externals.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.Arrays;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftSDKTest {
    private AppActivity activity;

    /** Calls the SDK, runs its API thread's work and then the main thread's, and gives the screen started. */
    private Intent call(String dict) {
        HelpshiftSDK.call(dict);
        Host.lua();
        // Helpshift work waits on the looper of the thread named com.helpshift.api.runner; idling
        // it runs that work, and the second Host.lua runs whatever it posted back to the main
        // thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("com.helpshift.api.runner")) shadowOf(looper).idle();
        }
        Host.lua();
        // Null when the command started no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets Android create the started screen and checks that it came up. */
    private void open(Intent started) throws Exception {
        // Builds the started class by name, so Robolectric creates it with the same intent and
        // extras.
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so a screen that finishes itself during them fails
        // the check.
        assertFalse(Robolectric.buildActivity(screen, started).setup().get().isFinishing());
    }

    @Before
    public void install() {
        activity = Host.start();
        call("{\"func\":\"init\",\"apiKey\":\"0123456789abcdef0123456789abcdef\",\"domainName\":\"example.helpshift.com\","
                + "\"appID\":\"example_platform_20170101000000000-abcdefghijklmno\"}");
    }

    @Test
    public void showsScreensAndAnswersCounts() throws Exception {
        String support = "com.helpshift.support.activities.ParentActivity";
        Intent faqs = call("{\"func\":\"showFAQs\"}");
        assertEquals(support, faqs.getComponent().getClassName());
        open(faqs);
        Intent section = call("{\"func\":\"showFAQSection\",\"sectionPublishId\":\"12\"}");
        // Each show command must set its own support_mode: 2 here, 3 for a single FAQ and 1 for a
        // conversation.
        assertEquals(2, section.getIntExtra("support_mode", 0));
        assertEquals("12", section.getStringExtra("sectionPublishId"));
        Intent faq = call("{\"func\":\"showSingleFAQ\",\"publishId\":\"34\"}");
        assertEquals(3, faq.getIntExtra("support_mode", 0));
        assertEquals("34", faq.getStringExtra("questionPublishId"));
        Intent conversation = call("{\"func\":\"showConversation\"}");
        assertEquals(support + " 1", conversation.getComponent().getClassName() + " " + conversation.getIntExtra("support_mode", 0));
        Intent inbox = call("{\"func\":\"showInbox\"}");
        assertEquals("com.helpshift.campaigns.activities.ParentActivity", inbox.getComponent().getClassName());
        open(inbox);
        // showSingleFAQ without a publishId must start no screen.
        assertNull(call("{\"func\":\"showSingleFAQ\"}"));

        call("{\"func\":\"getCountOfUnreadMessages\",\"handler\":5}");
        String store = "market://details?id=game";
        // No app is registered for the market url yet, so handler 6 is answered 3 right away, just
        // as handler 5 gets 0 unread messages.
        call("{\"func\":\"showAlertToRateApp\",\"url\":\"" + store + "\",\"handler\":6}");
        // containsAll compares whole entries, so each handler must be answered with exactly that
        // text and then released.
        assertTrue(Host.lua().containsAll(Arrays.asList("call 5 0", "release 5", "call 6 3", "release 6")));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = app.activityInfo.name = "store";
        // Registers an activity for the market url, so the next rate-app request opens a screen
        // with a dialog.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), app);
        open(call("{\"func\":\"showAlertToRateApp\",\"url\":\"" + store + "\",\"handler\":7}"));
        // button2 is the dialog's negative button, which must answer handler 7 with 2.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertEquals("2", Host.reply(Host.lua(), 7));

        call("{\"func\":\"login\",\"identifier\":\"u1\",\"name\":\"Ann\",\"email\":\"ann@example.com\"}");
        call("{\"func\":\"setSDKLanguage\",\"lang\":\"fr\"}");
        call("{\"func\":\"pauseDisplayOfInAppNotification\",\"pauseInApp\":true}");
        call("{\"func\":\"logout\"}");
        // The four commands are only checked together: at least one of them must log a message
        // ending in unsupport.
        assertTrue(ShadowLog.getLogsForTag("HelpshiftSDK").stream().anyMatch(log -> log.msg.endsWith("unsupport")));
    }
}
