/*
 * Runs a four-seat partnership trick-taking game with a shuffled 52-card deck. Each deal goes
 * through naming trump, a dealer discard, bidding, twelve tricks and scoring, and team scores add
 * up until one passes the target. All state sits in public mutable fields gated by phase (0 trump,
 * 1 discard, 2 bid, 3 play, 4 scored). Each public action checks phase and legality, then moves
 * turn and phase on itself. A caller repeatedly calls chooseTrump, discard, bid or play (or bot
 * for a computer seat), and next once the hand is scored. Every action appends one comma-separated
 * line to events.
 */
package com.obbetra.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Seats are 0 to 3; a seat's team is seat % 2 and its partner is seat ^ 2, so seats 0 and 2 play
 * against 1 and 3.
 */
public class Engine {
    /**
     * These match the bid codes used throughout: Nil is -1, High Sweep 13, Low Sweep 14, a loner
     * is 20 plus its trick count (so 32 is a loner for all twelve), and -99 in bids means not yet
     * bid.
     */
    public static final int NIL = -1, HIGH = 13, LOW = 14, LONER = 20;
    public final String session = UUID.randomUUID().toString();
    /**
     * Cards are ints 0 to 51: rank is c % 13 (0 the two, 9 the jack, 12 the ace) and suit is c /
     * 13 indexing SUITS. kitty holds the four undealt cards; its first element is the card
     * revealed for trump.
     */
    public final List<Integer> hands[] = new List[4], kitty = new ArrayList<>(), deck = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    /**
     * wins counts tricks per seat this deal; scores accumulate per team and deal never resets
     * them.
     */
    public final int bids[] = new int[4], wins[] = new int[4], scores[] = new int[2];
    /**
     * Parallel lists for the trick in progress: seats.get(i) played played.get(i).
     */
    public final List<Integer> played = new ArrayList<>(), seats = new ArrayList<>();
    /**
     * round is 0 while only the revealed suit may be named, 1 after; loner is the loner seat or
     * -1; sweep is the declaring team or -1, with low giving its kind; trumpMethod is the round
     * trump was named in, or 2 when everyone passed.
     */
    public int dealer, round, turn, trump = -1, phase = 0, passes, tricks, deals, loner = -1, sweep = -1, caller = -1, trumpMethod;
    public boolean low, secondRound = true;
    /**
     * Copy of the last finished trick, kept after played and seats are cleared.
     */
    public final List<Integer> lastPlayed = new ArrayList<>(), lastSeats = new ArrayList<>();
    public int target = 1000, exactBonus = 20, sweepReward = 220, nilReward = 100, lonerMultiplier = 2, style = 0;
    public String last = "";
    /**
     * Counts across all deals: locations[c][p] is how often card c went to seat p, with index 4
     * meaning the kitty.
     */
    public final int[][] locations = new int[52][5];
    public final int[] cardWins = new int[52], cardPlays = new int[52];
    /**
     * Both reset each deal; voids[seat][suit] is set when that seat fails to follow the suit, and
     * botCard reads both.
     */
    public final boolean seen[] = new boolean[52], voids[][] = new boolean[4][4];
    /**
     * Per-seat bot strategy numbers: 1 plays or bids at random, 2 does so half the time, and
     * smartBid and botCard add biases for other numbers.
     */
    public int policies[] = {0, 0, 0, 0}, playPolicies[] = {0, 0, 0, 0};
    public double adjustment = 0;
    public int difficulty = 1;
    public final Random rng;

    /**
     * Deals immediately, so a new Engine starts in phase 0 with the seat after first to act.
     */
    public Engine(Random x, int first) {
        rng = x;
        dealer = first;
        for (int i = 0; i < 4; i++) hands[i] = new ArrayList<>();
        deal();
    }

    public Engine(Random x) {
        this(x, x.nextInt(4));
    }

    /**
     * Every line carries the session id, a fixed tag and the deal number so hands and games can be
     * told apart.
     */
    void log(String s) {
        events.add(session + ",1.2," + deals + "," + s);
    }

