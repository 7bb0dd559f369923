/*
 * Tests the path from the daily alarm to the reminder. DailyNotification registers an alarm aimed
 * at OnAlarmReceiver. The receiver takes the static wake lock and starts ReminderService. The
 * service posts today's notification, rings or vibrates according to the ringer mode, and sets the
 * next alarm. The notification's Accept and Cancel actions open ReminderActivity, which releases
 * the lock and removes the notification. The boot broadcast registers the alarm again, but only
 * while the reminder is on.
 */
package com.drarelor.dailyaffirmations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {
    Application app;
    SharedPreferences prefs;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The service plays the default notification URI, so the host player needs that source's
        // info, here 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the wake lock is static in the app: each test starts from a process that holds none
        ReflectionHelpers.setStaticField(WakeReminderIntentService.class, "lockStatic", null);
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarmsForOnAlarmReceiver() {
        // Checks that every scheduled alarm targets OnAlarmReceiver, then returns the list so
        // tests can count or inspect it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(OnAlarmReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return alarms.getScheduledAlarms();
    }

    ServiceController<ReminderService> runService(Intent intent) {
        // Creates the service and delivers one start with flags 0 and start id 1, as a
        // startService call would.
        return Robolectric.buildService(ReminderService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void dailyAlarmPostsTodaysSayingRingsAndSetsTomorrowsAlarm() {
        // 366 rows cover every day of the year, so the row for today's day of year exists.
        ReminderActivityTest.seed(app, 366);
        DailyNotification.registerAlarm(app, ReminderActivity.ALARM_ID);
        // Firing the alarm delivers its broadcast, and idling the looper runs OnAlarmReceiver.
        alarms.fireAlarm(alarmsForOnAlarmReceiver().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());
        // The host only records the started service, so it is built here from that intent.
        ServiceController<ReminderService> controller = runService(started);
        ReminderService service = controller.get();

        Notification shown = notifications.getNotification(ReminderActivity.ALARM_ID);
        Calendar today = Calendar.getInstance();
        assertEquals("Today Affirmation", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Saying " + today.get(Calendar.DAY_OF_YEAR),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Accept", shown.actions[0].title.toString());
        assertEquals("Cancel", shown.actions[1].title.toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // the service stays while the sound rings, so the stop action can reach it
        assertTrue(service.mp.isPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The sound's registered length is 1000 ms. After a second of looper time playback has
        // ended and the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service releases its player.
        controller.destroy();
        assertNull(service.mp);
        assertEquals(1, alarmsForOnAlarmReceiver().size());
        // The replacement alarm must lie in the future.
        assertTrue(alarmsForOnAlarmReceiver().get(0).getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void ringerModeDecidesSoundAndVibration() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // Silent gives no sound and no vibration, vibrate gives vibration only, and normal gives a
        // playing player.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ReminderService service = runService(new Intent()).get();
        assertNull(service.mp);
        assertFalse(shadowOf(vibrator).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        service = runService(new Intent()).get();
        assertNull(service.mp);
        assertTrue(shadowOf(vibrator).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        service = runService(new Intent()).get();
        assertTrue(service.mp.isPlaying());
    }

    @Test
    public void notificationAcceptOpensHomeCancelClosesAndEitherReleasesTheWakeLock() {
        ReminderActivityTest.seed(app, 12);
        ReminderActivityTest.giveDevice(app);
        prefs.edit().putBoolean(ReminderActivity.KEY_REMINDER_SOUND_ON, false).commit();

        // Calling the receiver directly takes the wake lock, which is the latest one PowerManager
        // created.
        new OnAlarmReceiver().onReceive(app, new Intent());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        runService(new Intent());
        // actions[0] is Accept; its pending intent's saved intent is used to open
        // ReminderActivity.
        Intent accept = shadowOf(notifications.getNotification(ReminderActivity.ALARM_ID).actions[0].actionIntent).getSavedIntent();
        ReminderActivity home = Robolectric.buildActivity(ReminderActivity.class, accept).setup().get();
        // Accept releases the lock and removes the notification, and the screen stays open.
        assertFalse(lock.isHeld());
        assertNull(notifications.getNotification(ReminderActivity.ALARM_ID));
        assertFalse(home.isFinishing());

        runService(new Intent());
        Intent cancel = shadowOf(notifications.getNotification(ReminderActivity.ALARM_ID).actions[1].actionIntent).getSavedIntent();
        // Only create is run, since on Cancel the activity is already finishing after create.
        ReminderActivity closed = Robolectric.buildActivity(ReminderActivity.class, cancel).create().get();
        assertNull(notifications.getNotification(ReminderActivity.ALARM_ID));
        assertTrue(closed.isFinishing());
    }

    @Test
    public void bootSetsTheDailyAlarmAgainOnlyWhenTheReminderIsOn() {
        // With no stored flag, a boot sets one alarm, so the reminder counts as on by default.
        // With the flag false, no alarm is set.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarmsForOnAlarmReceiver().size());

        prefs.edit().putBoolean(ReminderActivity.KEY_REMINDER_ON, false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarmsForOnAlarmReceiver().size());
    }

    @Test
    public void aReminderTimeAlreadyPastTodayFiresTomorrow() {
        // 00:00 is already past when the test runs, so the alarm must fall on tomorrow at 00:00.
        prefs.edit().putInt(ReminderActivity.KEY_REMINDER_TIME_HOUR, 0)
                .putInt(ReminderActivity.KEY_REMINDER_TIME_MIN, 0).commit();
        DailyNotification.registerAlarm(app, ReminderActivity.ALARM_ID);

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmsForOnAlarmReceiver().get(0).getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
    }
}
