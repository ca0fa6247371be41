/*
 * Lab tallies bot-played hands. collect plays seeded hands to the end, feeds each to Lab.collect
 * and keeps its own counts of points, trump methods and bid events taken from the Engine, so the
 * tests can compare the two. merge is checked by comparing report text.
 */
package com.obbetra.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class LabTest {
    /** Collects the bot-played hands dealt from seeds from to to - 1. */
    static Lab collect(long from, long to, long[] points, long[] methods, long[] bids) {
        Lab lab = new Lab();
        for (long seed = from; seed < to; seed++) {
            Engine e = new Engine(new Random(seed));
            while (e.phase != 4) e.bot();
            lab.collect(e);
            points[0] += e.scores[0];
            points[1] += e.scores[1];
            methods[e.trumpMethod]++;
            // Event fields split on commas; field 3 names the kind and field 5 the bid, shifted by
            // 1 so that -1 lands at index 0 of the 34 slots.
            for (String ev : e.events) if (ev.split(",")[3].equals("bid")) bids[Integer.parseInt(ev.split(",")[5]) + 1]++;
        }
        return lab;
    }

    @Test public void collectCountsHandsAsTheEngineScoredThem() {
        long[] points = new long[2], methods = new long[3], bids = new long[34];
        Lab lab = collect(0, 30, points, methods, bids);
        assertEquals(30, lab.hands);
        assertEquals(360, lab.tricks);
        assertArrayEquals(points, lab.points);
        assertArrayEquals(methods, lab.methods);
        assertEquals(30, Arrays.stream(lab.trump).sum());
        // Thirty hands give 60 team outcomes and 360 tricks, 12 per hand.
        assertEquals(60, Arrays.stream(lab.outcomes).sum());
        assertEquals(360, Arrays.stream(lab.conditions).sum());
        assertEquals(360, Arrays.stream(lab.wins).sum());
        // Each later column of bids counts a subset of the one before it.
        for (int i = 0; i < 34; i++) assertTrue(lab.bids[i][0] == bids[i] && lab.bids[i][1] <= bids[i] && lab.bids[i][2] <= lab.bids[i][1]);
    }

    @Test public void mergeAddsTwoLabsUp() {
        // One array serves all three tallies, since only the Labs matter here.
        long[] unused = new long[34];
        Lab first = collect(0, 12, unused, unused, unused), second = collect(12, 30, unused, unused, unused), all = collect(0, 30, unused, unused, unused);
        // Game-level fields are set by hand so that the merged report can match the one built from
        // all 30 seeds.
        first.games = 1; first.gameWins[1] = 1; first.margin = 40; first.gameHands = 9;
        second.games = 1; second.gameWins[0] = 1; second.margin = 20; second.gameHands = 7;
        all.games = 2; all.gameWins = new long[]{1, 1}; all.margin = 60; all.gameHands = 16;
        first.merge(second);
        assertEquals(all.report(), first.report());
    }

    @Test public void anEmptyLabReportsZerosNotNaN() {
        String report = new Lab().report();
        assertTrue(report.startsWith("Games: 0 | Wins: [0, 0] | Win % team A: 0.0 | Mean length: 0.0 | Mean margin: 0.0"));
        assertTrue(report.contains("Standard: 0 attempts, 0.0% success, 0.00 avg points"));
        assertFalse(report.contains("NaN"));
    }
}
