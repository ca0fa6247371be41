/*
 * Engine is driven directly through seeded hands: trump choice (where -1 passes), the dealer's
 * discard, bidding, tricks, scoring and next. Tests reach a table state by writing Engine's public
 * fields instead of playing up to it. Phases run 0 trump, 1 discard, 2 bidding, 3 tricks and 4
 * scored. rejected requires an illegal move to throw and to leave the visible state unchanged.
 */
package com.obbetra.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import org.junit.Test;

public class EngineTest {
    static Engine deal(long seed, int dealer) {
        return new Engine(new Random(seed), dealer);
    }

    /** A hand ready for bidding with spades trump, dealer 3, so seat 0 bids first. */
    static Engine bidding(long seed) {
        Engine e = deal(seed, 3);
        // With the second round off, four passes settle trump at once on the default suit 0.
        e.secondRound = false;
        for (int i = 0; i < 4; i++) e.chooseTrump(-1);
        return e;
    }

    static void rejected(Engine e, Runnable action) {
        // Any change a refused action makes to the log, phase, turn, bids or the mover's hand
        // breaks this string equality.
        String before = e.events.toString() + e.phase + e.turn + Arrays.toString(e.bids) + e.hands[e.turn];
        // fail throws AssertionError, not a RuntimeException, so an action that does not throw
        // escapes the catch and fails the test.
        try { action.run(); fail("allowed"); } catch (RuntimeException expected) { }
        assertEquals(before, e.events.toString() + e.phase + e.turn + Arrays.toString(e.bids) + e.hands[e.turn]);
    }

    @Test public void dealsTwelveEachAndRevealsTheFirstKittyCard() {
        Engine e = deal(1, 2);
        HashSet<Integer> all = new HashSet<>(e.kitty);
        for (List<Integer> h : e.hands) { assertEquals(12, h.size()); all.addAll(h); }
        assertEquals(4, e.kitty.size());
        assertEquals(52, all.size());
        assertEquals(3, e.turn);
        // In the first round only the revealed card's suit, card / 13, may be ordered; adding 1
        // mod 4 names another suit, which must be refused.
        rejected(e, () -> e.chooseTrump((e.kitty.get(0) / 13 + 1) % 4));
        e.chooseTrump(e.kitty.get(0) / 13);
        assertEquals(0, e.trumpMethod);
    }

    @Test public void orderingTheRevealedSuitGivesTheDealerTheCardToDiscard() {
        Engine e = deal(2, 0);
        int revealed = e.kitty.get(0), other = e.hands[1].get(0);
        // Dealer 0 takes the revealed card into a 13-card hand and must discard one in phase 1;
        // bidding then starts with seat 1.
        e.chooseTrump(revealed / 13);
        assertEquals(1, e.phase);
        assertEquals(0, e.turn);
        assertEquals(13, e.hands[0].size());
        assertTrue(e.hands[0].contains(revealed));
        rejected(e, () -> e.discard(other));
        e.discard(revealed);
        assertEquals(12, e.hands[0].size());
        assertTrue(e.kitty.contains(revealed));
        assertEquals(2, e.phase);
        assertEquals(1, e.turn);
    }

    @Test public void fourPassesOpenTheSecondRoundThenSpadesIsDefault() {
        Engine e = deal(3, 1);
        int revealed = e.kitty.get(0) / 13;
        for (int i = 0; i < 4; i++) e.chooseTrump(-1);
        assertEquals(1, e.round);
        assertEquals(2, e.turn);
        // In round 1 the turned-down suit is refused; another suit gets trumpMethod 1 and no
        // pickup, so the kitty keeps 4 cards.
        rejected(e, () -> e.chooseTrump(revealed));
        e.chooseTrump((revealed + 1) % 4);
        assertEquals((revealed + 1) % 4, e.trump);
        assertEquals(1, e.trumpMethod);
        assertEquals(2, e.phase);
        assertEquals(4, e.kitty.size());
        Engine again = deal(3, 1);
        // Eight passes, or four with secondRound off, leave trump on suit 0 with trumpMethod 2.
        for (int i = 0; i < 8; i++) again.chooseTrump(-1);
        Engine oneRound = bidding(3);
        for (Engine x : new Engine[]{again, oneRound}) {
            assertEquals(0, x.trump);
            assertEquals(2, x.trumpMethod);
            assertEquals(2, x.phase);
            assertEquals(4, x.kitty.size());
        }
    }

