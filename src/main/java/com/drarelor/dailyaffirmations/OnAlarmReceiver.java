package com.drarelor.dailyaffirmations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the daily alarm set by DailyNotification. It keeps the CPU awake with the static wake
 * lock, which ReminderActivity releases, and starts ReminderService.
 */
public class OnAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		WakeReminderIntentService.acquireStaticLock(context);
		context.startService(new Intent(context, ReminderService.class));
	}
}