    public void deal() {
        deals++;
        Arrays.fill(seen, false);
        for (boolean[] v : voids) Arrays.fill(v, false);
        trumpMethod = 2;
        deck.clear();
        kitty.clear();
        played.clear();
        seats.clear();
        // -99 marks every seat as not yet bid, which options and advanceBid depend on.
        Arrays.fill(bids, -99);
        Arrays.fill(wins, 0);
        for (List<Integer> h : hands) h.clear();
        for (int i = 0; i < 52; i++) deck.add(i);
        Collections.shuffle(deck, rng);
        // 48 cards go to the four seats, the last four form the kitty (location 4)
        for (int i = 0; i < 52; i++) {
            // i % 4 deals round from the seat after the dealer: with dealer 3, deck index 0 goes
            // to seat 0 and index 1 to seat 1; indexes 48 to 51 get p = 4.
            int c = deck.get(i), p = i < 48 ? (dealer + 1 + i % 4) % 4 : 4;
            locations[c][p]++;
            (p == 4 ? kitty : hands[p]).add(c);
        }
        // Commas inside the list become semicolons so it stays one field of the event line.
        log("deal," + dealer + "," + deck.toString().replace(",", ";"));
        phase = 0;
        turn = (dealer + 1) % 4;
        trump = -1;
        tricks = 0;
        round = 0;
        passes = 0;
        sweep = -1;
        loner = -1;
        low = false;
        caller = -1;
        lastPlayed.clear();
        lastSeats.clear();
        last = "";
    }

    public static final String[] SUITS = {"♠", "♥", "♣", "♦"};

    public static String card(int c) {
        return new String[]{"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"}[c % 13] + SUITS[c / 13];
    }

    // The jack of the same-colour suit as trump counts as a trump card.
    public int suit(int c) {
        // trump ^ 2 pairs ♠ with ♣ and ♥ with ♦; before trump is set every jack keeps its printed
        // suit.
        return trump >= 0 && c % 13 == 9 && c / 13 == (trump ^ 2) ? trump : c / 13;
    }

    /**
     * Jack of trump 114, same-colour jack 113, other trumps 100 plus rank, led suit 20 plus rank,
     * anything else 0, so any trump beats any led card and a discard never wins. With ♥ trump and
     * ♠ led, the J♦ scores 113 and the A♠ 32.
     */
    public int strength(int c, int led) {
        return suit(c) == trump ? c % 13 == 9 ? c / 13 == trump ? 114 : 113 : c % 13 + 100 : suit(c) == led ? c % 13 + 20 : 0;
    }

    public void chooseTrump(int s) {
        if (phase != 0) throw new IllegalStateException();
        int revealed = kitty.get(0) / 13;
        // Round 0 allows only the suit of kitty.get(0), round 1 only a different suit; a negative
        // value is a pass.
        if (s >= 0 && (round == 0 ? s != revealed : s == revealed)) throw new IllegalArgumentException();
        log("trumpChoice," + turn + "," + round + "," + s);
        if (s < 0) {
            // Four passes in round 0 open a second round when secondRound is set; otherwise ♠
            // becomes trump, trumpMethod stays 2 and bidding starts with no discard.
            if (++passes == 4) {
                if (round == 0 && secondRound) {
                    round = 1;
                    passes = 0;
                    turn = (dealer + 1) % 4;
                } else {
                    trump = 0;
                    startBid();
                }
            } else turn = (turn + 1) % 4;
        } else {
            trump = s;
            trumpMethod = round;
            caller = turn;
            // Naming the revealed suit gives the dealer that card, 13 in hand, so the dealer must
            // discard before bidding.
            if (round == 0) {
                hands[dealer].add(kitty.remove(0));
                phase = 1;
                turn = dealer;
            } else startBid();
        }
    }

    public void discard(int c) {
        // A card not in the dealer's hand throws before any state changes.
        if (phase != 1 || !hands[dealer].remove(Integer.valueOf(c))) throw new IllegalArgumentException();
        kitty.add(c);
        log("discard," + dealer + "," + c);
        startBid();
    }

    void startBid() {
        phase = 2;
        turn = (dealer + 1) % 4;
        log("trump," + trump);
    }

    /**
     * While a sweep stands, its team may only bid 0; opponents may bid 0, Nil, or a loner of 6 to
     * 11 if none exists. Otherwise plain bids stop where the pair would pass 12 (partner 5 allows
     * 0 to 7), sweeps need the partner to have bid, and Low Sweep needs the partner at 0, 1 or
     * Nil.
     */
    public List<Integer> options() {
        List<Integer> a = new ArrayList<>();
        int partner = bids[turn ^ 2];
        if (sweep >= 0) {
            if (loner < 0 && turn % 2 != sweep) for (int i = 6; i <= 11; i++) a.add(i + LONER);
            a.add(0);
            if (turn % 2 != sweep) a.add(NIL);
            return a;
        }
        a.add(NIL);
        for (int i = 0; i <= 12 - Math.max(0, partner); i++) a.add(i);
        if (partner != -99) {
            a.add(HIGH);
            if (partner <= 1) a.add(LOW);
        }
        if (loner < 0) for (int i = 6; i <= 12; i++) a.add(i + LONER);
        return a;
    }

