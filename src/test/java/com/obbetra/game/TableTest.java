/*
 * Drives a started table by taps through choosing the table, naming trump, discarding, bidding,
 * legal play, scoring, winning and screen rotation. The @Before method launches a fresh activity
 * for every test. Several tests deal or play repeatedly until the engine reaches the phase they
 * check, then assert what the screen offers against what the engine allows.
 */
package com.obbetra.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.Spinner;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;

public class TableTest extends Screen {
    @Before public void open() { start(); }

    @Test public void newGameStartsWithTheChosenTableAndSavesIt() {
        click("New game");
        assertTrue(shown().contains("Choose your table"));
        views(android.widget.EditText.class).get(0).setText("300");
        Spinner[] s = views(Spinner.class).toArray(new Spinner[0]);
        s[0].setSelection(2); s[1].setSelection(3); s[2].setSelection(4); s[3].setSelection(5);
        click("Start game");
        assertEquals(1, a.screen);
        assertEquals(300, a.e.target);
        assertEquals(2, a.e.difficulty);
        assertTrue(a.e.secondRound);
        assertArrayEquals(new int[]{0, 4, 3, 5}, a.e.policies);
        // The table is saved under the same keys that StartTest seeds, so the next launch restores
        // it.
        SharedPreferences p = a.getPreferences(0);
        assertEquals(300, p.getInt("target", 0));
        assertEquals(5, p.getInt("personality3", 0));
        click("Menu");
        click("New game");
        // With a game in progress, New game asks for confirmation instead of reopening the table
        // chooser.
        assertTrue(shown().contains("Replace current game?"));
    }

    @Test public void aBadWinningScoreStoresNothingAndAsksAgain() {
        // Zero and non-numeric text are both rejected. OK returns to the chooser, and Cancel
        // leaves it without starting a game.
        for (String bad : new String[]{"0", "ten"}) {
            click("New game");
            views(android.widget.EditText.class).get(0).setText(bad);
            click("Start game");
            assertTrue(shown().contains("Enter a positive winning score."));
            click("OK");
            assertTrue(shown().contains("Choose your table"));
            click("Cancel");
        }
        // A rejected score writes no preference and creates no game.
        assertFalse(a.getPreferences(0).contains("target"));
        assertEquals(null, a.e);
    }

    @Test public void trumpIsNamedFromTheOfferedSuits() {
        dealUntil(() -> a.e.phase == 0);
        // The first kitty card divided by 13 gives its suit, so the cards run in blocks of 13 per
        // suit. On the first round only that suit is offered.
        int revealed = a.e.kitty.get(0) / 13;
        for (int s = 0; s < 4; s++) assertEquals(s == revealed, shown().contains("\n" + Engine.SUITS[s] + "\n"));
        // Passes at phase 0 and redeals whenever the hand leaves that phase, for at most 80 steps,
        // until naming reaches round 1. There, every suit except the revealed one is offered.
        for (int i = 0; i < 80 && !(a.e.phase == 0 && a.e.round == 1); i++) {
            if (a.e.phase != 0) newGame("1000"); else { click("Pass"); idle(); }
        }
        revealed = a.e.kitty.get(0) / 13;
        for (int s = 0; s < 4; s++) assertEquals(s != revealed, shown().contains("\n" + Engine.SUITS[s] + "\n"));
        click(Engine.SUITS[(revealed + 1) % 4]);
        idle();
        assertEquals((revealed + 1) % 4, a.e.trump);
        // Naming trump makes seat 0 the caller. Play then waits on seat 0 at phase 2 or later, or
        // the hand has already reached phase 4.
        assertEquals(0, a.e.caller);
        assertTrue(a.e.phase >= 2 && (a.e.turn == 0 || a.e.phase == 4));
    }

    @Test public void theDealerDiscardsAnyCardAndBiddingBegins() {
        dealUntil(() -> a.e.dealer == 0);
        // If the dealer must name trump first, naming the revealed suit moves the hand on to the
        // discard.
        if (a.e.phase == 0) click(Engine.SUITS[a.e.kitty.get(0) / 13]);
        assertEquals(1, a.e.phase);
        assertTrue(shown().contains("Tap a card to discard"));
        for (int c : a.e.hands[0]) assertTrue(find(Engine.card(c)).hasOnClickListeners());
        int c = a.e.hands[0].get(7);
        click(Engine.card(c));
        // The discard moves the card from seat 0's hand into the kitty, leaving 12 cards.
        assertEquals(12, a.e.hands[0].size());
        assertTrue(a.e.kitty.contains(c));
        assertEquals(2, a.e.phase);
    }

