/*
 * Tests the home screen, ReminderActivity. Each test starts with twelve rows 'Author i' / 'Saying
 * i' and with sound stored as off, so no player starts unless a test asks for one. The helpers
 * stand in for what the host does not do. swipe sends touch events and runs the flipper's slide-in
 * to its end. frames steps the drawer's scrolling. chooseMenu opens the side menu and taps an
 * entry. The tests cover the five-page window and its daily start position, date labels, swiping,
 * favourites, the side menu, the reminder time dialog and its alarm, the sound switch, share,
 * rate, the ad request, and DBAdapter's window and favourite rules. seed and giveDevice are also
 * used by the other test classes.
 */
package com.drarelor.dailyaffirmations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {
    /**
     * Month labels as the screen writes them, indexed by Calendar.MONTH, which is 0 for January.
     */
    static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JLY", "AUG", "SEP", "OCT", "NOV", "DEC"};

    Application app;
    SharedPreferences prefs;

    /** Stores n rows "Author i", "Saying i" through the app's DBAdapter. */
    static void seed(Context context, int n) {
        DBAdapter db = new DBAdapter(context);
        for (int i = 1; i <= n; i++) {
            // Rows get ids 1 to n in insert order, which the tests rely on when they take Saying i
            // to be row i.
            db.createAuthorRecords("Author " + i, "Saying " + i);
        }
        db.closeDB();
    }

    /** Gives the host what a device has: an ANDROID_ID, and a player that can decode the raining sound. */
    static void giveDevice(Context context) {
        // A fixed ANDROID_ID, so every run sees the same device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Registers a 2000 ms duration for the raw raining resource under its android.resource
        // URI. The host player can prepare only sources that have registered info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.raining)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application and database, so the rows are seeded
        // again for every test.
        seed(app, 12);
        giveDevice(app);
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // commit writes at once, so the flag is stored before start() builds the activity that
        // reads it.
        prefs.edit().putBoolean(ReminderActivity.KEY_REMINDER_SOUND_ON, false).commit();
    }

    ActivityController<ReminderActivity> start() {
        // setup runs the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(ReminderActivity.class).setup();
    }

    static void idle() {
        // Moves the main looper's clock on by one second, running whatever was posted or delayed
        // up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int image(ImageButton button) {
        // Returns the resource id the button's current drawable was created from, which is how the
        // tests tell the on and off icons apart.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Swipes across the shown page by dx, dy pixels as a finger would. The host does not animate a
     * ViewFlipper, so a page that moved has its slide-in run to the end here, as frames would.
     */
    static void swipe(ViewFlipper pages, int dx, int dy) {
        int before = pages.getDisplayedChild();
        View page = pages.getCurrentView();
        // Sends a down at (100,100) and one move by dx, dy with no up, so the page changes on the
        // move alone.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        // The slide-in is driven only when the page actually changed; a swipe that stayed put
        // leaves the animation alone.
        if (pages.getDisplayedChild() != before) {
            Animation slideIn = pages.getInAnimation();
            slideIn.setStartTime(0);
            // With a start time of 0, asking for the transformation at the full duration runs the
            // slide-in to its end in one step.
            slideIn.getTransformation(slideIn.getDuration(), new Transformation());
        }
    }

    /** Runs a second of frames; the host does not draw, so the drawer's slide is stepped here. */
    static void frames(ReminderActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // 60 steps of 16 ms come to about one second at 60 frames a second. Each computeScroll
        // call moves the drawer to where its scroller has reached.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** Opens the side menu with its button and taps the entry at position. */
    static void chooseMenu(ReminderActivity home, int position) {
        home.findViewById(R.id.iv_menu).performClick();
        frames(home);
        // The MENU_ID_ constants double as list positions in the drawer.
        shadowOf((ListView) home.findViewById(R.id.drawer)).performItemClick(position);
        frames(home);
    }

    @Test
    public void homeShowsFiveSayingsEndingAtTheStartPositionWithTodaysDate() {
        ReminderActivity home = start().get();
        ViewFlipper pages = home.findViewById(R.id.viewFlipper1);

        // Twelve rows and a fresh start give five pages, rows 1 to 5, with the last page shown.
        // Page 2 carries main_banner2.
        assertEquals(5, pages.getChildCount());
        assertEquals(4, pages.getDisplayedChild());
        assertEquals("Author 1", text(pages.getChildAt(0), R.id.tv_title));
        assertEquals("Saying 5", text(pages.getChildAt(4), R.id.tv_contents));
        assertEquals(R.drawable.main_banner2,
                shadowOf(pages.getChildAt(1).findViewById(R.id.main_banner).getBackground()).getCreatedFromResId());
        // The shown last page stands for today, so its labels match today's date and month.
        Calendar now = Calendar.getInstance();
        assertEquals("" + now.get(Calendar.DATE), text(home.getWindow().getDecorView(), R.id.date_label));
        assertEquals(MONTHS[now.get(Calendar.MONTH)], text(home.getWindow().getDecorView(), R.id.month_label));
    }

    @Test
    public void startPositionMovesOnOnceADayAndWrapsBackToFive() {
        // The stored day is set to yesterday with a start of 7. Opening on a new day moves the
        // start one on, to 8, so the pages run from Saying 4 to Saying 8.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Day 1 wraps to 365, so the stored day still differs from today in January.
        int yesterday = today == 1 ? 365 : today - 1;
        prefs.edit().putInt(ReminderActivity.KEY_REMINDER_CURRENT_DAY, yesterday)
                .putInt(ReminderActivity.KEY_REMINDER_SHOW_START, 7).commit();
        ViewFlipper pages = start().get().findViewById(R.id.viewFlipper1);
        assertEquals("Saying 8", text(pages.getChildAt(4), R.id.tv_contents));
        assertEquals("Saying 4", text(pages.getChildAt(0), R.id.tv_contents));

        // A second open on the same day keeps the start at 8.
        pages = start().get().findViewById(R.id.viewFlipper1);
        assertEquals("Saying 8", text(pages.getChildAt(4), R.id.tv_contents));

        // Row 12 is the last of twelve, so the next day wraps the start back to 5, the smallest
        // start that fills five pages, and stores 5.
        prefs.edit().putInt(ReminderActivity.KEY_REMINDER_CURRENT_DAY, yesterday)
                .putInt(ReminderActivity.KEY_REMINDER_SHOW_START, 12).commit();
        pages = start().get().findViewById(R.id.viewFlipper1);
        assertEquals("Saying 5", text(pages.getChildAt(4), R.id.tv_contents));
        assertEquals(5, prefs.getInt(ReminderActivity.KEY_REMINDER_SHOW_START, 0));
    }

    @Test
    public void anEarlierPageAtTheStartOfTheYearShowsLastDecember() {
        ReminderActivity home = start().get();
        // updateDate takes a page index. With day of year 2, page 1 falls in the previous year and
        // must read 29 DEC.
        home.mIntDayOfYear = 2;
        home.updateDate(1);
        assertEquals("29", text(home.getWindow().getDecorView(), R.id.date_label));
        assertEquals("DEC", text(home.getWindow().getDecorView(), R.id.month_label));
    }

    @Test
    public void swipeSlidesBetweenPagesWithinBothEnds() {
        ReminderActivity home = start().get();
        ViewFlipper pages = home.findViewById(R.id.viewFlipper1);
        // Marks row 4 as a favourite directly in the database, then reloads mAryFav so the screen
        // knows about it.
        new DBAdapter(app).createFavRecords(4);
        home.mAryFav = home.mDB.selectFavTableRecords();

        // A swipe right by 50 px goes back one page to row 4. The labels show yesterday, and the
        // button shows the remove icon because row 4 is a favourite.
        swipe(pages, 50, 0);
        assertEquals(3, pages.getDisplayedChild());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals("" + yesterday.get(Calendar.DATE), text(home.getWindow().getDecorView(), R.id.date_label));
        assertEquals(R.drawable.btn_del_fav, image((ImageButton) home.findViewById(R.id.btn_add_fav)));

        // A 30 px vertical part next to dx -50 leaves the page where it was.
        swipe(pages, -50, 30);
        assertEquals(3, pages.getDisplayedChild());
        swipe(pages, -50, 0);
        // From page 3 the first left swipe reaches 4, and the second does nothing at that end.
        swipe(pages, -50, 0);
        assertEquals(4, pages.getDisplayedChild());
        assertEquals(R.drawable.btn_add_fav, image((ImageButton) home.findViewById(R.id.btn_add_fav)));
        // Five right swipes from page 4 stop at 0; the last one does nothing there.
        for (int i = 0; i < 5; i++) {
            swipe(pages, 50, 0);
        }
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void favouriteButtonAddsAndRemovesAndTheFavoritesEntryShowsThem() {
        ReminderActivity home = start().get();
        ImageButton fav = home.findViewById(R.id.btn_add_fav);
        ViewFlipper pages = home.findViewById(R.id.viewFlipper1);

        // The shown page is row 5, so after the click the favourites screen holds that one saying.
        fav.performClick();
        assertEquals(R.drawable.btn_del_fav, image(fav));
        chooseMenu(home, ReminderActivity.MENU_ID_FAV);
        assertEquals(1, pages.getChildCount());
        assertEquals("Saying 5", text(pages.getChildAt(0), R.id.tv_contents));

        chooseMenu(home, ReminderActivity.MENU_ID_HOME);
        fav.performClick();
        assertEquals(R.drawable.btn_add_fav, image(fav));
        chooseMenu(home, ReminderActivity.MENU_ID_FAV);
        // Removing the only favourite leaves no pages and shows the empty-favourites label.
        assertEquals(0, pages.getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_no_favorite).getVisibility());
    }

    @Test
    public void swipingThroughSevenFavouritesReachesTheLast() {
        DBAdapter db = new DBAdapter(app);
        // Seven favourites are more than the home window's five pages, and all seven must be
        // reachable.
        for (int id = 1; id <= 7; id++) {
            db.createFavRecords(id);
        }
        ReminderActivity home = start().get();
        chooseMenu(home, ReminderActivity.MENU_ID_FAV);
        ViewFlipper pages = home.findViewById(R.id.viewFlipper1);
        // Six left swipes from page 0 reach the seventh page.
        for (int i = 0; i < 6; i++) {
            swipe(pages, -50, 0);
        }
        assertEquals(6, pages.getDisplayedChild());
        assertEquals("Saying 7", text(pages.getCurrentView(), R.id.tv_contents));
    }

    @Test
    public void sideMenuHighlightsTheShownScreenAndOpensOtherAppsAndAbout() {
        ActivityController<ReminderActivity> controller = start();
        ReminderActivity home = controller.get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        View menu = home.findViewById(R.id.side_menu);

        home.findViewById(R.id.iv_menu).performClick();
        frames(home);
        assertTrue(drawer.isDrawerOpen(menu));
        // The home entry is marked selected while the home screen is shown.
        assertTrue(home.mMenuData.get(ReminderActivity.MENU_ID_HOME).isSelected);
        // Back with the drawer open closes the drawer and keeps the activity. With the drawer
        // closed, back finishes it, as checked at the end.
        home.onBackPressed();
        frames(home);
        assertFalse(drawer.isDrawerOpen(menu));
        assertFalse(home.isFinishing());

        chooseMenu(home, ReminderActivity.MENU_ID_SEARCH_APPS);
        // This entry starts a view intent whose data is the store's apps page.
        assertEquals(Uri.parse("http://play.google.com/store/apps"), shadowOf(home).getNextStartedActivity().getData());

        chooseMenu(home, ReminderActivity.MENU_ID_ABOUT_US);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.about_us), shadowOf(about).getTitle());
        // The credit line in the about dialog starts a view intent from the home activity.
        about.findViewById(R.id.tv_freepik).performClick();
        assertEquals(Uri.parse("http://www.freepik.com"), shadowOf(home).getNextStartedActivity().getData());

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void reminderPickerStoresTheTimeAndReplacesTheAlarm() {
        ReminderActivity home = start().get();
        ImageButton reminder = home.findViewById(R.id.ibtn_set_reminder);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        reminder.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = picker.findViewById(R.id.reminder_time);
        // With no stored time the picker starts at 8:00 in 24-hour view.
        assertEquals(8, (int) time.getCurrentHour());
        assertEquals(0, (int) time.getCurrentMinute());
        assertTrue(time.is24HourView());
        time.setCurrentHour(21);
        time.setCurrentMinute(30);
        // Confirming stores the hour and minute and registers the alarm. idle runs anything that
        // step posted.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(21, prefs.getInt(ReminderActivity.KEY_REMINDER_TIME_HOUR, 0));
        assertEquals(30, prefs.getInt(ReminderActivity.KEY_REMINDER_TIME_MIN, 0));
        // Exactly one alarm must be set: one aimed at OnAlarmReceiver at the chosen 21:30.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(OnAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(R.drawable.btn_reminder_on, image(reminder));

        reminder.performClick();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        ((ToggleButton) picker.findViewById(R.id.tbtn_on)).setChecked(false);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean(ReminderActivity.KEY_REMINDER_ON, true));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(R.drawable.btn_reminder_off, image(reminder));
    }

    static void awaitPlaying(ReminderActivity home) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart (about 2 s), then fails unless the player is playing.
        for (int i = 0; i < 200 && (home.mp == null || !home.mp.isPlaying()); i++) {
            Thread.sleep(10);
        }
        assertTrue(home.mp.isPlaying());
    }

    @Test
    public void soundIsOnByDefaultSwitchesAndStopsWhenTheScreenLeaves() throws Exception {
        // The key is removed rather than set, so this checks the default, which is sound on.
        prefs.edit().remove(ReminderActivity.KEY_REMINDER_SOUND_ON).commit();
        ActivityController<ReminderActivity> controller = start();
        ReminderActivity home = controller.get();
        ImageButton sound = home.findViewById(R.id.ibtn_set_sound_on);
        awaitPlaying(home);
        assertTrue(home.mp.isLooping());
        assertEquals(R.drawable.btn_sound_on, image(sound));

        // Turning sound off drops the player to null, swaps the icon and stores false.
        sound.performClick();
        assertNull(home.mp);
        assertEquals(R.drawable.btn_sound_off, image(sound));
        assertFalse(prefs.getBoolean(ReminderActivity.KEY_REMINDER_SOUND_ON, true));

        sound.performClick();
        assertTrue(prefs.getBoolean(ReminderActivity.KEY_REMINDER_SOUND_ON, false));
        awaitPlaying(home);
        // Pausing the screen also drops the player.
        controller.pause();
        assertNull(home.mp);
    }

    @Test
    public void shareSendsTheStoreLinkAndTheShownSaying() {
        ReminderActivity home = start().get();
        home.findViewById(R.id.ibtn_share).performClick();

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the app's store link, a blank line, then 'author, saying' from the
        // shown page, row 5.
        assertEquals("https://play.google.com/store/apps/details?id=com.drarelor.dailyaffirmations\n\n"
                + "Author 5, Saying 5", share.getStringExtra(Intent.EXTRA_TEXT));

        // no favourite saved yet: the link alone
        chooseMenu(home, ReminderActivity.MENU_ID_FAV);
        // The favourites screen has no page yet, so only the link and the blank line are sent.
        home.findViewById(R.id.ibtn_share).performClick();
        share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.drarelor.dailyaffirmations\n\n",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedSayingLeavesOutAnEmptyOrTestAuthor() {
        ReminderActivity home = start().get();
        // A mixed-case 'TeSt' author and an empty author are both left out, so only the saying is
        // returned.
        home.mAryAuthors.get(4).authorName = "TeSt";
        assertEquals("Saying 5", home.getCurrentQuote());
        home.mAryAuthors.get(4).authorName = "";
        assertEquals("Saying 5", home.getCurrentQuote());
    }

    @Test
    public void rateOpensTheMarketWhenThePlayStoreIsInstalledElseTheWebPage() {
        ReminderActivity home = start().get();
        // With no store package installed, rate opens the web page. After com.android.vending is
        // installed, it opens a market URI.
        home.findViewById(R.id.ibtn_rate_us).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.drarelor.dailyaffirmations"),
                shadowOf(home).getNextStartedActivity().getData());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        home.findViewById(R.id.ibtn_rate_us).performClick();
        assertEquals(Uri.parse("market://details?id=com.drarelor.dailyaffirmations"),
                shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void adViewLoadsARequestForThisTestDevice() throws Exception {
        ReminderActivity home = start().get();
        AdView ad = (AdView) ((LinearLayout) home.findViewById(R.id.adView)).getChildAt(0);
        // Polls up to about 2 s, idling the main looper between tries, until the ad view has a
        // loaded request.
        for (int i = 0; i < 200 && ad.getLoadedRequest() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ad.getLoadedRequest().getTestDevices().contains("6d1a91cfb98e8096fb4401525ed08c74"));
    }

    @Test
    public void windowOfFiveRowsAndRepeatedFavouriteRules() {
        DBAdapter db = new DBAdapter(app);
        List<Integer> ids = new ArrayList<Integer>();
        // selectAllTableRecords(n) gives up to five rows ending at id n. 3 gives ids 1, 2, 3; 0
        // gives none; 12 gives 8 to 12.
        for (FirstActivity.AuthorSayings row : db.selectAllTableRecords(3)) {
            ids.add(row.id);
        }
        assertEquals(List.of(1, 2, 3), ids);
        assertTrue(db.selectAllTableRecords(0).isEmpty());
        assertEquals(8, db.selectAllTableRecords(12).get(0).id);

        assertTrue(db.createFavRecords(3) > 0);
        // Adding the same favourite id a second time returns -1 and stores nothing.
        assertEquals(-1, db.createFavRecords(3));
        assertEquals(1, db.selectFavTableRecords().size());
        db.closeDB();
    }
}