    public void bid(int b) {
        if (phase != 2 || !options().contains(b)) throw new IllegalArgumentException("bid");
        int p = turn, partner = p ^ 2;
        // options is recomputed before bids changes, so the logged list is what the seat could
        // choose from.
        log("bid," + p + "," + b + "," + options().toString().replace(",", ";"));
        bids[p] = b;
        // A loner sets the partner's bid to 0 so bidding and play skip that seat; loner 12 (32)
        // also counts as a High Sweep.
        if (b >= LONER) {
            loner = p;
            bids[partner] = 0;
            if (b == 32) {
                sweep = p % 2;
                low = false;
            }
        } else if (sweep < 0) {
            // Plain bids can declare a sweep implicitly: two non-negative bids totalling 12, such
            // as 5 and 7, make a High Sweep, and two bids each 0 or Nil make a Low Sweep.
            int q = bids[partner];
            if (b == HIGH || q >= 0 && b >= 0 && q + b == 12) {
                sweep = p % 2;
                low = false;
            } else if (b == LOW || q != -99 && q <= 0 && b <= 0) {
                sweep = p % 2;
                low = true;
            }
        }
        advanceBid();
    }

    /**
     * Moves to the next seat still at -99, skipping a loner's partner. If four steps find none,
     * play starts at the seat after the dealer, or the one after that when it is the loner's
     * partner.
     */
    void advanceBid() {
        for (int i = 0; i < 4; i++) {
            turn = (turn + 1) % 4;
            if (bids[turn] == -99 && (loner < 0 || turn != (loner ^ 2))) return;
        }
        phase = 3;
        turn = (dealer + 1) % 4;
        if (loner >= 0 && turn == (loner ^ 2)) turn = (turn + 1) % 4;
    }

    public List<Integer> legal() {
        List<Integer> a = new ArrayList<>(hands[turn]);
        if (!played.isEmpty()) {
            // Following uses the effective suit, so the same-colour jack must follow a trump lead
            // and cannot follow its printed suit.
            int led = suit(played.get(0));
            List<Integer> f = new ArrayList<>();
            for (int c : a) if (suit(c) == led) f.add(c);
            if (!f.isEmpty()) return f;
        }
        return a;
    }

    public void play(int c) {
        if (phase != 3 || !legal().contains(c)) throw new IllegalArgumentException("play");
        log("play," + tricks + "," + turn + "," + c + "," + legal().toString().replace(",", ";"));
        // Not following proves the seat has no card of the led suit.
        if (!played.isEmpty() && suit(c) != suit(played.get(0))) voids[turn][suit(played.get(0))] = true;
        seen[c] = true;
        hands[turn].remove(Integer.valueOf(c));
        played.add(c);
        seats.add(turn);
        cardPlays[c]++;
        // With a loner the partner sits out, so a trick ends at three cards.
        if (played.size() != (loner < 0 ? 4 : 3)) do turn = (turn + 1) % 4; while (loner >= 0 && turn == (loner ^ 2));
        else {
            // Strict greater-than keeps the earlier card on equal strength; the winner leads next.
            int led = suit(played.get(0)), best = 0;
            for (int j = 1; j < played.size(); j++)
                if (strength(played.get(j), led) > strength(played.get(best), led)) best = j;
            turn = seats.get(best);
            wins[turn]++;
            cardWins[played.get(best)]++;
            last = "Seat " + (turn + 1) + " won with " + card(played.get(best));
            log("trick," + tricks + "," + turn + "," + played.get(best) + "," + led + "," + trump);
            lastPlayed.clear();
            lastPlayed.addAll(played);
            lastSeats.clear();
            lastSeats.addAll(seats);
            played.clear();
            seats.clear();
            if (++tricks == 12) finish();
        }
    }

