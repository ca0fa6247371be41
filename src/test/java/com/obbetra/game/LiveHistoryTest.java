/*
 * LiveHistory records scored hands. capture returns false before a hand is scored and for a hand
 * already taken, and groups hands by session. report turns them into game totals and seat rates.
 */
package com.obbetra.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class LiveHistoryTest {
    static Engine scored(Engine e) {
        while (e.phase != 4) e.bot();
        return e;
    }

    @Test public void captureTakesEachScoredHandOnce() {
        LiveHistory h = new LiveHistory();
        Engine e = new Engine(new Random(1));
        assertFalse(h.capture(e));
        assertTrue(h.capture(scored(e)));
        assertFalse(h.capture(e));
        // next starts a new hand in the same session, so game(session) then holds two.
        e.next();
        assertTrue(h.capture(scored(e)));
        Engine other = scored(new Engine(new Random(2)));
        assertTrue(h.capture(other));
        assertEquals(3, h.hands.size());
        assertEquals(2, h.game(e.session).size());
        assertEquals(other.session, h.game(other.session).get(0).session);
    }

    @Test public void reportCountsFinishedGamesWinsAndSeatRates() {
        LiveHistory h = new LiveHistory();
        boolean[] seen = new boolean[2];
        long exact = 0, attempts = 0;
        java.util.List<Engine> kept = new java.util.ArrayList<>();
        // Seeds are tried with target 1 until one finished win and one finished loss are captured;
        // a seed-99 hand at the default target is then added, giving 2 games and 3 hands.
        for (long seed = 0; !seen[0] || !seen[1]; seed++) {
            Engine e = new Engine(new Random(seed));
            e.target = 1;
            boolean win = scored(e).scores[0] > e.scores[1];
            if (seen[win ? 1 : 0] || !e.gameOver()) continue;
            seen[win ? 1 : 0] = h.capture(e);
            kept.add(e);
        }
        kept.add(scored(new Engine(new Random(99))));
        h.capture(kept.get(2));
        // Exact attempts are counted as the report counts them: no sweep, a seat-0 bid from 0 to
        // 12, and seat 0 not sitting out for seat 2's loner.
        for (Engine e : kept) if (e.sweep < 0 && e.bids[0] >= 0 && e.bids[0] <= 12 && e.loner != 2) { attempts++; if (e.wins[0] == e.bids[0]) exact++; }
        String report = h.report(h.hands);
        assertTrue(report.startsWith("Completed games: 2 | Wins: 1 | Losses: 1 | Win rate: 50.0% (1/2)\nCompleted hands: 3\n"));
        assertTrue(report.contains("\nYou: exact " + LiveHistory.rate(exact, attempts) + " | nil "));
        assertEquals("75.0% (3/4)", LiveHistory.rate(3, 4));
        // rate shows a dash rather than dividing by zero.
        assertEquals("—", LiveHistory.rate(0, 0));
    }

    @Test public void aHandShowsWhatTheEngineScored() {
        Engine e = scored(new Engine(new Random(6)));
        LiveHistory h = new LiveHistory();
        h.capture(e);
        LiveHistory.Hand hand = h.hands.get(0);
        assertEquals(e.scoringExplanation(), hand.breakdown());
        assertTrue(hand.line().startsWith("Hand 1 | bids "));
        // On a game's first hand, the line's points and running score are both e.scores.
        assertTrue(hand.line().contains(" | tricks " + Arrays.toString(e.wins) + " | points " + Arrays.toString(e.scores) + " | score " + Arrays.toString(e.scores) + " | trump " + Engine.SUITS[e.trump]));
    }
}
