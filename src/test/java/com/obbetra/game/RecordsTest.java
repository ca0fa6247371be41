/*
 * The app's record screens are driven through Screen's taps: game settings saved to preferences
 * and used by the next game, the rules, career statistics, game history with its summaries,
 * feedback sharing, and records reloaded after a restart. Several tests play at target 1 so that a
 * game finishes.
 */
package com.obbetra.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;

public class RecordsTest extends Screen {
    @Before public void open() { start(); }

    @Test public void settingsAreSavedAndUsedByTheNextGame() {
        click("Game settings / difficulty");
        views(EditText.class).get(0).setText("250");
        views(Switch.class).get(0).setChecked(false);
        click("Save");
        // Saving returns to screen 0; a bad target keeps screen 2 open with an error.
        assertEquals(0, a.screen);
        assertEquals(250, a.getPreferences(0).getInt("target", 0));
        assertFalse(a.getPreferences(0).getBoolean("second", true));
        newGame("250");
        assertFalse(a.e.secondRound);
        assertEquals(250, a.e.target);
    }

    @Test public void aBadScoreLimitStaysOnSettings() {
        click("Game settings / difficulty");
        views(EditText.class).get(0).setText("0");
        click("Save");
        assertEquals("Enter a positive score", views(EditText.class).get(0).getError());
        assertEquals(2, a.screen);
        // Switching to the difficulty section does not let an invalid target be saved.
        click("Difficulty & AI personalities");
        click("Save");
        assertEquals(2, a.screen);
    }

    @Test public void rulesShowNineSections() {
        click("How to play / rules");
        for (String s : new String[]{"Goal & setup", "Choose trump", "Card ranking", "Bidding", "Playing tricks", "Ordinary scoring",
                "Declared sweeps", "Loner", "Difficulty & personalities"}) find(s);
        click("Back");
        assertEquals(0, a.screen);
    }

    @Test public void careerCountsFinishedHandsAndShares() {
        newGame("1");
        playGame();
        click("Review final trick");
        click("Menu");
        click("Career statistics");
        String report = a.historyData.report(a.historyData.hands);
        // The career report begins with one game, won if team 0 finished ahead, and Share sends
        // that exact text.
        assertTrue(report.startsWith("Completed games: 1 | Wins: " + (a.e.scores[0] > a.e.scores[1] ? 1 : 0)));
        assertTrue(shown().contains(report));
        click("Share / export");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(report, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void gameHistoryListsGamesNewestFirstAndOpensTheirSummary() {
        newGame("1000");
        playHand();
        String first = a.e.session;
        // The first game is left after one hand; the second, at target 1, finishes.
        newGame("1");
        playGame();
        click("Review final trick");
        click("Menu");
        click("Game history");
        // Newest first: button 1 is the finished second game, and button 2 the abandoned first
        // one.
        assertTrue(views(Button.class).get(1).getText().toString().startsWith("Finished"));
        assertTrue(views(Button.class).get(2).getText().toString().startsWith("In progress / abandoned"));
        views(Button.class).get(2).performClick();
        String data = a.historyData.game(first).get(0).line();
        assertTrue(shown().contains("Game summary"));
        assertTrue(shown().contains(data));
        // The summary names hand 1 as its biggest hand and shows no completed games.
        assertTrue(shown().contains("Biggest human-team scoring hand: 1"));
        assertTrue(shown().contains("Completed games: 0"));
        click("Share game report");
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).contains(data));
        click("Back");
        views(Button.class).get(1).performClick();
        click("Back");
        assertEquals(1, a.screen);
    }

    @Test public void theBiggestHandPrintsItsSignedGain() throws Exception {
        Engine lost = null;
        // Seeds are tried until a first hand leaves team 0 below zero.
        for (int seed = 0; lost == null || lost.scores[0] >= 0; seed++) {
            lost = new Engine(new Random(seed));
            while (lost.phase != 4) lost.bot();
        }
        LiveHistory earlier = new LiveHistory();
        earlier.capture(lost);
        // Writing the serialized history before a restart makes the app load it, so the summary
        // must show the negative total, with its sign, in parentheses.
        try (ObjectOutputStream out = new ObjectOutputStream(a.openFileOutput("live_history_v5.bin", 0))) { out.writeObject(earlier); }
        start();
        click("Game history");
        views(Button.class).get(1).performClick();
        assertTrue(shown().contains("Biggest human-team scoring hand: 1 (" + lost.scores[0] + ")"));
    }

    @Test public void feedbackSharesTheTextWithTheTable() {
        click("Share playtest feedback");
        views(EditText.class).get(0).setText("Bots bid well");
        click("Share");
        // The shared text is a header of settings, a blank line, then the typed feedback.
        assertEquals("Version 0.5.1\nDifficulty: Normal\nTarget: 500\nAI seats: [0, 0, 0, 0]\n\nBots bid well",
            shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void recordsSurviveARestart() throws Exception {
        newGame("1");
        playGame();
        int events = a.e.events.size();
        start();
        // After a restart, events.csv holds one line per event of the game.
        assertEquals(events, Files.readAllLines(new File(a.getFilesDir(), "events.csv").toPath()).size());
        click("Career statistics");
        // The career and history screens still show the finished game.
        assertTrue(shown().contains("Completed games: 1 |"));
        click("Back");
        click("Game history");
        assertTrue(views(Button.class).get(1).getText().toString().startsWith("Finished"));
    }
}