    /**
     * Short by any trick costs 10 per trick; otherwise 10 per bid trick, 1 per overtrick and a
     * fixed 20 when exact. Bid 5 with 7 tricks gives 52, with exactly 5 it gives 70.
     */
    public static int contract(int b, int w) {
        return w < b ? (b - w) * -10 : b * 10 + (w - b) + (w == b ? 20 : 0);
    }

    public static String bidName(int b) {
        return b == -99 ? "Pending" : b == NIL ? "Nil" : b == HIGH ? "High Sweep" : b == LOW ? "Low Sweep" : b == 32 ? "Loner Sweep" : b >= LONER ? "Loner " + (b - LONER) : "Bid " + b;
    }

    /**
     * An empty string means the bid is allowed; otherwise the first failing rule is reported.
     */
    public String unavailableBid(int b) {
        if (phase != 2) return "Not the bidding phase.";
        if (options().contains(b)) return "";
        int p = 2 ^ turn, partner = bids[p];
        if (b >= LONER && loner >= 0) return "A loner has already been declared.";
        if (sweep >= 0) return "A sweep has already been declared; this contract is unavailable.";
        if (b == HIGH || b == LOW) {
            if (partner == -99) return "Your partner must bid first.";
            if (b == LOW && partner > 1) return "Your partner must bid 0, 1 or Nil.";
        }
        return "Not available for the current contract.";
    }

    static String signed(int n) {
        return (n >= 0 ? "+" : "") + n;
    }

    static void detail(StringBuilder b, String line) {
        if (b != null) b.append(line).append('\n');
    }

    /**
     * Scores team t (seats t and t+2), writing steps to out when non-null. It only reads state, so
     * scoringExplanation can rerun it after finish.
     */
    int teamPoints(int t, StringBuilder out) {
        int w = wins[t] + wins[t + 2];
        int m = loner >= 0 && loner % 2 == t ? lonerMultiplier : 1;
        int base;
        detail(out, (t == 0 ? "Your team" : "Opponents") + " • " + w + " tricks won");
        // A sweep replaces the bids. The declaring team gets ±sweepReward for taking all 12 or
        // none, and the other team earns 10 per trick against it: 3 tricks against a High Sweep
        // gives 30.
        if (sweep >= 0) {
            String name = low ? "Low Sweep" : "High Sweep";
            if (sweep == t) {
                boolean made = w == (low ? 0 : 12);
                base = made ? sweepReward : -sweepReward;
                detail(out, name + (made ? " made" : " failed") + " (required " + (low ? 0 : 12) + "): " + signed(base));
            } else {
                base = (low ? 12 - w : w) * 10;
                detail(out, "Ordinary contract overridden by opposing " + name + ".");
                if (m != 1) detail(out, "Loner contract overridden; multiplier retained.");
                detail(out, "Disruption (" + (low ? 12 - w : w) + " × 10): " + signed(base));
            }
        } else {
            int b = 0;
            // Nil counts 0 and a loner its trick number. Bids 4 and 3 with 7 tricks give 70 + 20
            // exact = 90; with 9 tricks, 70 + 2 = 72.
            for (int p = t; p < 4; p += 2) b += bids[p] >= LONER ? bids[p] - LONER : Math.max(0, bids[p]);
            detail(out, (m != 1 ? "Loner contract: " : "Partnership contract: ") + b + " tricks required");
            if (w < b) {
                base = (b - w) * -10;
                detail(out, "Missed tricks (" + (b - w) + " × −10): " + signed(base));
            } else {
                base = b * 10 + (w - b);
                detail(out, "Bid points: " + signed(b * 10));
                detail(out, "Overtricks: " + signed(w - b));
                if (w == b) {
                    base += exactBonus;
                    detail(out, "Exact bid bonus: " + signed(exactBonus));
                }
            }
            // All twelve or no tricks without a declared sweep adds or subtracts 50 before the
            // multiplier.
            if (w == 12 || w == 0) {
                int extra = w == 12 ? 50 : -50;
                base += extra;
                detail(out, "Undeclared " + (w == 12 ? "High" : "Low") + " Sweep: " + signed(extra));
            }
        }
        // The multiplier covers contract points but not Nil results added after: a loner 6 made
        // exactly is (60 + 20) × 2 = 160.
        int points = base * m;
        if (m != 1) detail(out, "Loner multiplier: " + signed(base) + " × " + m + " = " + signed(points));
        for (int p = t; p < 4; p += 2) if (bids[p] == NIL) {
            String seat = new String[]{"You", "West", "Partner", "East"}[p];
            if (sweep == t && low) detail(out, seat + " Nil absorbed into Low Sweep; no separate points.");
            else {
                int n = wins[p] == 0 ? nilReward : -nilReward;
                points += n;
                detail(out, seat + " Nil " + (wins[p] == 0 ? "made" : "failed") + ": " + signed(n));
            }
        }
        detail(out, "Hand total: " + signed(points));
        return points;
    }

