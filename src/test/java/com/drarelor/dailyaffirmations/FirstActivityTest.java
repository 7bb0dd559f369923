/*
 * Tests the first-run screen: its import of the bundled sayings, its button to the home screen,
 * and the line parser the import uses. The import test checks three cases: a first launch imports,
 * a launch with sayings stored imports nothing, and an empty database triggers a fresh import.
 * awaitImport is shared with AppStart.
 */
package com.drarelor.dailyaffirmations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    /** Waits up to 30 s for the first-run import to close its progress dialog, and returns that dialog. */
    static Dialog awaitImport() {
        // Takes the most recently created dialog, which is the import's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Sleeps 50 ms and then runs the main looper's queued work, for up to 600 rounds or 30 s.
        // A dismissal posted to the looper can run only during these rounds.
        for (int i = 0; progress.isShowing() && i < 600; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return progress;
    }

    @Test
    public void firstLaunchImportsTheBundledSayingsAndALaterOneNothing() {
        Robolectric.buildActivity(FirstActivity.class).setup();
        assertFalse(awaitImport().isShowing());
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        // The bundled set is expected to hold 366 rows.
        assertEquals(366, db.getMaxAuthorCnt());
        // Row 2 is checked by its exact text, so editing the bundled file breaks this line.
        assertEquals("Today I choose calm over hurry.", db.selectAuthorSayings(2).authorSayings);

        Robolectric.buildActivity(FirstActivity.class).setup();
        // A second launch with sayings already stored opens no new dialog, so the count stays at
        // the one from the first launch. The row count also stays at 366, so nothing was imported
        // twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(366, db.getMaxAuthorCnt());
        db.closeDB();

        // a first import that failed left the database with no sayings: the next launch imports
        RuntimeEnvironment.getApplication().deleteDatabase(SqliteHelper.DATABASE_NAME);
        // After the database file is deleted, opening and closing a DBAdapter creates it again
        // with no sayings.
        new DBAdapter(RuntimeEnvironment.getApplication()).closeDB();
        Robolectric.buildActivity(FirstActivity.class).setup();
        assertFalse(awaitImport().isShowing());
        db = new DBAdapter(RuntimeEnvironment.getApplication());
        assertEquals(366, db.getMaxAuthorCnt());
        db.closeDB();
    }

    @Test
    public void todaysSayingsButtonOpensHomeAndFinishes() {
        new DBAdapter(RuntimeEnvironment.getApplication()).closeDB();
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.ibtn_today_sayings).performClick();

        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), next.getComponent().getClassName());
        // The intent's flags must equal FLAG_ACTIVITY_SINGLE_TOP exactly, so it carries no other
        // flag. The first screen must also finish.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertTrue(first.isFinishing());
    }

    @Test
    public void importSplitsAtTheFirstCommaDropsRepeatsAndStopsAtALineWithoutComma() throws Exception {
        new DBAdapter(RuntimeEnvironment.getApplication()).closeDB();
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // When extraction fails, the parser reads raw.txt from the app's files directory.
        try (FileWriter raw = new FileWriter(new File(first.getFilesDir(), "raw.txt"))) {
            raw.write("Ann, Be kind, then be kinder.\nBob, BE KIND, THEN BE KINDER.\n, Nameless\n"
                    + "no comma here\nCid, never read\n");
        }
        // no such archive: extraction fails and the raw.txt above is parsed
        ArrayList<FirstActivity.AuthorSayings> rows = first.ReadFromfile("missing.zip", first);

        // The five lines give two rows. Ann's line splits at its first comma only, so the saying
        // keeps its own comma, and the space is trimmed. Bob's saying repeats Ann's apart from
        // letter case, so it is dropped. ', Nameless' gives an empty author. 'no comma here' ends
        // the read, so Cid's line is never parsed.
        assertEquals(2, rows.size());
        assertEquals("Ann", rows.get(0).authorName);
        assertEquals("Be kind, then be kinder.", rows.get(0).authorSayings);
        assertEquals("", rows.get(1).authorName);
        assertEquals("Nameless", rows.get(1).authorSayings);
    }
}
