/*
 * Keeps one partial wake lock for the whole process, built lazily under a lock, which subclasses
 * of this intent service acquire and release through static calls.
 */
package com.drarelor.dailyaffirmations;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;

abstract public class WakeReminderIntentService extends IntentService
{
	public static final String
	LOCK_NAME_STATIC = "com.example.reminder.Static";
	private static PowerManager.WakeLock lockStatic = null;

	public static void acquireStaticLock(Context context)
	{

		// Acquires only while the lock is not held, so repeated calls do not stack.
		while(getLock(context) != null && !getLock(context).isHeld())
		{
			getLock(context).acquire();
		}
	}

	public static void releaseStaticLock(Context context)
	{
		// Releases until nothing is held, undoing every acquisition.
		while(getLock(context) != null && getLock(context).isHeld())
		{
			getLock(context).release();
		}
	}

	synchronized private static PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null) {
			PowerManager mgr=
					(PowerManager) context.getSystemService( Context.POWER_SERVICE);

			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME_STATIC);
		}

		return (lockStatic);
	}
	public WakeReminderIntentService(String name)
	{

		super(name);
	}
}