    public String scoringExplanation() {
        if (phase != 4) return "Hand not complete.";
        StringBuilder b = new StringBuilder();
        for (int t = 0; t < 2; t++) {
            int points = teamPoints(t, b);
            // finish has already added these points, so subtracting shows the score before this
            // hand.
            detail(b, "Score: " + (scores[t] - points) + " → " + scores[t]);
            if (t == 0) b.append('\n');
        }
        return b.toString();
    }

    void finish() {
        for (int t = 0; t < 2; t++) {
            int points = teamPoints(t, null);
            scores[t] += points;
            log("score," + t + "," + (wins[t] + wins[t + 2]) + "," + points + "," + scores[t]);
        }
        phase = 4;
    }

    public boolean gameOver() {
        // A tie at or above the target keeps the game going.
        return Math.max(scores[0], scores[1]) >= target && scores[0] != scores[1];
    }

    public void next() {
        if (phase != 4) throw new IllegalStateException();
        dealer = (dealer + 1) % 4;
        deal();
    }

    /**
     * Acts for the seat to move through the same public calls, so its choices are checked like any
     * player's.
     */
    public void bot() {
        int policy = policies[turn];
        if (phase == 0) {
            int best = -1;
            double v = 0;
            // Rates each nameable suit. Each card of it, or its same-colour jack, adds 1.8 for a
            // jack, 1.3 for king or ace and 0.65 otherwise. In round 0 the total gains 0.5 when
            // the dealer, who takes the card, is a teammate, else loses 0.4. The seat passes below
            // 4.5: both jacks and an ace make 4.9.
            for (int k = 0; k < 4; k++) if (round == 0 ? k == kitty.get(0) / 13 : k != kitty.get(0) / 13) {
                double q = 0;
                for (int c : hands[turn]) if (c / 13 == k || c % 13 == 9 && c / 13 == (k ^ 2))
                    q += c % 13 == 9 ? 1.8 : c % 13 >= 11 ? 1.3 : 0.65;
                if (round == 0) q += dealer % 2 == turn % 2 ? 0.5 : -0.4;
                if (q > v) {
                    v = q;
                    best = k;
                }
            }
            chooseTrump(v >= 4.5 ? best : -1);
        } else if (phase == 1) discard(Collections.min(hands[turn], Comparator.comparingInt(this::cost)));
        else if (phase == 2) {
            List<Integer> a = options();
            if (policy == 1 || policy == 2 && rng.nextBoolean()) bid(a.get(rng.nextInt(a.size())));
            else {
                int choice = smartBid(a, policy);
                // At difficulty 0 a quarter of bids from 1 to 11 step up or down one, kept only if
                // positive and offered.
                if (difficulty == 0 && rng.nextDouble() < 0.25 && choice >= 1 && choice <= 11) {
                    int alt = choice + (rng.nextBoolean() ? 1 : -1);
                    if (alt > 0 && a.contains(alt)) choice = alt;
                }
                bid(choice);
            }
        } else if (phase == 3) {
            List<Integer> a = legal();
            int q = playPolicies[turn];
            // Plays at random for policy 1, half the time for 2, and a quarter of the time at
            // difficulty 0.
            play(q == 1 || q == 2 && rng.nextBoolean() || difficulty == 0 && rng.nextDouble() < 0.25 ? a.get(rng.nextInt(a.size())) : botCard());
        }
    }

    /**
     * Expected tricks: a chance per card by rank and trumpness, plus 0.12 per trump for each empty
     * plain suit, capped at 0.55. Jack and ace of trump, two low trumps and an off ace give .98 +
     * .90 + .38 + .38 + .80 = 3.44.
     */
    double estimate() {
        double v = 0;
        int[] n = new int[4];
        for (int c : hands[turn]) n[suit(c)]++;
        for (int c : hands[turn]) {
            int r = c % 13;
            v += suit(c) == trump
                    ? (r == 9 ? .98 : r == 12 ? .90 : r >= 10 ? .75 : .38)
                    : (r == 12 ? .80 : r == 11 ? .35 : r == 10 ? .15 : .02);
        }
        for (int k = 0; k < 4; k++) if (k != trump && n[k] == 0) v += Math.min(.55, n[trump] * .12);
        return v;
    }