    @Test public void theLeftBowerIsTrumpForFollowingAndStrength() {
        Engine e = bidding(4);
        e.trump = 1;
        // Cards are suit * 13 + index, so with trump 1 the test takes index 9 of suits 1 and 3 as
        // the right and left bowers.
        int rightBower = 13 + 9, leftBower = 39 + 9, ace = 13 + 12, king = 13 + 11, diamondAce = 39 + 12;
        assertEquals(1, e.suit(leftBower));
        assertTrue(e.strength(rightBower, 3) > e.strength(leftBower, 3));
        assertTrue(e.strength(leftBower, 3) > e.strength(ace, 3));
        assertTrue(e.strength(ace, 3) > e.strength(king, 3));
        assertTrue(e.strength(13, 3) > e.strength(diamondAce, 3));
        // A trick is set up by hand: seat 0 has led the trump ace, and seat 1 must follow with the
        // left bower, its only suit-1 card.
        e.phase = 3;
        e.turn = 1;
        e.played.add(ace);
        e.seats.add(0);
        e.hands[1].clear();
        e.hands[1].addAll(List.of(leftBower, diamondAce, 0));
        assertEquals(List.of(leftBower), e.legal());
        e.play(leftBower);
        e.hands[2].clear();
        e.hands[2].add(1);
        e.hands[3].clear();
        e.hands[3].add(diamondAce - 1);
        // Seats 2 and 3 cannot follow, so the left bower wins; seat 1 leads next, and lastPlayed
        // keeps the trick in play order.
        e.play(1);
        e.play(diamondAce - 1);
        assertEquals(1, e.turn);
        assertEquals(1, e.wins[1]);
        assertEquals(List.of(ace, leftBower, 1, diamondAce - 1), e.lastPlayed);
        assertTrue(e.voids[3][1]);
    }

    @Test public void aLonersPartnerSitsOutAndTricksHaveThreeCards() {
        Engine e = bidding(5);
        // Bid 26 makes seat 0 a loner: partner seat 2 gets bid 0 and is skipped, so tricks have
        // three cards.
        e.bid(26);
        assertEquals(0, e.loner);
        assertEquals(0, e.bids[2]);
        e.bid(3);
        assertEquals(3, e.turn);
        e.bid(2);
        assertEquals(3, e.phase);
        for (int i = 0; i < 3; i++) { assertTrue(e.turn != 2); e.play(e.legal().get(0)); }
        assertEquals(1, e.tricks);
        assertEquals(12, e.hands[2].size());
    }

    @Test public void optionsFollowThePartnersBidAndTheSweeps() {
        Engine e = bidding(6);
        List<Integer> first = e.options();
        assertFalse(first.contains(13));
        assertFalse(first.contains(14));
        assertTrue(first.containsAll(List.of(-1, 0, 12, 26, 32)));
        // Bids 13 and 14 depend on the partner's bid, so seat 0, the first to speak, is not
        // offered them.
        assertEquals("Your partner must bid first.", e.unavailableBid(13));
        e.bid(5);
        // Seat 1's loner 27 rules out another loner; an empty string means a bid is allowed.
        e.bid(27);
        assertEquals("A loner has already been declared.", e.unavailableBid(26));
        assertEquals("", e.unavailableBid(7));
        List<Integer> third = e.options();
        assertTrue(third.containsAll(List.of(-1, 0, 7, 13)));
        assertFalse(third.contains(8));
        assertFalse(third.contains(14));
        assertFalse(third.contains(26));
        assertEquals("Your partner must bid 0, 1 or Nil.", e.unavailableBid(14));
        assertEquals("Not available for the current contract.", e.unavailableBid(8));
        // Seat 2's 13 declares a sweep for team 0 and ends bidding, since seat 3 sits out for seat
        // 1's loner.
        e.bid(13);
        assertEquals(0, e.sweep);
        assertEquals(3, e.phase);
        assertEquals("Not the bidding phase.", e.unavailableBid(0));

        Engine low = bidding(6);
        low.bid(1);
        low.bid(2);
        // 14 is allowed because partner seat 0 bid 1; seat 3 is then offered exactly loners 26 to
        // 31, then 0 and -1.
        low.bid(14);
        assertEquals(List.of(26, 27, 28, 29, 30, 31, 0, -1), low.options());
        assertEquals("A sweep has already been declared; this contract is unavailable.", low.unavailableBid(13));
        low.bid(0);
        assertEquals(List.of(0), low.options());
        rejected(low, () -> low.bid(14));
    }

    @Test public void partnerBidsMakeImplicitSweeps() {
        // Each row holds the bids of seats 0, 1 and 2 and whether the sweep is low: 5 and 7 add to
        // 12 for a plain sweep, and 0 with -1 in either order makes a low one.
        int[][] cases = {{5, 3, 7, 0}, {0, 3, -1, 1}, {-1, 3, 0, 1}};
        for (int[] c : cases) {
            Engine e = bidding(7);
            e.bid(c[0]);
            e.bid(c[1]);
            e.bid(c[2]);
            assertEquals(0, e.sweep);
            assertEquals(c[3] == 1, e.low);
        }
    }

    /** Scores team 0 of a hand set to bids, tricks per seat, sweep, low and loner. */
    static int[] score(int[] bids, int[] wins, int sweep, boolean low, int loner) {
        Engine e = bidding(8);
        System.arraycopy(bids, 0, e.bids, 0, 4);
        System.arraycopy(wins, 0, e.wins, 0, 4);
        e.sweep = sweep;
        e.low = low;
        e.loner = loner;
        return new int[]{e.teamPoints(0, null), e.teamPoints(1, null)};
    }

