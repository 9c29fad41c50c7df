/*
 * Drives LocalNotification.call with JSON commands (add, has, remove) and checks what reaches
 * AlarmManager, NotificationManager and Lua. The running tasks and the process importance are
 * faked to show that a fired alarm posts a notification only when the app isn't in the foreground.
 */
package externals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import java.util.Collections;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Schedules tag 7 for 90 seconds ahead; tag 7 is also the id the notification is looked up by
     * below.
     */
    private static final String ADD = "{\"func\":\"add\",\"message\":\"Your crops are ready\",\"interval\":90,\"tag\":7}";

    /** As Android 5 and later: the app's own task is listed, in the background too. */
    private static void appProcess(Context context, int importance) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, AppActivity.class);
        shadowOf(am).setTasks(Collections.singletonList(task));
        // Importance is the only thing that differs between the foreground and background cases.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void alarmSetAskedRemovedAndFired() {
        AppActivity activity = Host.start();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        long before = System.currentTimeMillis();
        LocalNotification.call(ADD);
        LocalNotification.call("{\"func\":\"has\",\"tag\":7,\"handler\":2}");
        LocalNotification.call("{\"func\":\"has\",\"tag\":8,\"handler\":3}");
        // "has" answers true for a scheduled tag and false for an unknown one, each through its
        // own handler.
        assertTrue(Host.lua().containsAll(java.util.Arrays.asList("call 2 true", "call 3 false")));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // 90 seconds is 90000 ms after the time taken just before the call; 2000 ms of slack
        // covers the call's own run time.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 90000) < 2000);

        appProcess(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        shadowOf(am).fireAlarm(alarm);
        Host.lua();
        // With the app in the foreground, the alarm posts nothing.
        assertEquals(0, shadowOf(nm).size());

        LocalNotification.call(ADD);
        Host.lua();
        // The alarm is added again, then fired with the process cached instead of in front.
        appProcess(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        Host.lua();
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Game", shadowOf(n).getContentTitle().toString());
        assertEquals("Your crops are ready", shadowOf(n).getContentText().toString());
        // The notification uses the app's own icon as its small icon.
        assertEquals(activity.getApplicationInfo().icon, n.getSmallIcon().getResId());

        LocalNotification.call("{\"func\":\"remove\",\"tag\":7}");
        LocalNotification.call("{\"func\":\"has\",\"tag\":7,\"handler\":4}");
        // Malformed JSON; since tag 7 was removed, finding zero scheduled alarms shows this call
        // added none.
        LocalNotification.call("{\"func\":\"add\"");
        assertTrue(Host.lua().contains("call 4 false"));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }
}
