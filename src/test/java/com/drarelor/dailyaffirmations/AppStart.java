/*
 * Runs the app in Robolectric and prints what its screens show, without asserting anything. It
 * asks the package manager for the launcher activity, builds it, waits for the import dialog, and
 * prints each visible text view of the first screen. Then it clicks the today's-sayings button and
 * builds the activity that click recorded. It prints that activity's date and month labels and the
 * title and contents of each page in its flipper. It uses the giveDevice and awaitImport helpers
 * from the other test classes, so changes to those helpers change this run too.
 */
package com.drarelor.dailyaffirmations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: it launches the package's launcher activity in Robolectric, the host, as a
 * device's launcher would, and prints what the screens show. Run it with `mvn test -Dtest=AppStart`;
 * the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ANDROID_ID and the raining sound's media info must be in place before any activity
        // is built.
        ReminderActivityTest.giveDevice(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the resolved launch intent, not a fixed name, so this
        // follows whatever activity the manifest marks as launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        // awaitImport returns the dialog even if it is still shown, which the printed line
        // reports.
        Dialog progress = FirstActivityTest.awaitImport();
        System.out.println("== " + first.getClass().getSimpleName() + " (import dialog "
                + (progress.isShowing() ? "still open" : "closed") + ")");
        print(first.getWindow().getDecorView(), "");

        first.findViewById(R.id.ibtn_today_sayings).performClick();
        // In the host the click only records the started intent, so the next activity is built
        // here from that intent.
        Intent next = shadowOf(first).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TextView date = home.findViewById(R.id.date_label);
        TextView month = home.findViewById(R.id.month_label);
        ViewFlipper pages = home.findViewById(R.id.viewFlipper1);
        System.out.println("== " + home.getClass().getSimpleName() + ": " + date.getText() + " " + month.getText()
                + ", page " + (pages.getDisplayedChild() + 1) + " of " + pages.getChildCount());
        // Every child of the flipper is a page, so all pages are printed, not only the one shown.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            System.out.println("  page " + (i + 1) + ": " + ((TextView) page.findViewById(R.id.tv_title)).getText()
                    + " - " + ((TextView) page.findViewById(R.id.tv_contents)).getText());
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree, so text under a hidden
        // parent never prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Each level of nesting adds two spaces to the indent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
