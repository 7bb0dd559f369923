/*
 * Schedules the daily reminder alarm that broadcasts to OnAlarmReceiver at the hour and minute
 * saved in the package-named preferences, cancels it, and after a boot registers it again when the
 * reminder is switched on. registerAlarm and removeAlarm must use the same alarm id, because the
 * pending intent they build is matched by that request code and the receiver intent.
 */
package com.drarelor.dailyaffirmations;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class DailyNotification extends BroadcastReceiver
{
	public static final String INTENT_ALARM = "com.example.reminder.DailyNotification";
	static final String TAG = "DailyNotification";
	
	public static void registerAlarm(Context context,int alarmId)
	{
	    Calendar calendar = Calendar.getInstance();
	    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	    calendar.set(Calendar.HOUR_OF_DAY, pref.getInt(ReminderActivity.KEY_REMINDER_TIME_HOUR, 8));
	    calendar.set(Calendar.MINUTE, pref.getInt(ReminderActivity.KEY_REMINDER_TIME_MIN, 0));
	    calendar.set(Calendar.SECOND, 0);
	    
	    // A time already past today moves to tomorrow: at 9:30 with the default 8:00, the alarm is
	    // set for 8:00 the next day.
	    if(calendar.getTime().compareTo(new Date()) < 0)
	    	calendar.add(Calendar.DAY_OF_MONTH, 1);

	    Intent intent = new Intent(context, OnAlarmReceiver.class);
	    
	    // FLAG_UPDATE_CURRENT reuses the pending intent for this id, so registering again replaces
	    // the earlier alarm instead of adding a second one.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // Below API 19 the alarm repeats every day. From 19 on, setExact fires once and
	    // ReminderService schedules the next day.
	    if(Build.VERSION.SDK_INT < 19)
	    {
	    	alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	    } else {
	    	alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),pendingIntent);
	    }
	}

	public static void removeAlarm(Context context, int alarmId)
	{
	    Intent intent = new Intent(context, OnAlarmReceiver.class);
		// The same receiver intent and request code match the registered pending intent, which is
		// what lets cancel find the alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d(TAG, "onReceive");
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) 
 		{
 		    Log.d(TAG, "onReceive--Boot");
 			// Cancels first so that only one alarm for ALARM_ID remains.
 			removeAlarm(context, ReminderActivity.ALARM_ID);

 			SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
 			// The reminder counts as on when the preference was never saved.
 			boolean isReminderOn  = pref.getBoolean(ReminderActivity.KEY_REMINDER_ON, true);
 			if(isReminderOn) {
 				registerAlarm(context, ReminderActivity.ALARM_ID);
 			}
		}
	}
}