    public int estimateBid() {
        return (int) Math.round(estimate());
    }

    /**
     * Logistic chance of taking at least b tricks around mean; the 0.5 shift treats b as whole.
     * Mean 5, sd 1.5, b 5 gives about 0.63.
     */
    double probability(double mean, double sd, int b) {
        return 1 / (1 + Math.exp(-(mean - b + .5) * 1.6 / sd));
    }

    /**
     * Prices every offered bid as expected points and returns the best, ties keeping the earlier
     * option.
     */
    int smartBid(List<Integer> a, int policy) {
        if (sweep >= 0) return a.contains(NIL) && estimate() < .65 ? NIL : 0;
        // The local adjustment hides the field and adds -1 for policy 3 or +0.65 for policy 4.
        double v = estimate(), adjustment = this.adjustment + (policy == 3 ? -1 : policy == 4 ? .65 : 0);
        int partner = bids[turn ^ 2], t = turn % 2;
        double pm = partner == -99 ? 3 : Math.max(0, partner) + .4, opp = 0;
        for (int p = 1 - t; p < 4; p += 2) opp += bids[p] == -99 ? 3 : bids[p] >= LONER ? bids[p] - LONER : Math.max(0, bids[p]);
        // A pending partner counts as 3 tricks, otherwise bid plus 0.4; pending opponents count 3
        // each. A quarter of any total over 12 comes off: v 4, partner pending, opponents 6 gives
        // 6.75.
        double mean = Math.max(0, Math.min(12, v + pm - .25 * Math.max(0, opp + v + pm - 12)));
        double best = -1e9;
        int pick = 0;
        double risk = 0;
        // Nil risk: jacks of trump add 2.5, other trumps 0.35 plus 0.07 per rank, plain cards 1.3
        // × (rank/12)^5 so only high ones count; pn = e^(-0.55 risk) is Nil's chance.
        for (int c : hands[turn]) risk += suit(c) == trump ? (c % 13 == 9 ? 2.5 : .35 + .07 * (c % 13)) : 1.3 * Math.pow((c % 13) / 12.0, 5);
        double pn = Math.exp(-.55 * risk);
        for (int b : a) {
            double val;
            if (b == NIL) {
                if (partner == -99 || partner > 0)
                    val = (2 * pn - 1) * nilReward + 10 * pm + (policy == 5 ? 22 : policy == 10 ? 10 : 0);
                else continue;
            } else if (b == LOW) {
                // Low Sweep chance falls exponentially with the pair's expected tricks.
                if (partner == -99 || partner > 1) continue;
                val = (Math.exp(-.9 * (v + pm)) * 2 - 1) * sweepReward + (policy == 6 ? 25 : 0);
            } else if (b == HIGH || b == 12 - Math.max(0, partner) && partner != -99) {
                val = (probability(mean, 1.5, 12) * 2 - 1) * sweepReward + (policy == 6 ? 35 : 0);
            } else if (b >= LONER) {
                int k = b - LONER;
                // A loner's mean is 1.55 times the seat's own estimate, capped at 12, and every
                // loner but policy 7 carries a 35-point penalty.
                double lm = Math.min(12, v * 1.55), p = probability(lm, 1.6, k);
                val = (k == 12 ? lonerMultiplier * sweepReward * (2 * p - 1) : lonerMultiplier * (p * (10 * k + .25 * exactBonus) - (1 - p) * 20)) - (policy == 7 ? 0 : 35);
            } else if (b == 0 && partner != -99 && partner <= 0) continue;
            else {
                // Plain bids only; 0 beside a partner at 0 or Nil is skipped above because it
                // would make a Low Sweep.
                int k = b + Math.max(0, partner);
                double p = probability(mean + adjustment, 1.45, k);
                val = p * (k * 10 + Math.max(0, mean - k) + .25 * exactBonus) - (1 - p) * 10 * Math.max(1, k - mean);
                // Before the partner bids, 5 points per trick pull the bid toward the seat's own
                // estimate.
                if (partner == -99) val -= 5 * Math.abs(b - v - adjustment);
            }
            if (policy == 8 && scores[1 - t] > scores[t] + 150 && b >= LONER) val += 12;
            if (policy == 9 && b >= 0 && b <= 12) val += .6 * b;
            if (val > best) {
                best = val;
                pick = b;
            }
        }
        return pick;
    }