    @Test public void scoringFollowsTheRules() {
        // Plain contracts come first; in the sixth row a declared sweep that takes all 12 tricks
        // earns 220, and one trick lost in the seventh makes it -220, with 10 to team 1.
        assertArrayEquals(new int[]{90, 23}, score(new int[]{4, 2, 3, 0}, new int[]{4, 2, 3, 3}, -1, false, -1));
        assertArrayEquals(new int[]{72, -20}, score(new int[]{4, 2, 3, 3}, new int[]{5, 1, 4, 2}, -1, false, -1));
        assertArrayEquals(new int[]{152, -100}, score(new int[]{5, 3, 5, 2}, new int[]{6, 0, 6, 0}, -1, false, -1));
        assertArrayEquals(new int[]{-80, 152}, score(new int[]{2, 5, 1, 5}, new int[]{0, 6, 0, 6}, -1, false, -1));
        assertArrayEquals(new int[]{160, -38}, score(new int[]{-1, 6, 4, -1}, new int[]{0, 4, 4, 4}, -1, false, -1));
        assertArrayEquals(new int[]{220, 0}, score(new int[]{5, 2, 7, 1}, new int[]{6, 0, 6, 0}, 0, false, -1));
        assertArrayEquals(new int[]{-220, 10}, score(new int[]{5, 2, 7, 1}, new int[]{6, 1, 5, 0}, 0, false, -1));
        assertArrayEquals(new int[]{220, 0}, score(new int[]{-1, 2, 0, 1}, new int[]{0, 6, 0, 6}, 0, true, -1));
        assertArrayEquals(new int[]{-220, 10}, score(new int[]{0, 2, 0, 1}, new int[]{1, 6, 0, 5}, 0, true, -1));
        assertArrayEquals(new int[]{160, 42}, score(new int[]{26, 4, 0, 0}, new int[]{6, 4, 0, 2}, -1, false, 0));
        assertArrayEquals(new int[]{440, 0}, score(new int[]{32, 0, 0, 0}, new int[]{12, 0, 0, 0}, 0, false, 0));
        assertArrayEquals(new int[]{20, -220}, score(new int[]{28, 0, 0, 0}, new int[]{1, 6, 0, 5}, 1, false, 0));
    }

    @Test public void aTieAtTheTargetPlaysOnAndNextMovesTheDealer() {
        Engine e = deal(9, 3);
        e.target = 100;
        // A tie at or above the target plays on; a lead ends the game.
        e.scores[0] = e.scores[1] = 120;
        assertFalse(e.gameOver());
        e.scores[1] = 90;
        assertTrue(e.gameOver());
        rejected(e, e::next);
        assertEquals("Hand not complete.", e.scoringExplanation());
        while (e.phase != 4) e.bot();
        // next moves the dealer from 3 to 0, counts a second deal and gives seat 1 the turn.
        e.next();
        assertEquals(0, e.dealer);
        assertEquals(2, e.deals);
        assertEquals(1, e.turn);
    }

    @Test public void illegalActionsThrowAndChangeNothing() {
        Engine e = deal(10, 0);
        rejected(e, () -> e.play(e.hands[1].get(0)));
        rejected(e, () -> e.bid(3));
        rejected(e, () -> e.discard(e.hands[0].get(0)));
        Engine b = bidding(10);
        rejected(b, () -> b.chooseTrump(0));
        rejected(b, () -> b.bid(13));
        for (int i = 0; i < 4; i++) b.bot();
        // off is a held card that is not legal or, failing that, a card from the next seat's hand.
        int off = b.hands[b.turn].stream().filter(c -> !b.legal().contains(c)).findFirst().orElse(b.hands[(b.turn + 1) % 4].get(0));
        rejected(b, () -> b.play(off));
    }

    @Test public void botsFinishWholeHandsForEveryPersonalityAndDifficulty() {
        for (int policy = 0; policy < 12; policy++)
            for (int difficulty = 0; difficulty < 4; difficulty++) {
                Engine e = deal(policy * 4 + difficulty, difficulty);
                e.difficulty = difficulty;
                Arrays.fill(e.policies, policy);
                Arrays.fill(e.playPolicies, policy);
                // The 200-move cap turns a stuck bot into a failure rather than an endless loop.
                for (int moves = 0; e.phase != 4; moves++) { assertTrue(moves < 200); e.bot(); }
                assertEquals(12, e.wins[0] + e.wins[1] + e.wins[2] + e.wins[3]);
                // Only a loner's partner, seat loner ^ 2, keeps cards.
                for (List<Integer> h : e.hands) if (e.loner < 0 || h != e.hands[e.loner ^ 2]) assertTrue(h.isEmpty());
            }
    }

    @Test public void anOpposingLonerWeighsItsTrickCount() {
        for (long seed = 0; seed < 40; seed++) {
            Engine e = bidding(seed);
            // Options are taken before the opponents' bids are set, and smartBid must give the
            // same bid after loner 26 as after a bid of 6.
            e.turn = 2;
            e.bids[0] = 0;
            List<Integer> options = e.options();
            e.bids[1] = 26;
            e.bids[3] = 0;
            int afterLoner = e.smartBid(options, 0);
            e.bids[1] = 6;
            assertEquals("seed " + seed, e.smartBid(options, 0), afterLoner);
        }
    }
}
