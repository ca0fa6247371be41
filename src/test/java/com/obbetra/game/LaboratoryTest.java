/*
 * The Statistics / Laboratory screen is driven through Screen's taps: a simulation runs while
 * a.runningLab is set, and waitForRun sleeps and drains the main looper until it clears. Tests
 * check the report text, the lab_history.txt file, aggregates that merge runs with equal settings,
 * checks on match and scoring settings, the history and reset dialogs, and copy and share.
 */
package com.obbetra.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaboratoryTest extends Screen {
    @Before public void open() {
        start();
        click("Statistics / Laboratory");
        // Entry 0 of the first spinner gives the 100-hand runs the tests expect.
        views(Spinner.class).get(0).setSelection(0);
    }

    void run() throws InterruptedException {
        click("Run simulation");
        waitForRun();
    }

    void waitForRun() throws InterruptedException {
        // At most 3000 passes of 20 ms, about a minute; idling the looper on each pass lets
        // results posted to the main thread reach the views.
        for (int i = 0; i < 3000 && a.runningLab; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String report() {
        return a.report.getText().toString();
    }

    /** Picks entry i of the History / cumulative list and returns what the report area shows. */
    String history(int i) {
        click("History / cumulative");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        return report();
    }

    @Test public void aRunReportsStoresAndMergesEqualSettings() throws Exception {
        run();
        assertTrue(a.liveProgress.startsWith("1 / 100 | "));
        assertEquals("Finished: 100 hands", a.progress.getText().toString());
        // The report opens with the settings used, then the outcome.
        assertTrue(report().startsWith("AI=3 difficulty=1 seed=42 bids=[0, 0, 0, 0] play=[0, 0, 0, 0] adjustment=0.0 full=false target=500 trump=true exact=20 sweep=220 nil=100 multiplier=2 | Completed | "));
        assertTrue(report().contains("\nHands: 100 | Tricks: 1200\n"));
        assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "lab_history.txt").toPath())).contains(report()));
        run();
        // A second run with equal settings joins the first aggregate for 200 hands, and a
        // restarted activity shows the same report.
        assertEquals(1, a.aggregates().size());
        assertEquals(200, a.aggregates().values().iterator().next().hands);
        String shown = report();
        start();
        click("Statistics / Laboratory");
        assertEquals(shown, report());
    }

    @Test public void cancelStopsEarlyAndKeepsWhatRan() throws Exception {
        views(Spinner.class).get(0).setSelection(1);
        click("Run simulation");
        click("Cancel simulation");
        waitForRun();
        assertTrue(report().contains(" | Cancelled | "));
        // Stripping non-digits from the progress text leaves the hand count, which must equal what
        // the aggregate holds.
        long done = Long.parseLong(a.progress.getText().toString().replaceAll("\\D", ""));
        assertEquals(done, a.aggregates().values().iterator().next().hands);
    }

    @Test public void matchSettingsAreSavedRestoredAndRun() throws Exception {
        click("Match settings");
        // Spinner 2 entry 3 and spinner 8 entry 2 show up in the report as difficulty=2 and
        // bids=[0, 2, 0, 0]; the switch turns on full games, so games are counted.
        views(Spinner.class).get(2).setSelection(3);
        views(Spinner.class).get(8).setSelection(2);
        views(EditText.class).get(0).setText("7");
        views(EditText.class).get(1).setText("0.5");
        views(Switch.class).get(0).setChecked(true);
        click("Apply");
        start();
        click("Statistics / Laboratory");
        views(Spinner.class).get(0).setSelection(0);
        run();
        assertTrue(report().startsWith("AI=3 difficulty=2 seed=7 bids=[0, 2, 0, 0] play=[0, 0, 0, 0] adjustment=0.5 full=true "));
        Lab lab = a.aggregates().values().iterator().next();
        assertTrue(lab.games > 0 && lab.gameWins[0] + lab.gameWins[1] == lab.games && lab.margin > 0);
        // An adjustment of 3.5 and a seed that is not a number are both refused, leaving seed 7
        // and adjustment 0.5.
        for (String[] bad : new String[][]{{"7", "3.5"}, {"seven", "0"}}) {
            click("Match settings");
            views(EditText.class).get(0).setText(bad[0]);
            views(EditText.class).get(1).setText(bad[1]);
            click("Apply");
            assertEquals("Invalid match settings", a.progress.getText().toString());
        }
        assertEquals(7, a.seed);
        assertEquals(0.5, a.adjust, 0);
    }

    @Test public void experimentalScoringIsCheckedSavedAndScores() throws Exception {
        click("Experimental scoring");
        // Multiplier 11 is refused and the old value 2 is kept; 3 is accepted, and the exact value
        // 10000 is saved under labExact.
        views(EditText.class).get(0).setText("10000");
        views(EditText.class).get(3).setText("11");
        click("Apply");
        assertEquals("Invalid scoring settings", a.progress.getText().toString());
        assertEquals(2, a.labMultiplier);
        click("Experimental scoring");
        views(EditText.class).get(0).setText("10000");
        views(EditText.class).get(3).setText("3");
        click("Apply");
        assertEquals("Experimental settings applied", a.progress.getText().toString());
        assertEquals(10000, a.getPreferences(0).getInt("labExact", 0));
        run();
        assertTrue(report().contains(" exact=10000 sweep=220 nil=100 multiplier=3 | Completed"));
        Lab lab = a.aggregates().values().iterator().next();
        // The test expects the large exact value to push 100 hands past 100000 points.
        assertTrue(lab.points[0] + lab.points[1] > 100000);
    }

    @Test public void historyListsRecordsAndWaitsForARun() throws Exception {
        run();
        String key = report().substring(0, report().indexOf(" | "));
        // Entry 0 is the cumulative record for the settings key, with no games yet; entry 1 is the
        // finished run.
        assertTrue(history(0).startsWith(key + "\nGames: 0"));
        assertTrue(history(1).contains("Completed"));
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        // As in the reset test, the lock holds the run open, so History reports that it must wait.
        synchronized (a) {
            click("Run simulation");
            click("History / cumulative");
            assertEquals("Wait for simulation or cancel first", a.progress.getText().toString());
        }
        waitForRun();
    }

    void reset(int which) {
        click("Reset statistics");
        // which picks the record to clear: 0 the lab records, 1 the live game records.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        click("Reset");
    }

    @Test public void resetsClearTheirRecordsButNotDuringARun() throws Exception {
        synchronized (a) { // the run cannot save and finish meanwhile
            click("Run simulation");
            reset(0);
            assertEquals("Cancel simulation before resetting", a.progress.getText().toString());
        }
        waitForRun();
        reset(0);
        // Clearing lab records removes the aggregates, the history file and the shown report.
        assertTrue(a.aggregates().isEmpty());
        assertFalse(new File(a.getFilesDir(), "lab_history.txt").exists());
        assertEquals("No simulation yet", report());
        click("Back");
        newGame("1000");
        playHand();
        click("Review final trick");
        click("Stats");
        reset(1);
        // Clearing live records empties events.csv and the history, and the next hand is recorded
        // afresh.
        assertEquals(0, new File(a.getFilesDir(), "events.csv").length());
        assertTrue(a.historyData.hands.isEmpty());
        click("Back");
        click("Next hand");
        playHand();
        assertEquals(1, a.historyData.hands.size());
    }

    @Test public void theReportIsCopiedSharedOrFilledWithLiveCardCounts() throws Exception {
        click("Live game card statistics");
        assertEquals("No simulation yet", report());
        click("Copy report");
        // Copy and share take the report text as displayed, even before any run.
        assertEquals("No simulation yet", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        click("Share displayed report");
        assertEquals("No simulation yet", shared().getStringExtra(Intent.EXTRA_TEXT));
        click("Back");
        newGame("1000");
        click("Stats");
        click("Live game card statistics");
        int c = a.e.hands[0].get(0);
        // In a live game each card of seat 0 is listed under its Engine.card name with its counts.
        assertTrue(report().contains(Engine.card(c) + " [1, 0, 0, 0, 0] Played 0 Won 0\n"));
    }
}
