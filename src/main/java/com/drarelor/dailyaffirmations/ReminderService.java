package com.drarelor.dailyaffirmations;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;

/**
 * Started by the alarm. It shows the daily notification, rings or vibrates according to the ringer
 * mode, reschedules on API 19 and above, and then stops itself, once the sound has ended or the
 * stop action has silenced it.
 */
public class ReminderService extends Service
{
	public static final String ACTION_STOP_ALARM = "com.example.reminder.ReminderService.ACTION_STOP_ALARM";
	MediaPlayer mp;
	BroadcastReceiver mReceiver;
	boolean isVibrateStop = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// The stop action cancels the reminder notification and the sound. This receiver exists
		// only while the service is alive.
		mReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(ReminderActivity.ALARM_ID);
				
				if(mp!= null && mp.isPlaying()) 
				{
					mp.stop();
					mp.release();
					mp = null;
				}
				isVibrateStop  = true;
				stopSelf();
			}
		};
		registerReceiver(mReceiver, new IntentFilter(ACTION_STOP_ALARM));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mp != null) {
			mp.release();
			mp = null;
		}
		try {
			// unregisterReceiver throws if the receiver is not registered, so the error is caught.
			unregisterReceiver(mReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		showNotification();

		// Normal mode rings and vibrates, silent mode does neither, and vibrate mode only
		// vibrates. Any other mode keeps the previous isVibrateStop value.
		if(isAudioNormal())
		{
			playSound();
			isVibrateStop = false;
		} else if(isAudioSilent()) {
			isVibrateStop = true;
		} else if(isAudioVibrate()) {
			isVibrateStop = false;
		}

		if(!isVibrateStop) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 1000 ms (one second).
			vibrator.vibrate(1000);
		}
		// setExact fires only once, so tomorrow's alarm is set here. The id must stay ALARM_ID to
		// match DailyNotification.
		if(Build.VERSION.SDK_INT >= 19) {
		    DailyNotification.removeAlarm(this, ReminderActivity.ALARM_ID);
			DailyNotification.registerAlarm(this, ReminderActivity.ALARM_ID);			
		}
		// A ringing sound keeps the service until it ends, so the stop action can still reach it.
		if(mp == null) {
			stopSelf();
		}

		// START_NOT_STICKY means the system does not restart the service if it is killed.
		return START_NOT_STICKY;
	}
	public boolean isAudioNormal() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
	}

	public boolean isAudioSilent() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
	}

	public boolean isAudioVibrate() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
	}

	public void playSound() {
		Uri customUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// A player is created only when none exists. If MediaPlayer.create returns null, the next
		// call throws and the error is caught here.
		if(mp == null && customUri != null)
		{
			try
			{
				mp = MediaPlayer.create(this, customUri);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						stopSelf();
					}
				});
				mp.start();
			} catch (Exception es){
				System.out.println("Exception "+es.getMessage());
				es.printStackTrace();
			}
		}
	}

	public void showNotification() 
	{
		Intent notificationIntentAccept = new Intent(this, ReminderActivity.class);
		Intent notificationIntentCancel = new Intent(this, ReminderActivity.class);
		notificationIntentCancel.setAction(ReminderActivity.REMINDER_CANCEL);
		notificationIntentAccept.setAction(ReminderActivity.REMINDER_ACCEPT);
		long when = System.currentTimeMillis();
		NotificationCompat.Builder mNotifyBuilder;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationIntentAccept.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntentCancel.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Both PendingIntents use request code 0, but they differ in action, so the system keeps
		// them separate.
		PendingIntent pendingIntentAccept = PendingIntent.getActivity(this, 0, notificationIntentAccept, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pendingIntentCancel = PendingIntent.getActivity(this, 0, notificationIntentCancel, PendingIntent.FLAG_UPDATE_CURRENT);

		// Find Today Rowid
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The day of the year, from 1 to 366, is used as the author row id. For example, 1
		// February is day 32 and maps to row 32.
		int iTodayDatePos = cal.get(Calendar.DAY_OF_YEAR);
		DBAdapter db = new DBAdapter(this);
		FirstActivity.AuthorSayings today = db.selectAuthorSayings(iTodayDatePos);
		db.closeDB();
		
		mNotifyBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.notify)  // set the icon that status bar display.
		.setContentTitle("Today Affirmation")  // set the title of notification
		.setContentText(today.authorSayings)
		.setAutoCancel(true)
		.setWhen(when)
		.setTicker(getString(R.string.daily_1_title))
		.setContentIntent(pendingIntentAccept)
		.setPriority(NotificationCompat.PRIORITY_HIGH)
		.addAction (R.drawable.accept, "Accept",pendingIntentAccept)
		.addAction (R.drawable.cancel, "Cancel",pendingIntentCancel);

		// Uses the same id the stop receiver cancels; each new notification replaces the previous
		// one.
		notificationManager.notify(ReminderActivity.ALARM_ID, mNotifyBuilder.build());
	}

}
