/*
 * Shows a pager of daily sayings loaded through DBAdapter, with a side drawer that switches
 * between a home view (a run of records ending at today) and a favourites view, plus controls for
 * a daily reminder alarm, a looping background sound, sharing and rating. onCreate first stops any
 * ringing reminder by broadcast, then either quits for the cancel action or builds the ad, drawer
 * menu and pages; initUI reads preferences, loads favourites, builds the home pages and
 * re-registers the alarm. Touches on each page drive ViewFlipper swipes, and their animation-end
 * callbacks refresh the date label and favourite button. The displayed child of mViewFlipper
 * indexes mAryAuthors in mode 0 and mAryFav in mode 1, so each list must match the pages currently
 * added.
 */
package com.drarelor.dailyaffirmations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderActivity extends Activity implements View.OnTouchListener,
        DrawerLayout.DrawerListener, View.OnClickListener {

    /**
     * Used both as the alarm id given to DailyNotification and as the notification id that
     * clearNotification cancels.
     */
    public static final int ALARM_ID = 22334;
    private DrawerLayout mDrawerLayout;
    RelativeLayout mLayoutMenuContainer;
    MenuAdapter adpMenu;
    /**
     * Backs adpMenu; initMenu fills it in the order home, favourite, other apps, about us, so list
     * positions equal the MENU_ID_ constants that onDrawerClosed switches on.
     */
    ArrayList<SideMenuItem> mMenuData = new ArrayList<SideMenuItem>();
    ListView mListMenu;
    /**
     * Set by a menu item click and consumed in onDrawerClosed, so the chosen action runs only once
     * the drawer has finished closing after a click; onDrawerOpened clears it.
     */
    boolean isSelectedItem = false;
    ViewFlipper mViewFlipper;
    static final int MENU_ID_HOME = 0;
    static final int MENU_ID_FAV = 1;
    static final int MENU_ID_SEARCH_APPS = 2;
    static final int MENU_ID_ABOUT_US = 3;
    /**
     * Position of the last clicked menu item, read by onDrawerClosed.
     */
    int iIndexMenuItem = 0;
    /**
     * Number of pages in mViewFlipper; showHome and showFavorite reset it to the size of the list
     * they load, and the swipe code uses it as the upper bound.
     */
    int mIntMaxPageNum = 4;
    /**
     * Day of year captured by showHome; updateDate treats the last page as this day.
     */
    int mIntDayOfYear = 4;
    /**
     * Day of year of the displayed page, computed by updateDate.
     */
    int mIntCalcDate = 4;
    /**
     * Page banners, picked by page index modulo 4, so the fifth page reuses the first banner.
     */
    static final int[] BANNER_RES_IDS = new int[]{
            R.drawable.main_banner1, R.drawable.main_banner2,
            R.drawable.main_banner3, R.drawable.main_banner4,
    };
    /**
     * In pixels; a swipe needs more horizontal travel than this and no more vertical drift than
     * this.
     */
    static final int SWIPE_MIN_DISTANCE = 20;
    boolean isSoundOn = false;
    MediaPlayer mp;
    boolean isReminderOn = false;
    static final String REMINDER_CANCEL = "REMINDER_CANCEL";
    static final String REMINDER_ACCEPT = "REMINDER_ACCEPT";

    /**
     * Coordinates recorded on ACTION_DOWN; lastX and lastY hold the latest ACTION_MOVE position.
     */
    int firstX;
    int firstY;
    int lastX;
    int lastY;
    /**
     * True from the start of a flip until its in-animation ends; while true every move event is
     * swallowed, so one drag cannot flip twice.
     */
    boolean isFlipping;
    Animation slideLeftIn;
    Animation slideLeftOut;
    Animation slideRightIn;
    Animation slideRightOut;
    TextView mTvLabelDate;
    TextView mTvLabelMonth;
    ImageButton mIbtnReminderOn;
    ImageButton mIbtnSoundOn;
    ImageButton mIbtnAddFav;
    /**
     * Opened in onCreate with the package name as file name, so it is null for the cancel launch
     * that finishes early.
     */
    SharedPreferences mPref;
    static final String KEY_REMINDER_TIME_HOUR = "KEY_REMINDER_TIME_HOUR";
    static final String KEY_REMINDER_TIME_MIN = "KEY_REMINDER_TIME_MIN";
    static final String KEY_REMINDER_ON =  "KEY_REMINDER_ON";
    static final String KEY_REMINDER_SOUND_ON =  "KEY_SOUND_ON";
    /**
     * Stores the day of year on which showHome last advanced the start position.
     */
    static final String KEY_REMINDER_CURRENT_DAY =  "KEY_REMINDER_CURRENT_DAY";
    /**
     * Stores the record position passed to selectAllTableRecords; showHome defaults it to 5.
     */
    static final String KEY_REMINDER_SHOW_START =  "KEY_REMINDER_SHOW_START";
    static final String TAG = "ReminderActivity";
    int mCurrentViewMode = 0; // 0: Home, 1: Fav
    /**
     * Records shown in home mode, one per page, in flipper order.
     */
    ArrayList<FirstActivity.AuthorSayings> mAryAuthors = new ArrayList<FirstActivity.AuthorSayings>();
    DBAdapter mDB;
    /**
     * Reloaded from the database after every add or delete, so isFavoriteSayings always checks the
     * stored set.
     */
    ArrayList<FavoriteSayings> mAryFav = new ArrayList<FavoriteSayings>();
    TextView mTvNoFav;
    LinearLayout mAdLayout;
    AdView mAdView;

    /**
     * Any message closes the drawers; senders delay it by 200 ms so the new highlight on a clicked
     * item shows before the drawer slides shut.
     */
    Handler mHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mDrawerLayout.closeDrawers();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the cancel check so it also runs when the activity finishes at once.
        WakeReminderIntentService.releaseStaticLock(this);

        // Stops a ringing reminder whichever way the activity was opened; onNewIntent sends the
        // same broadcast for relaunches.
        Intent intent = new Intent(ReminderService.ACTION_STOP_ALARM);
        sendBroadcast(intent);

        // Quit when cancel was clicked from notification
        if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(REMINDER_CANCEL)){
            // The layout is never set on this path, so no view field is assigned before finish.
            clearNotification();
            finish();
        } else {

            setContentView(R.layout.activity_reminder);
            mAdLayout = (LinearLayout)findViewById(R.id.adView);
            // Built in code and added to the container view; onPause, onResume and onDestroy
            // forward the matching lifecycle calls to it.
            mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            mAdLayout.addView(mAdView);

            // Waits 2 seconds on a worker thread, then loads the ad on the UI thread, because
            // AdView is a view and must be touched there.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    SystemClock.sleep(2000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String android_id = Settings.Secure.getString(
                                    getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            // The hashed, lowercased device id is passed to addTestDevice for the
                            // request.
                            String deviceId = md5(android_id).toLowerCase();
                            AdRequest.Builder adReq = new AdRequest.Builder();
                            adReq.addTestDevice(deviceId);
                            mAdView.loadAd(adReq.build());
                        }
                    });

                }
            }).start();

            mTvLabelDate = (TextView) findViewById(R.id.date_label);
            mTvLabelMonth = (TextView) findViewById(R.id.month_label);
            mTvNoFav = (TextView) findViewById(R.id.tv_no_favorite);
            mViewFlipper =  (ViewFlipper) findViewById(R.id.viewFlipper1);
            slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left);
            slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_left);
            slideRightIn = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_right);
            slideRightOut = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);
            mIbtnReminderOn = (ImageButton) findViewById(R.id.ibtn_set_reminder);
            mIbtnSoundOn = (ImageButton) findViewById(R.id.ibtn_set_sound_on);
            mIbtnAddFav = (ImageButton) findViewById(R.id.btn_add_fav);
            findViewById(R.id.iv_menu).setOnClickListener(this);
            mIbtnReminderOn.setOnClickListener(this);
            mIbtnSoundOn.setOnClickListener(this);
            mIbtnAddFav.setOnClickListener(this);
            findViewById(R.id.ibtn_share).setOnClickListener(this);

            findViewById(R.id.ibtn_rate_us).setOnClickListener(this);
            mPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // initMenu wires the drawer fields that onClick and onBackPressed use; initUI then
            // loads preferences and builds the pages.
            initMenu();
            initUI();
        }

    }


    /**
     * Digests the bytes of s in the platform default charset and writes each byte as two lowercase
     * hex digits, so the 16-byte MD5 result becomes 32 characters. If MD5 is unavailable the empty
     * string is returned. A null s throws a NullPointerException at getBytes.
     */
    public static final String md5(final String s) {
        String ret = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The mask turns the signed byte into 0 to 255; for byte -1 it gives 255, which is
                // "ff", whereas toHexString(-1) alone would give "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits, so byte 10 gives "a", which becomes "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            ret = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return ret;
    }


    @Override
    protected void onPause() {

        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
        // Releases the player whenever the activity leaves the foreground; onResume starts a new
        // one if sound is still on.
        stopSound();
    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
        if(isSoundOn){
            playSound();
        }

        // Either reminder action means the user came from the notification, so it is cancelled on
        // every resume with such an intent.
        if(getIntent() != null && getIntent().getAction() != null
                && (getIntent().getAction().equals(REMINDER_CANCEL) ||
                  getIntent().getAction().equals(REMINDER_ACCEPT))){
            clearNotification();
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    public void initUI(){

        // Both flags default to true when nothing is stored, so a fresh install starts with
        // reminder and sound on.
        isReminderOn = mPref.getBoolean(KEY_REMINDER_ON, true);
        isSoundOn = mPref.getBoolean(KEY_REMINDER_SOUND_ON, true);
        mIbtnReminderOn.setImageResource(isReminderOn ? R.drawable.btn_reminder_on : R.drawable.btn_reminder_off);
        mIbtnSoundOn.setImageResource(isSoundOn ? R.drawable.btn_sound_on : R.drawable.btn_sound_off);

        mDB = new DBAdapter(ReminderActivity.this);
        mAryFav  = mDB.selectFavTableRecords();
        showHome();

        // Removing before registering leaves at most one alarm under ALARM_ID and makes it pick up
        // the latest stored time.
        DailyNotification.removeAlarm(this, ALARM_ID);
        if(isReminderOn){
            DailyNotification.registerAlarm(this, ALARM_ID);
        }


    }

    /**
     * Maps a zero-based Calendar.MONTH value to a three-letter label, such as 4 to "MAY"; values
     * outside 0 to 11 give the empty string.
     */
    public String getMonthString(int aMonth){
        String strMonth = "";
        switch (aMonth){
            case 0 : strMonth = "JAN";
                break;
            case 1 : strMonth = "FEB";
                break;
            case 2 : strMonth = "MAR";
                break;
            case 3 : strMonth = "APR";
                break;
            case 4 : strMonth = "MAY";
                break;
            case 5 : strMonth = "JUN";
                break;
            case 6 : strMonth = "JLY";
                break;
            case 7 : strMonth = "AUG";
                break;
            case 8 : strMonth = "SEP";
                break;
            case 9 : strMonth = "OCT";
                break;
            case 10 : strMonth = "NOV";
                break;
            case 11 : strMonth = "DEC";
                break;
        }
        return  strMonth;
    }

    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ALARM_ID);
    }

    public void initMenu(){
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 5);
        mDrawerLayout.setOnTouchListener(this);
        mDrawerLayout.setDrawerListener(this);

        mListMenu = (ListView) findViewById(R.id.drawer);
        mLayoutMenuContainer = (RelativeLayout) findViewById(R.id.side_menu);
        // The adapter wraps mMenuData itself, so the four items added below are visible once
        // setAdapter runs.
        adpMenu =  new MenuAdapter(this, R.layout.menu_item, mMenuData);
        SideMenuItem home = new SideMenuItem(R.drawable.ic_menu_home, R.drawable.ic_menu_select_home, getString(R.string.menu_label_home));
        SideMenuItem favorite = new SideMenuItem(R.drawable.ic_menu_favorite, R.drawable.ic_menu_select_favorite, getString(R.string.menu_label_show_favorite));
        SideMenuItem otherApps = new SideMenuItem(R.drawable.ic_menu_other_apps, R.drawable.ic_menu_select_other_apps, getString(R.string.menu_label_try_other_apps));
        SideMenuItem aboutUs = new SideMenuItem(R.drawable.ic_menu_about_us, R.drawable.ic_menu_select_about_us, getString(R.string.menu_label_about_us));

        // Home starts highlighted, matching mCurrentViewMode 0 set by showHome.
        home.isSelected = true;
        mMenuData.add(home);
        mMenuData.add(favorite);
        mMenuData.add(otherApps);
        mMenuData.add(aboutUs);

        mListMenu.setAdapter(adpMenu);
        mListMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // Only records the choice and schedules the drawer close; the action itself runs
                // in onDrawerClosed.
                isSelectedItem = true;
                mHandler.sendEmptyMessageDelayed(0, 200);
                iIndexMenuItem = position;
                selectOnMenuItem(position);
            }
        });
    }

    /**
     * Clears every flag, then sets the one at pos, so exactly one item is highlighted; pos must be
     * 0 to 3 or get throws. onClick passes mCurrentViewMode, so opening the drawer highlights the
     * current view.
     */
    public void selectOnMenuItem(int pos){
        for (SideMenuItem each : mMenuData){
            each.isSelected = false;
        }
        mMenuData.get(pos).isSelected = true;
        adpMenu.notifyDataSetChanged();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears the menu but returns true, so the activity still reports a menu.
        menu.clear();
        return true;
    }


    /**
     * Runs the action for the item picked before closing. Home and favourites rebuild only when
     * the mode actually changes, and the favourites view opens at its first page; the other two
     * items act every time.
     */
    @Override
    public void onDrawerClosed(View drawerView)
    {
        if(isSelectedItem){
            isSelectedItem = false;

            switch (iIndexMenuItem){

                case MENU_ID_HOME:
                    if(mCurrentViewMode != 0){
                        showHome();
                    }
                    break;

                case MENU_ID_FAV :
                    if(mCurrentViewMode != 1){
                        showFavorite(0);
                    }

                    break;
                case MENU_ID_SEARCH_APPS :
                    goToPlayStore();
                    break;

                case MENU_ID_ABOUT_US :
                    showAboutDlg();
                    break;

            }
        }

    }


    @Override
    public void onDrawerOpened(View drawerView) {
        isSelectedItem = false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        Log.d(TAG, "dana---onDrawerSlide");
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        Log.d(TAG, "dana---onDrawerSlide");

    }


    /**
     * Handles three sources. On the drawer layout it forwards events to the menu list while the
     * drawer is open. On each page's scroll view and root layout it tracks a drag and flips pages.
     * Returning true consumes the event; false lets the view handle it normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()){
            case R.id.drawer_layout : {
                if (mDrawerLayout.isDrawerOpen(mLayoutMenuContainer)) {
                    // Converts 60 dp to pixels for this screen and shifts the event up by that
                    // much before giving it to mListMenu; each forwarded event also schedules a
                    // drawer close 200 ms later.
                    float yOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                    event.setLocation(event.getX(), event.getY() - yOffset);
                    mListMenu.onTouchEvent(event);
                    mHandler.sendEmptyMessageDelayed(0, 200);
                    return true;
                }

                break;
            }
            case R.id.scrollView1 :
            case R.id.root_layout: {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN : {
                        firstX = (int)event.getX();
                        firstY = (int)event.getY();
                        // The root layout consumes ACTION_DOWN so it keeps receiving the moves
                        // that follow; the scroll view returns false so it can still scroll.
                        if(v.getId() == R.id.root_layout){
                            return true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE : {
                        if(!isFlipping){
                            lastX = (int)event.getX();
                            lastY = (int)event.getY();
                            Log.d(TAG, "Dana---OffsetY = " + Math.abs(lastY - firstY));
                            // Only treat mostly horizontal moves as a swipe
                            if(Math.abs(lastY - firstY) >= 0
                                    && Math.abs(lastY - firstY) <= SWIPE_MIN_DISTANCE){
                                int iCurPageNum = mViewFlipper.getDisplayedChild();
                                // Finger moved left by more than 20 pixels: show the next page
                                // unless already on the last. For example firstX 300 and lastX 270
                                // give 30, which is over 20.
                                if(firstX - lastX > SWIPE_MIN_DISTANCE){
                                    if(mIntMaxPageNum  - 1 > iCurPageNum){
                                        Log.d(TAG, "Dana---swipe---next");
                                        isFlipping = true;
                                        mViewFlipper.setInAnimation(slideLeftIn);
                                        mViewFlipper.setOutAnimation(slideLeftOut);
                                        mViewFlipper.showNext();
                                        // When the slide-in ends, isFlipping is cleared and the
                                        // date and favourite button are refreshed for the page now
                                        // shown.
                                        slideLeftIn.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                isFlipping = false;
                                                // updateDate takes a one-based page count, so the
                                                // zero-based child index is increased by one.
                                                int iPos = mViewFlipper.getDisplayedChild() + 1;
                                                updateDate(iPos);
                                                updateFavButton();
                                            }
                                        });

                                        return true;
                                    }

                                } else if(lastX - firstX > SWIPE_MIN_DISTANCE){
                                    if(iCurPageNum > 0 ){
                                        isFlipping = true;
                                        Log.d(TAG, "Dana---swipe---prev");
                                        mViewFlipper.setInAnimation(slideRightIn);
                                        mViewFlipper.setOutAnimation(slideRightOut);
                                        mViewFlipper.showPrevious();
                                        slideRightIn.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                isFlipping = false;
                                                int iPos = mViewFlipper.getDisplayedChild() + 1;
                                                updateDate(iPos);
                                                updateFavButton();
                                            }
                                        });

                                        return true;
                                    }

                                }
                            }


                            // The root layout consumes moves that did not flip; the scroll view
                            // lets them through so it can scroll.
                            if(v.getId() == R.id.root_layout){
                                return true;
                            }

                        } else {
                            // Moves during a running flip are consumed so no further flip starts.
                            return  true;
                        }


                        break;
                    }

                }

                break;
            }
        }
        return false;
    }

    /**
     * Takes the author id of the displayed page from mAryAuthors in home mode or from mAryFav
     * otherwise, and shows the delete icon if that author is already a favourite.
     */
    public void updateFavButton(){
        int iPos =  mViewFlipper.getDisplayedChild();
        int iAuthorId = mCurrentViewMode == 0 ? mAryAuthors.get(iPos).id : mAryFav.get(iPos).authorId;
        mIbtnAddFav.setImageResource(isFavoriteSayings(iAuthorId) ? R.drawable.btn_del_fav : R.drawable.btn_add_fav);
    }

    /**
     * Linear scan of mAryFav by author id; the first match returns true, so duplicate ids do not
     * change the answer.
     */
    public boolean isFavoriteSayings(int aAuthorId){
        boolean found  = false;
        for(FavoriteSayings eachFav : mAryFav){
            if(eachFav.authorId == aAuthorId){
                found = true;
                break;
            }
        }
        return  found;
    }

    /**
     * aCnt is the one-based page, and the last page maps to mIntDayOfYear. For 5 pages on day 100,
     * page 3 gives 100 - (5 - 3) = 98. The current-year Calendar is lenient by default, so a day
     * of 0 rolls back to the last day of the previous year.
     */
    public void updateDate(int aCnt){
        mIntCalcDate = mIntDayOfYear - (mIntMaxPageNum  - aCnt);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR, mIntCalcDate);
        int iDate = cal.get(Calendar.DATE);
        int iMonth = cal.get(Calendar.MONTH);
        mTvLabelDate.setText(""+iDate);
        mTvLabelMonth.setText("" + getMonthString(iMonth));
    }

    public void storeSoundOn(boolean isOn){
        SharedPreferences.Editor et = mPref.edit();
        et.putBoolean(KEY_REMINDER_SOUND_ON, isOn);
        // commit writes synchronously, so the flag is stored before the next line runs.
        et.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_menu:
                // Opens the drawer only when closed, after highlighting the item for the current
                // view.
                if (!mDrawerLayout.isDrawerOpen(mLayoutMenuContainer))
                {
                    selectOnMenuItem(mCurrentViewMode);
                    mDrawerLayout.openDrawer(mLayoutMenuContainer);
                }
                break;

            case R.id.btn_add_fav :
                procFavAddOrDel();
                break;

            case R.id.ibtn_set_reminder :
                // Sound is stopped before the picker dialog opens and is not restarted when it
                // closes.
                stopSound();
                showTimePicker();
                break;

            case R.id.ibtn_set_sound_on :
                isSoundOn = !isSoundOn;
                mIbtnSoundOn.setImageResource(isSoundOn ? R.drawable.btn_sound_on : R.drawable.btn_sound_off);
                storeSoundOn(isSoundOn);
                if(isSoundOn){
                    playSound();
                } else {
                    stopSound();
                }
                break;

            case R.id.ibtn_share :
                shareTextUrl();
                break;

            case R.id.ibtn_rate_us:
                rateApp();
                break;
        }
    }

    /**
     * Stops a ringing reminder when the running activity is relaunched. setIntent is not called,
     * so getIntent still returns the intent the activity was created with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent intentStop = new Intent(ReminderService.ACTION_STOP_ALARM);
        sendBroadcast(intentStop);
    }

    /**
     * One stored favourite: its own record id, the authorId that matches AuthorSayings.id, and the
     * author and saying used to build its page.
     */
    static class FavoriteSayings{
        FirstActivity.AuthorSayings mAuthor;
        int id;
        int authorId;

    }

    /**
     * Inserts a favourite for the author id, reloads mAryFav so the membership check is current,
     * then refreshes the button icon.
     */
    public void procAddFavorite(int aId){
        long id = mDB.createFavRecords(aId);
        Log.d(TAG, "Dana---fav---add = " + id);
        mAryFav  = mDB.selectFavTableRecords();
        updateFavButton();
    }

    /**
     * Uses the author of the displayed home page and toggles it: an existing favourite is deleted,
     * otherwise one is added.
     */
    public void procFavAddOrDel(){
        int id = mAryAuthors.get(mViewFlipper.getDisplayedChild()).id;
        if(isFavoriteSayings(id)){
            procDelFavorite(id);
        } else {
            procAddFavorite(id);
        }

    }

    /**
     * Deletes the favourite rows for the author id, reloads mAryFav and refreshes the button icon.
     */
    public void procDelFavorite(int aId){
        long count = mDB.delFavRecords(aId);
        Log.d(TAG, "Dana---fav---del = " + count);
        mAryFav  = mDB.selectFavTableRecords();
        updateFavButton();
    }

    /**
     * Switches to home mode, shows the reminder, favourite and date controls, and rebuilds every
     * page from the database.
     */
    public void showHome(){
        mCurrentViewMode = 0;
        mTvNoFav.setVisibility(View.GONE);
        mIbtnReminderOn.setVisibility(View.VISIBLE);
        mIbtnAddFav.setVisibility(View.VISIBLE);
        mTvLabelDate.setVisibility(View.VISIBLE);
        mTvLabelMonth.setVisibility(View.VISIBLE);
        mViewFlipper.removeAllViews();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int iCurrentDay = mPref.getInt(KEY_REMINDER_CURRENT_DAY, 0);
        mIntDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int iPos = mPref.getInt(KEY_REMINDER_SHOW_START, 5);
        // Advance the starting record once per new day, wrapping back to 5
        if(mIntDayOfYear != iCurrentDay){
            // A stored day of 0 means no earlier run, so the start keeps its default of 5. For
            // example, a stored day of 100 with start 12 and today 101 gives start 13, which
            // resets to 5 if it exceeds getMaxAuthorCnt.
            if(iCurrentDay > 0 ){
                iPos ++;
            }
            if(iPos > mDB.getMaxAuthorCnt()){
                iPos = 5;
            }
            SharedPreferences.Editor et = mPref.edit();
            et.putInt(KEY_REMINDER_SHOW_START, iPos);
            et.putInt(KEY_REMINDER_CURRENT_DAY, mIntDayOfYear);
            et.commit();
        }

        // Loads records from the chosen start position; their count becomes the page count used
        // for bounds and dates.
        mAryAuthors = mDB.selectAllTableRecords(iPos);
        mIntMaxPageNum = mAryAuthors.size();
        int i = 0;
        for(FirstActivity.AuthorSayings eachAuthor : mAryAuthors ){
            View vRoot = View.inflate(ReminderActivity.this, R.layout.daily_view, null);
            ImageView ivBanner = (ImageView)vRoot.findViewById(R.id.main_banner);
            ivBanner.setBackgroundResource(BANNER_RES_IDS[i % 4]);
            TextView vAuthorName = (TextView)vRoot.findViewById(R.id.tv_title);
            TextView vAuthorSayings = (TextView)vRoot.findViewById(R.id.tv_contents);
            vAuthorName.setText(eachAuthor.authorName);
            vAuthorSayings.setText(eachAuthor.authorSayings);
            RelativeLayout rRoot = (RelativeLayout)vRoot.findViewById(R.id.root_layout);
            ScrollView scScroll = (ScrollView)vRoot.findViewById(R.id.scrollView1);
            // Both views get this activity as touch listener, so onTouch handles swipes that start
            // on text as well as on the background.
            scScroll.setOnTouchListener(this);
            rRoot.setOnTouchListener(this);
            mViewFlipper.addView(vRoot);
            i++;
        }
        // Opens on the last page, which updateDate labels with today's date.
        mViewFlipper.setDisplayedChild(mIntMaxPageNum - 1 );
        updateDate(mIntMaxPageNum);
        updateFavButton();

    }

    /**
     * Switches to favourites mode, hides the reminder, favourite and date controls, and rebuilds
     * the pages from freshly loaded favourites. With none, the flipper stays empty and the
     * no-favourite text shows. aChildIndex must lie within the favourites list.
     */
    public void showFavorite(int aChildIndex){
        mCurrentViewMode = 1;
        mTvNoFav.setVisibility(View.GONE);
        mIbtnReminderOn.setVisibility(View.GONE);
        mIbtnAddFav.setVisibility(View.INVISIBLE);
        mTvLabelDate.setVisibility(View.INVISIBLE);
        mTvLabelMonth.setVisibility(View.INVISIBLE);
        mViewFlipper.removeAllViews();
        mAryFav  = mDB.selectFavTableRecords();
        mIntMaxPageNum = mAryFav.size();

        if(mIntMaxPageNum == 0 ){
            mTvNoFav.setVisibility(View.VISIBLE);
        } else {
            int i = 0;
            for(FavoriteSayings eachFav : mAryFav ){
                View vRoot = View.inflate(ReminderActivity.this, R.layout.daily_view, null);
                ImageView ivBanner = (ImageView)vRoot.findViewById(R.id.main_banner);
                ivBanner.setBackgroundResource(BANNER_RES_IDS[i % 4]);
                TextView vAuthorName = (TextView)vRoot.findViewById(R.id.tv_title);
                TextView vAuthorSayings = (TextView)vRoot.findViewById(R.id.tv_contents);
                vAuthorName.setText(eachFav.mAuthor.authorName);
                vAuthorSayings.setText(eachFav.mAuthor.authorSayings);
                RelativeLayout rRoot = (RelativeLayout)vRoot.findViewById(R.id.root_layout);
                ScrollView scScroll = (ScrollView)vRoot.findViewById(R.id.scrollView1);
                scScroll.setOnTouchListener(this);
                rRoot.setOnTouchListener(this);
                mViewFlipper.addView(vRoot);
                i++;
            }
            mViewFlipper.setDisplayedChild(aChildIndex);
        }


    }

    /**
     * Renders each SideMenuItem, reusing convertView when given; a selected item gets the selected
     * background, white text and selected icon, and any other item gets the plain versions.
     */
    public class MenuAdapter extends ArrayAdapter<SideMenuItem> {


        public MenuAdapter(Context context, int resource, List<SideMenuItem> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.menu_item, null);
            }


            RelativeLayout vRoot = (RelativeLayout) convertView.findViewById(R.id.layout_menu);
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_menu);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            SideMenuItem item = getItem(position);
            tvName.setText(item.mName);
            if (item.isSelected) {
                vRoot.setBackgroundResource(R.drawable.bg_menu_selected);
                tvName.setTextColor(Color.WHITE);
                ivIcon.setImageResource(item.mIconSelected);
            } else {
                vRoot.setBackgroundResource(R.drawable.bg_menu_unselected);
                tvName.setTextColor(getResources().getColor(R.color.sayings_color));
                ivIcon.setImageResource(item.mIcon);
            }

            return convertView;
        }
    }


    /**
     * A drawer entry: normal and selected icon resource ids, a label, and the highlight flag that
     * selectOnMenuItem sets.
     */
    public class SideMenuItem {
        int mIcon;
        int mIconSelected;
        String mName;
        boolean isSelected;

        public SideMenuItem(int aResId, int aResIdSelected, String aName) {
            mIcon = aResId;
            mIconSelected = aResIdSelected;
            mName = aName;
        }
    }


    /**
     * Shows the about layout in a dialog whose only button just closes it.
     */
    public void showAboutDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.about_us);
        builder.setPositiveButton(android.R.string.ok, null);
        View v = View.inflate(this, R.layout.about, null);
        builder.setView(v);
        builder.create().show();

    }

    /**
     * Opens an external web page through ACTION_VIEW; its single View parameter is the form a
     * layout onClick attribute needs.
     */
    public void gotoFreepik(View aView) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.freepik.com"));
        startActivity(intent);
    }

    /**
     * Fills a 24-hour picker from the stored time, defaulting to 8:00, and a toggle from the
     * current reminder flag. OK stores hour, minute and flag, then re-registers the alarm only if
     * the flag is on; Cancel changes nothing.
     */
    public void showTimePicker(){

        int iHour = mPref.getInt(KEY_REMINDER_TIME_HOUR, 8);
        int iMin =  mPref.getInt(KEY_REMINDER_TIME_MIN, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = View.inflate(this, R.layout.reminder_picker, null);
        final ToggleButton reminderOn = (ToggleButton)v.findViewById(R.id.tbtn_on);
        final TimePicker timePicker = (TimePicker)v.findViewById(R.id.reminder_time);
        timePicker.setCurrentHour(iHour);
        timePicker.setCurrentMinute(iMin);
        timePicker.setIs24HourView(true);
        reminderOn.setChecked(isReminderOn);

        builder.setView(v);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus makes the picker take in any value still being edited before it
                // is read.
                timePicker.clearFocus();

                SharedPreferences.Editor et = mPref.edit();
                isReminderOn = reminderOn.isChecked();
                et.putInt(KEY_REMINDER_TIME_HOUR, timePicker.getCurrentHour());
                et.putInt(KEY_REMINDER_TIME_MIN, timePicker.getCurrentMinute());
                et.putBoolean(KEY_REMINDER_ON, isReminderOn);
                et.commit();

                DailyNotification.removeAlarm(ReminderActivity.this, ALARM_ID);
                if(isReminderOn){
                    DailyNotification.registerAlarm(ReminderActivity.this, ALARM_ID);
                }
                mIbtnReminderOn.setImageResource(isReminderOn ? R.drawable.btn_reminder_on : R.drawable.btn_reminder_off);

            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setTitle(R.string.time_picker_title);
        builder.setIcon(R.drawable.ic_launcher);
        builder.create().show();

    }

    /**
     * Creates a MediaPlayer for the raw sound resource on a new thread and starts it looping; mp
     * is assigned from that thread, and stopSound releases it.
     */
    public void playSound(){
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {

                String path = "android.resource://" + getPackageName() + "/" + R.raw.raining;
                Uri customUri = Uri.parse(path);

                mp = MediaPlayer.create(ReminderActivity.this, customUri);

                mp.setLooping(true);
                mp.start();

            }
        });

        th.start();

    }

    /**
     * The player is stopped if it is playing, and released in any case. After that mp is null, so
     * a later playSound starts from a fresh player.
     */
    public void stopSound(){
        if(mp != null){
            if(mp.isPlaying()){
                mp.stop();
            }
            mp.release();
            mp = null;

        }
    }
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it stops the sound, closes the database and
        // finishes.
        if(mDrawerLayout.isDrawerOpen(mLayoutMenuContainer)){
            mDrawerLayout.closeDrawers();
        } else {
            stopSound();
            mDB.closeDB();
            finish();
        }

    }

    /**
     * Shares plain text made of the app's store page address, a blank line and the current quote,
     * through a chooser.
     */
    private void shareTextUrl() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, "Title Of The Post");

        String strText = getCurrentQuote();
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" +
                getPackageName() + "\n\n" + strText);

        startActivity(Intent.createChooser(share, "Share link!"));
    }

    public String getCurrentQuote(){
        String strRet = "";
        FirstActivity.AuthorSayings author;
        // Mode 0 reads from the daily records and any other mode reads from favourites, both
        // indexed by the displayed child; empty favourites give an empty string.
        if(mCurrentViewMode == 0){
            author =  mAryAuthors.get(mViewFlipper.getDisplayedChild());
        } else if(mAryFav.isEmpty()){
            // With no favourites there is no quote, so the link is shared alone.
            return strRet;
        } else {
            author =  mAryFav.get(mViewFlipper.getDisplayedChild()).mAuthor;
        }

        // An empty author name or one equal to "test" in any case shares the saying alone;
        // otherwise the name leads, so "Author" and "Keep going" give "Author, Keep going".
        if(TextUtils.isEmpty(author.authorName) ||
                (!TextUtils.isEmpty(author.authorName) && author.authorName.equalsIgnoreCase("test"))){
            strRet = author.authorSayings;
        } else {
            strRet = author.authorName + ", " + author.authorSayings;
        }
        return strRet;
    }

    /**
     * Opens the store's apps page through ACTION_VIEW.
     */
    public void goToPlayStore(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps"));
        startActivity(intent);
    }

    /**
     * Uses the store app's own link scheme when the com.android.vending package is installed, and
     * falls back to the web address when getPackageInfo throws; the package name is appended
     * either way.
     */
    public void rateApp(){
        String link = "market://details?id=";
        try {
            // find the google vending machine
            getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            link = "https://play.google.com/store/apps/details?id=";
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link + getPackageName())));
    }
}