    /**
     * Trumps cost 100 or more and plain cards their rank, so the dealer discards the lowest plain
     * card and gives up a trump only when holding nothing else.
     */
    int cost(int c) {
        return suit(c) == trump ? strength(c, trump) : c % 13;
    }

    int teamTarget(int t) {
        int b = 0;
        for (int p = t; p < 4; p += 2) b += bids[p] >= LONER ? bids[p] - LONER : Math.max(0, bids[p]);
        return b;
    }

    public int botCard() {
        List<Integer> a = legal();
        int t = turn % 2, partner = turn ^ 2, w = wins[t] + wins[t + 2];
        // lose means avoiding the trick: the seat's own live Nil, any Low Sweep in force, or the
        // pair at its target unless playPolicies is 9.
        boolean nil = bids[turn] == NIL && wins[turn] == 0, protect = bids[partner] == NIL && wins[partner] == 0,
                lose = nil || (sweep >= 0 ? low : w >= teamTarget(t) && playPolicies[turn] != 9);
        // power stays -1 when leading, so any lead counts as winning.
        int led = played.isEmpty() ? -1 : suit(played.get(0)), winner = -1, power = -1;
        for (int i = 0; i < played.size(); i++) {
            int z = strength(played.get(i), led);
            if (z > power) {
                power = z;
                winner = seats.get(i);
            }
        }
        int pick = a.get(0);
        double best = -1e9;
        for (int c : a) {
            int l = led < 0 ? suit(c) : led, who = strength(c, l) > power ? turn : winner, higher = 0;
            // Counts unseen cards outside the hand that would beat c in suit l.
            for (int k = 0; k < 52; k++)
                if (!seen[k] && !hands[turn].contains(k) && strength(k, l) > strength(c, l)) higher++;
            int remaining = (loner < 0 ? 4 : 3) - played.size() - 1;
            if (difficulty >= 2) {
                // Only count higher cards that a seat still to play could follow with
                higher = 0;
                for (int k = 0; k < 52; k++)
                    if (!seen[k] && !hands[turn].contains(k) && strength(k, l) > strength(c, l)) {
                        boolean can = false;
                        // Walks the seats still to play, skipping the loner's partner without
                        // counting it; a higher card counts only if one of them has not shown void
                        // in its suit and it is trump or the led suit.
                        int off = 1, p = (turn + 1) % 4;
                        while (off <= remaining) {
                            if (loner < 0 || p != (loner ^ 2)) {
                                off++;
                                if (!voids[p][suit(k)] && (suit(k) == l || suit(k) == trump)) can = true;
                            }
                            p = (p + 1) % 4;
                        }
                        if (can) higher++;
                    }
            }
            // E.g. 2 higher cards and 2 seats left below difficulty 3 give 1 / (1 + 2 × 0.22 × 2)
            // ≈ 0.53; a card that is not winning gets 1 since the current winner keeps the trick.
            double secure = strength(c, l) > power
                    ? 1 / (1 + higher * (difficulty == 3 ? .35 : .22) * remaining)
                    : 1;
            // +20 if the trick goes to the pair, -20 to opponents, sign flipped when losing is
            // wanted.
            double value = (who % 2 == t ? 1 : -1) * (lose ? -20 : 20) * secure;
            if (nil) value += who == turn ? -90 * secure : 20;
            if (protect && who == partner) value -= 85 * secure;
            if (who >= 0 && who % 2 != t && bids[who] == NIL && wins[who] == 0) value += 65 * secure;
            if (led < 0) {
                // Against a live opponent Nil, lower leads score higher unless that opponent has
                // shown void in the suit; a trump no unseen card beats gets 4 when winning
                // matters.
                for (int p = 1 - t; p < 4; p += 2)
                    if (bids[p] == NIL && wins[p] == 0) value += voids[p][l] ? -5 : 1.2 * (12 - (c % 13));
                if (!lose && suit(c) == trump) value += higher == 0 ? 4 : 0;
            }
            // A seat trying to lose sheds costly cards; one trying to win spends the cheapest that
            // does the job.
            value += (lose ? cost(c) * .12 : -cost(c) * .045);
            if (value > best) {
                best = value;
                pick = c;
            }
        }
        return pick;
    }
}
