/*
 * Schedules, cancels and checks one-shot local notifications from JSON commands sent by Lua, and
 * shows them when their alarm fires. call posts doCall to the UI thread, which dispatches on
 * "func" to add, remove or has. Each of these is keyed by an integer tag used as the PendingIntent
 * request code, so one tag maps to one alarm. When the alarm fires, the system delivers the
 * broadcast to onReceive, which stays silent while this app is in the foreground and otherwise
 * posts a notification that brings AppActivity forward.
 */
package externals;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

public class LocalNotification extends BroadcastReceiver {
	private static final String TAG = LocalNotification.class.getSimpleName();
	private static Cocos2dxActivity getContext() {
		return (Cocos2dxActivity) Cocos2dxActivity.getContext();
	}

	/**
	 * Extras take no part in PendingIntent matching, so a given tag always resolves to the same
	 * PendingIntent; FLAG_UPDATE_CURRENT replaces its extras with the new message.
	 */
	private static PendingIntent getPendingIntent(String message, int tag)
	{
		Intent i = new Intent(getContext().getApplicationContext(), LocalNotification.class);
		i.putExtra("notification_id", tag);
		i.putExtra("message", message);
		return PendingIntent.getBroadcast(getContext(), tag, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Any alarm already set for the tag is cancelled first, then a wake-up alarm is set at now
	 * plus interval seconds; for example an interval of 3600 fires one hour later. The int cast
	 * drops any fraction.
	 */
	private static void add(String message, float interval, int tag)
	{
		Log.v(TAG, "showLocalNotification");
		AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender;
		sender = getPendingIntent(null, tag);
		am.cancel(sender);
		sender = getPendingIntent(message, tag);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, (int)interval);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	
	private static void remove(int tag) {
		Log.v(TAG, "cancelLocalNotification");
		PendingIntent sender = getPendingIntent(null, tag);
		AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// AlarmManager.cancel leaves the PendingIntent in place, so has() would still find it.
		sender.cancel();
	}
	
	/**
	 * FLAG_NO_CREATE returns null instead of creating one, so this is true only while a
	 * PendingIntent for the tag exists.
	 */
	private static boolean has(int tag) {
		Log.v(TAG, "has");
		Intent i = new Intent(getContext().getApplicationContext(), LocalNotification.class);
		PendingIntent sender = PendingIntent.getBroadcast(getContext(), tag, i, PendingIntent.FLAG_NO_CREATE);
		return sender != null;
	}

	/**
	 * Get package name of this app while it is in the foreground, or "" otherwise
	 */
	private String getRunningAppName(Context context)
	{
		// Android 5 and later list only this app's own tasks, in the background too, so this app's
		// process importance tells instead.
		for (ActivityManager.RunningAppProcessInfo process : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
			// Foreground means this process, matched by pid, has IMPORTANCE_FOREGROUND.
			if (process.pid == android.os.Process.myPid() && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return context.getPackageName();
			}
		}
		return "";
	}

	/**
	 * Called when the pending intent is fired
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id defaults to 0.
		int notificationId = intent.getIntExtra("notification_id", 0);
		String message = intent.getStringExtra("message");
		if (getRunningAppName(context).equals(context.getPackageName()))
		{
			// app is running, skip
			Log.i("cocos2dx", "skip::" + message);
			return;
		}
		Intent activityIntent= new Intent(context, AppActivity.class);
		// Brings an existing AppActivity to the front instead of stacking a new one.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 is shared by every notification, and FLAG_UPDATE_CURRENT makes them all
		// point to this same launch intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		Resources res = context.getResources();
		// Icon and title are looked up by name, so resources named ic_launcher (mipmap) and
		// app_name (string) must exist.
		int app_icon = res.getIdentifier("ic_launcher", "mipmap", context.getPackageName());
		int app_name = res.getIdentifier("app_name", "string", context.getPackageName());
		String appName = context.getString(app_name);

		Bitmap appIcon= BitmapFactory.decodeResource(context.getResources(),app_icon);
		// Build Notification object
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(appName);
		builder.setContentText(message);
		builder.setSmallIcon(app_icon);
		builder.setLargeIcon(appIcon);
		builder.setTicker(message);
		// Tapping removes the notification, and DEFAULT_ALL uses the default sound, vibration and
		// lights.
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setContentIntent(pendingIntent);
		// finally build notification
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag serves as the notification id, so a later alarm with the same tag replaces a
		// notification still shown.
		manager.notify(notificationId, builder.build());
	}
	
	/**
	 * Expects JSON such as {"func":"add","message":"Come back","interval":60,"tag":3}; remove
	 * needs only tag, and has needs tag and handler. An unknown func is ignored, and a parse error
	 * or missing key is printed and dropped. It always returns true.
	 */
	private static boolean doCall(String dict) {
		try {
			JSONObject obj = new JSONObject(dict);
			String func = obj.getString("func");
			if ("add".equals(func)) {
				String message = obj.getString("message");
				int interval = obj.getInt("interval");
				int tag = obj.getInt("tag");
				add(message, interval, tag);
			}
			else if ("remove".equals(func)) {
				int tag = obj.getInt("tag");
				remove(tag);
			}
			else if ("has".equals(func)) {
				int tag = obj.getInt("tag");
				final int handler = obj.getInt("handler");
				final boolean exists = has(tag);
				// doCall runs on the UI thread; Lua is entered on the GL thread.
				getContext().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, exists ? "true" : "false");
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns true at once, before doCall runs, so the result never tells whether the command
	 * worked.
	 */
	public static boolean call(final String dict) {
		Log.i(TAG, "call: " + dict);
		Cocos2dxActivity.getCurrent().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doCall(dict);
			}
		});
		return true;
	}

}