    @Test public void theBidDialogOffersWhatTheEngineAllows() {
        // Deals until it is seat 0's bid while seat 2 still holds -99 and sweep is negative.
        dealUntil(() -> { playUntil(() -> a.e.phase >= 2); return a.e.phase == 2 && a.e.bids[2] == -99 && a.e.sweep < 0; });
        click("Choose bid");
        for (int code : new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 26, 27, 28, 29, 30, 31, 32}) {
            boolean allowed = a.e.options().contains(code);
            // Codes 0 to 12 that the engine rejects are left out of the dialog. Every other code
            // is shown, enabled exactly when options() contains it.
            if (code >= 0 && code <= 12 && !allowed) assertFalse(shown().contains(Engine.bidName(code)));
            else assertEquals(allowed, find(Engine.bidName(code)).isEnabled());
        }
        // High Sweep is disabled, with a note that seat 2, the partner, must bid first.
        assertFalse(find("High Sweep").isEnabled());
        assertTrue(shown().contains("Your partner must bid first."));
        click("Bid 3");
        assertFalse(shown().contains("Choose your contract"));
        assertEquals(3, a.e.bids[0]);
    }

    @Test public void onlyLegalCardsPlayAndThePreviousTrickStaysWithItsWinner() {
        dealUntil(() -> { playUntil(() -> a.e.phase >= 3); return a.e.phase == 3 && a.e.loner != 2; });
        // Plays seat 0's first legal card on each of its turns. For other seats it advances the
        // main looper 400 ms, until the first trick completes.
        while (a.e.tricks == 0) {
            if (a.e.turn == 0) {
                // Only cards returned by legal() get click listeners.
                for (int c : a.e.hands[0]) assertEquals(a.e.legal().contains(c), find(Engine.card(c)).hasOnClickListeners());
                int c = a.e.legal().get(0);
                click(Engine.card(c));
                assertFalse(a.e.hands[0].contains(c));
            } else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertTrue(shown().contains("Previous\ntrick"));
        for (int c : a.e.lastPlayed) {
            // After a trick the winner leads, so only the card of the seat now to play has an
            // outlined background.
            boolean won = a.e.lastSeats.get(a.e.lastPlayed.indexOf(c)) == a.e.turn;
            assertEquals(won, shadowOf((GradientDrawable) find(Engine.card(c)).getBackground()).getStrokeWidth() > 0);
        }
        idle();
        assertTrue(a.e.turn == 0 || a.e.phase == 4);
    }

    @Test public void aScoredHandShowsItsResultsOnceThenDealsOn() {
        newGame("1000");
        int dealer = a.e.dealer;
        playHand();
        // Screen 7 shows the scoring explanation. Reviewing the final trick returns to screen 1,
        // and the breakdown then leads on to the next deal.
        assertEquals(7, a.screen);
        assertTrue(shown().contains(a.e.scoringExplanation()));
        click("Review final trick");
        assertEquals(1, a.screen);
        assertTrue(shown().contains("Hand complete"));
        click("Scoring breakdown");
        click("Continue to next hand");
        assertEquals(2, a.e.deals);
        // The dealer moves one seat, for example from 3 to (3 + 1) % 4 = 0.
        assertEquals((dealer + 1) % 4, a.e.dealer);
    }

    @Test public void passingTheTargetEndsTheGame() {
        // A target of 1 lets a single played game end the match. The banner depends on which side
        // has the higher score.
        newGame("1");
        playGame();
        assertTrue(shown().contains(a.e.scores[0] > a.e.scores[1] ? "You win!" : "Opponents win"));
        click("New game");
        assertTrue(shown().contains("Choose your table"));
    }

    @Test public void resumeReturnsToTheSameGameAndTurningTheScreenKeepsIt() {
        newGame("1000");
        Engine game = a.e;
        // Builds a landscape configuration with width and height swapped. The same activity and
        // game object must survive the change, and Resume game returns to screen 1.
        android.content.res.Configuration turned = new android.content.res.Configuration(a.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = a.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        assertSame(a, controller.get());
        assertSame(game, a.e);
        assertEquals(1, a.screen);
        click("Menu");
        click("Resume game");
        assertEquals(1, a.screen);
        assertSame(game, a.e);
    }
}
