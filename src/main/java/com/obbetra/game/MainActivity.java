/*
 * Hosts the whole Obbetra app on one Activity: it builds every screen in code, drives a live
 * game held in the Engine field, runs batch simulations on a background thread, and keeps
 * statistics in preferences, the history object and files in app storage. Each screen method calls
 * base with its own mode number, which clears pending bot moves and replaces the root view. flush
 * runs before most screens so that finished hands and new engine events reach history and the
 * event log. On the table screen, render and act form a loop: every bot turn is posted with a
 * delay, then act runs it and renders again, until it is the human's turn or the hand ends.
 */
package com.obbetra.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MainActivity extends Activity {
    /**
     * Session of the game that was running when player statistics were last reset; flush uses it
     * with resetDeal to skip hands dealt before the reset.
     */
    String resetSession = "";
    /**
     * Hand count of that game at reset time; only later hands of the same session are captured
     * again.
     */
    int resetDeal = 0;
    /**
     * Career and per-game hand records, loaded from live_history_v5.bin at startup and written
     * back whenever flush captures a new hand or statistics are reset.
     */
    LiveHistory historyData = new LiveHistory();
    Engine e;

    /**
     * Number of events in the current engine's event list that have already been appended to
     * events.csv; flush writes from this index onward.
     */
    int saved = 0;
    /**
     * Winning score for new live games and for simulated full games; must be at least 1, which
     * both settings dialogs check before storing it.
     */
    int target = 500;
    /**
     * Mode number of the visible screen as passed to base: 0 menu, 1 table, 2 settings, 3
     * laboratory, 5 rules, 6 reports, 7 hand results. Delayed bot moves and simulation progress
     * check it before touching the UI.
     */
    int screen = 0;
    /**
     * Whether a second trump round is offered; copied into each new engine and each simulated
     * hand.
     */
    boolean second = true;
    final Handler handler = new Handler();
    final int green = 0xFF164B39;
    final int cream = 0xFFF8F3E8;

    /**
     * Converts density-independent pixels to pixels, rounding to nearest by adding .5 before
     * truncating. With density 2.625, dp(8) gives 21.5 truncated to 21 and dp(3) gives 8.375
     * truncated to 8.
     */
    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Restores saved settings before showing the menu; history and lab settings load first so
     * later screens never see default values.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        target = getPreferences(MODE_PRIVATE).getInt("target", 500);
        second = getPreferences(MODE_PRIVATE).getBoolean("second", true);
        loadHistory();
        loadLabSettings();
        // Clamps stored values into the range of difficultyNames (0–3), so a stale or corrupted
        // preference cannot select past the array.
        difficulty = Math.max(0, Math.min(3, getPreferences(MODE_PRIVATE).getInt("difficulty", 1)));
        // Seat 0 is the human and keeps its default; seats 1–3 are clamped to 0–11, the indexes of
        // personalityNames.
        for (int i = 1; i < 4; i++)
            personalities[i] = Math.max(0, Math.min(11, getPreferences(MODE_PRIVATE).getInt("personality" + i, 0)));
        // Last simulation report, shown in the laboratory until a new run replaces it.
        labReport = getPreferences(MODE_PRIVATE).getString("labReport", "No simulation yet");
        menu();
    }

    String[] names = {"You", "West", "Partner", "East"};
    int difficulty = 1;
    /**
     * One personality index per seat; index 0 is never edited in the UI but is still cloned into
     * each engine and included in feedback.
     */
    int[] personalities = {0, 0, 0, 0};
    final String[] personalityNames = {"Standard", "Random legal", "Mixed", "Conservative", "Aggressive",
        "Nil focused", "Sweep focused", "Loner focused", "Adaptive", "Disruptive", "Balanced Nil", "Custom"};
    final String[] difficultyNames = {"Easy", "Normal", "Hard", "Expert"};

    /**
     * Key "session:deals" of the last hand whose results screen was shown automatically, so render
     * opens that screen only once per hand.
     */
    String shownBreakdown = "";
    GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    TextView label(String s, int size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(3), dp(3), dp(3), dp(3));
        return t;
    }

    LinearLayout col() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setGravity(Gravity.CENTER);
        return l;
    }

    /**
     * Current screen container; rebuilt by every base call, so views added by helpers always go to
     * the newest screen.
     */
    LinearLayout root;
    void base(int mode) {
        // Drops bot moves posted by an earlier table render; without this a pending move could
        // fire after the user left the table.
        handler.removeCallbacksAndMessages(null);
        screen = mode;
        root = col();
        root.setBackgroundColor(0xFF102D25);
        root.setPadding(dp(8), dp(8), dp(8), dp(8));
        setContentView(root);
        // Pads the root by the system bar insets plus the base margin, so content stays clear of
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(
                dp(8) + insets.getSystemWindowInsetLeft(),
                dp(8) + insets.getSystemWindowInsetTop(),
                dp(8) + insets.getSystemWindowInsetRight(),
                dp(8) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Requests insets again because the listener is attached after setContentView and the
        // first dispatch may already be over.
        root.requestApplyInsets();
    }

    /**
     * Every button runs its action through a Runnable; text size and minimum heights are reduced
     * so many buttons fit on one screen.
     */
    Button btn(String s, Runnable r) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextSize(12);
        b.setAllCaps(false);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setOnClickListener(v -> r.run());
        return b;
    }

    void button(String s, Runnable r) {
        root.addView(btn(s, r));
    }

    void text(String s) {
        root.addView(label(s, 16, cream));
    }

    /**
     * Records progress of the current engine: first tries to capture a finished hand into history,
     * then appends any new events to events.csv. Does nothing before the first game starts.
     */
    void flush() {
        if (e == null) return;
        // After a statistics reset, hands of the current game dealt before it are not recorded again
        if ((!e.session.equals(resetSession) || e.deals > resetDeal) && historyData.capture(e)) saveHistory();
        // Opens the log in append mode, so events from earlier games and runs stay in the file;
        // saved advances per line, so a write failure part way leaves later events to be tried on
        // the next flush.
        try (FileWriter w = new FileWriter(new File(getFilesDir(), "events.csv"), true)) {
            while (saved < e.events.size()) w.write(e.events.get(saved++) + "\n");
        } catch (IOException ex) {
            Log.e("Obbetra", "Log failure", ex);
        }
    }

    /**
     * Main menu; flushes first so leaving a game never loses its last events or finished hand.
     */
    void menu() {
        flush();
        base(0);
        text("♠  OBBETRA  ♦\nV0.5.1");
        // Starts directly when there is no game or it is over; otherwise asks before replacing the
        // running engine.
        button("New game", () -> {
            if (e == null || e.gameOver())
                setupGame();
            else
                new AlertDialog.Builder(this)
                    .setMessage("Replace current game?")
                    .setPositiveButton("New game", (d, w) -> setupGame())
                    .setNegativeButton("Cancel", null)
                    .show();
        });
        if (e != null) button("Resume game", () -> render());
        button("Game settings / difficulty", () -> settings());
        button("How to play / rules", () -> rules());
        button("Statistics / Laboratory", () -> stats());
        button("Career statistics", () -> career());
        button("Game history", () -> gameHistory());
        button("Share playtest feedback", () -> feedback());
        text("Offline • You and three computer players");
    }

    /**
     * Creates a live game with current settings. flush runs before the engine is replaced so its
     * remaining events are written under the old counter.
     */
    void start() {
        flush();
        e = new Engine(new SecureRandom());
        e.target = target;
        e.secondRound = second;
        e.difficulty = difficulty;
        // Personalities are cloned so that later edits in the settings dialog do not change the
        // seats of the game already running.
        e.policies = personalities.clone();
        e.playPolicies = personalities.clone();
        // The new engine's event list starts empty, so the write position restarts at zero.
        saved = 0;
        render();
    }

    void setupGame() {
        configureAI(true);
    }

    /**
     * Dialog for target, difficulty and the three computer personalities; launch decides whether
     * saving starts a game or returns to settings.
     */
    void configureAI(boolean launch) {
        LinearLayout l = col();
        ScrollView sc = new ScrollView(this);
        sc.addView(l);
        TextView intro = new TextView(this);
        intro.setText("Difficulty controls decision quality; personality controls style. Custom uses the default adjustment in live games.");
        l.addView(intro);
        l.addView(label("Winning score", 14, Color.BLACK));
        EditText goal = new EditText(this);
        goal.setInputType(InputType.TYPE_CLASS_NUMBER);
        goal.setText("" + target);
        l.addView(goal);
        Spinner d = new Spinner(this);
        d.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, difficultyNames));
        d.setSelection(difficulty);
        l.addView(d);
        Spinner[] sp = new Spinner[4];
        // Seats are listed partner first, then West and East; sp[0] stays null because the human
        // seat has no personality choice.
        int[] seats = {2, 1, 3};
        for (int i = 0; i < 3; i++) {
            int j = seats[i];
            TextView t = new TextView(this);
            t.setText(j == 2 ? "Your partner" : j == 1 ? "West opponent" : "East opponent");
            l.addView(t);
            sp[j] = new Spinner(this);
            sp[j].setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, personalityNames));
            sp[j].setSelection(personalities[j]);
            l.addView(sp[j]);
        }
        new AlertDialog.Builder(this).setTitle("Choose your table").setView(sc)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(launch ? "Start game" : "Save", (a, b) -> {
                // On a non-numeric or non-positive target nothing is stored, not even difficulty
                // or personalities, and the error dialog reopens this one with fresh values.
                try {
                    int n = Integer.parseInt(goal.getText().toString());
                    if (n < 1) throw new Exception();
                    target = n;
                } catch (Exception ex) {
                    new AlertDialog.Builder(this).setMessage("Enter a positive winning score.")
                        .setPositiveButton("OK", (x, y) -> configureAI(launch)).show();
                    return;
                }
                // Difficulty and personality positions map directly to array indexes because the
                // spinners use difficultyNames and personalityNames.
                difficulty = d.getSelectedItemPosition();
                SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit()
                    .putInt("difficulty", difficulty).putInt("target", target);
                for (int j = 1; j < 4; j++) {
                    personalities[j] = sp[j].getSelectedItemPosition();
                    ed.putInt("personality" + j, personalities[j]);
                }
                ed.apply();
                // Only reached after a valid target, so start always sees a positive score.
                if (launch) start(); else settings();
            }).show();
    }

    /**
     * Static rules screen; the scroll view gets weight 1 and zero height so it fills the space
     * below the Back button.
     */
    void rules() {
        base(5);
        button("Back", () -> menu());
        ScrollView sc = new ScrollView(this);
        LinearLayout l = col();
        sc.addView(l);
        // Layout params -1, 0, 1 mean full width, zero height and weight 1; the same pattern
        // appears on every scrolling screen.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        String[][] sections = {
            {"Goal & setup", "Four players, two partnerships. Opposite seats are partners. Deal 12 cards each from a standard 52-card deck; four form the kitty. Reach the selected score target and finish ahead. Ties continue; negative scores are allowed."},
            {"Choose trump", "Starting left of the dealer, each player may order up the revealed kitty suit or pass. If ordered, the dealer takes the revealed card and discards any card. If everyone passes, the optional second round permits any other suit, without pickup. If all pass again (or the second round is disabled), spades is trump."},
            {"Card ranking", "Trump: right bower (jack of trump), left bower (jack of same-color suit), ace, king, queen, ten down to two. The left bower belongs to trump, not its printed suit. Other suits rank ace high."},
            {"Bidding", "Bid clockwise from dealer left. Ordinary partner bids combine. Zero is an ordinary bid; Nil means personally win no tricks. A partnership cannot bid above 12 ordinary tricks. Both zero or a combination of zero and Nil triggers Low Sweep. A combined 12 triggers High Sweep."},
            {"Playing tricks", "Left of dealer leads first; trump may be led immediately. Follow the effective led suit if possible, otherwise play any card. Highest trump wins; if no trump is played, highest led suit wins. Winner leads next. Play all 12 tricks. Dealer rotates each hand."},
            {"Ordinary scoring", "Meet bid: 10 points per bid trick plus 1 per extra trick. Exact bid adds 20. Miss: lose 10 per missing trick. No bags. Undeclared 12-trick sweep adds 50; undeclared zero tricks subtracts 50. Nil adds 100 if successful, subtracts 100 otherwise."},
            {"Declared sweeps", "High Sweep requires all 12 tricks; Low Sweep requires zero. Only the second partner may explicitly declare; Low requires the first partner bid zero, one or Nil. First sweep locks out opposing sweeps and overrides ordinary contracts. Success +220, failure -220, no exact bonus. Defenders earn 10 per disruption (their own tricks against High; declaring team tricks against Low). Nil remains active except on the Low declaring team. No undeclared sweep adjustment during sweep defense."},
            {"Loner", "On your bidding turn you may declare Loner 6–12 if available. Your partner sits out and their prior bid is removed. No card exchange. Loner 12 is a Loner Sweep. Loner contract scoring doubles, including exact bonus and undeclared sweep adjustments; declared Loner Sweep is ±440. A defending loner earns 20 per disruption. All 12 tricks still play."},
            {"Difficulty & personalities", "Easy uses more imperfect choices; Normal uses the standard decision engine; Hard and Expert use stronger public-card reasoning. Personality changes bidding and playing preferences. Random legal intentionally ignores skill. No difficulty reads hidden opponent cards."},
        };
        for (String[] x : sections) {
            TextView h = label(x[0], 19, 0xFFFFD68A); h.setGravity(Gravity.LEFT); l.addView(h);
            TextView t = label(x[1], 15, cream); t.setGravity(Gravity.LEFT); l.addView(t);
        }
    }

    /**
     * Settings screen for target and the second-round switch; values apply to games started later,
     * since start copies them into the engine.
     */
    void settings() {
        base(2);
        text("Game settings • applies to new games");
        button("Difficulty & AI personalities", () -> configureAI(false));
        text("Score limit • 250 quick / 500 standard / 750 extended / 1000 marathon");
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText("" + target);
        root.addView(field);
        Switch sw = new Switch(this);
        sw.setText("Second round of trump selection");
        sw.setTextColor(cream);
        sw.setChecked(second);
        root.addView(sw);
        text("Ruleset: V1.2 • two rounds\nV1.1 • one round (switch off)\nDefault trump: spades\nNil ±100 • Sweep ±220 • Loner ×2");
        // Target and switch are stored together only when the target parses to a positive number;
        // otherwise the field shows an error and the screen stays open.
        button("Save", () -> {
            try {
                int n = Integer.parseInt(field.getText().toString());
                if (n < 1) throw new Exception();
                target = n;
                second = sw.isChecked();
                getPreferences(MODE_PRIVATE).edit().putInt("target", target).putBoolean("second", second).apply();
                menu();
            } catch (Exception ex) { field.setError("Enter a positive score"); }
        });
        button("Back", () -> menu());
    }

    /**
     * Turns a bid code into text: -99 Pending, -1 Nil, 13 High Sweep, 14 Low Sweep, 20 and above
     * Loner, else a plain bid. For example 26 gives "Loner 6" and 0 gives "Bid 0".
     */
    String bid(int b) {
        return b == -99 ? "Pending" : b == Engine.NIL ? "Nil" : b == Engine.HIGH ? "High Sweep" : b == Engine.LOW ? "Low Sweep" : b >= Engine.LONER ? "Loner " + (b - Engine.LONER) : "Bid " + b;
    }

    /**
     * Builds the seat heading: name, personality for computer seats, then markers for dealer,
     * trump caller and the player to act; the turn marker is hidden once the hand is over (phase
     * 4).
     */
    String seat(int p) {
        return names[p] + (p == 0 ? "" : " · " + personalityNames[e.policies[p]])
                + (e.dealer == p ? " • D" : "") + (e.caller == p ? " • T" : "")
                + (e.phase != 4 && e.turn == p ? " • ▶" : "");
    }

    /**
     * One seat panel; the seat to act gets a highlighted background, and computer seats show only
     * their card count.
     */
    LinearLayout player(int p) {
        LinearLayout l = col();
        l.setGravity(Gravity.CENTER);
        if (e.phase != 4 && e.turn == p)
            l.setBackground(roundedBackground(0xFF386957, 10));
        l.addView(label(seat(p), 13, 0xFFFFD68A));
        // The loner's partner sits opposite, found by flipping bit 1 of the seat: seats 0 and 2
        // pair, as do 1 and 3. With loner 1, seat 3 is out; loner below zero means no one is out.
        boolean out = e.loner >= 0 && p == (e.loner ^ 2);
        l.addView(label(out ? "Sitting out" : bid(e.bids[p]) + " | Won " + e.wins[p], 12, cream));
        if (p != 0 && !out) l.addView(label("▰ ▰ ▰  " + e.hands[p].size(), 14, 0xFFA9C5D9));
        return l;
    }

    /**
     * Card face from the engine's card text; suit index is c / 13, and odd suit indexes use the
     * second text colour (card 27 has suit 2 and keeps the dark colour).
     */
    TextView card(int c, boolean enabled) {
        TextView t = label(Engine.card(c), 18, c / 13 % 2 == 1 ? 0xFFB62235 : 0xFF151515);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setBackground(roundedBackground(enabled ? 0xFFFFFCF1 : 0xFF9FA9A2, 5));
        return t;
    }

    /**
     * Every game action goes through here: on success the table is redrawn, which also schedules
     * the next bot move; a RuntimeException shows its message and leaves the screen as it was.
     */
    void act(Runnable r) {
        try {
            r.run();
            render();
        } catch (RuntimeException x) {
            new AlertDialog.Builder(this).setMessage("Action failed: " + x.getMessage()).setPositiveButton("OK", null).show();
        }
    }

    /**
     * Redraws the whole table from engine state. The first render after a hand ends shows the
     * results screen instead; later renders for the same hand, such as "Review final trick", show
     * the table.
     */
    void render() {
        flush();
        // Example: when hand 3 of session S ends, the key becomes "S:3"; a second render finds it
        // equal and draws the table.
        if (e.phase == 4 && !shownBreakdown.equals(e.session + ":" + e.deals)) {
            shownBreakdown = e.session + ":" + e.deals;
            handResults();
            return;
        }
        base(1);
        LinearLayout top = row();
        top.addView(btn("Menu", () -> menu()));
        TextView score = label("Us " + e.scores[0] + "  :  " + e.scores[1] + " Them\nTarget " + e.target + " • Hand " + e.deals, 14, cream);
        top.addView(score, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(btn("Stats", () -> stats()));
        root.addView(top);

        // The trick counter is capped so that after all 12 tricks it reads 12/12 rather than
        // 13/12.
        text("Trump: " + (e.trump < 0 ? "Pending" : Engine.SUITS[e.trump] + " • " + (e.caller < 0 ? "Default" : names[e.caller] + " called"))
             + "   |   Trick " + Math.min(12, e.tricks + 1) + "/12");

        // Seats are arranged partner on top, West and East at the sides and the human at the
        // bottom, each with its played card toward the centre.
        LinearLayout table = col();
        table.setGravity(Gravity.CENTER);
        table.setBackground(roundedBackground(green, 22));
        root.addView(table, new LinearLayout.LayoutParams(-1, 0, 1));

        // Between tricks the previous trick stays on the table
        List<Integer> cs = e.played.isEmpty() ? e.lastPlayed : e.played;
        // Seat order of the shown cards, matching cs index for index.
        List<Integer> ps = e.played.isEmpty() ? e.lastSeats : e.seats;
        // True only between tricks when a previous trick exists; it enables winner outlining in
        // tableCard and the "Previous trick" label.
        boolean previous = e.played.isEmpty() && !cs.isEmpty();
        table.addView(player(2));
        // The card holder keeps a fixed size even when empty, so the layout does not jump as cards
        // are played.
        table.addView(tableCard(2, cs, ps, previous), new LinearLayout.LayoutParams(dp(55), dp(62)));
        LinearLayout middle = row();
        middle.addView(player(1), new LinearLayout.LayoutParams(0, -2, 1));
        middle.addView(tableCard(1, cs, ps, previous), new LinearLayout.LayoutParams(dp(46), dp(62)));
        // During trump selection (phase 0) the centre shows the revealed kitty card, the first
        // entry of the kitty list.
        TextView center = label(e.phase == 0 ? "Kitty\n" + Engine.card(e.kitty.get(0)) : (previous ? "Previous\ntrick" : "Current\ntrick"), 11, cream);
        middle.addView(center, new LinearLayout.LayoutParams(0, -2, 1));
        middle.addView(tableCard(3, cs, ps, previous), new LinearLayout.LayoutParams(dp(46), dp(62)));
        middle.addView(player(3), new LinearLayout.LayoutParams(0, -2, 1));
        table.addView(middle, new LinearLayout.LayoutParams(-1, 0, 1));
        table.addView(tableCard(0, cs, ps, previous), new LinearLayout.LayoutParams(dp(55), dp(62)));
        table.addView(player(0));
        // A sweep value of 0 means the human team declared it, any other non-negative value the
        // opponents; the hint tells the human's team what to aim for.
        if (e.sweep >= 0) {
            text((e.sweep == 0 ? "Our" : "Their") + " " + (e.low ? "Low" : "High") + " Sweep • " +
                (e.sweep == 0 ? (e.low ? "Avoid tricks" : "Win every trick") : (e.low ? "Force opponents to win" : "Break their sweep")));
        }

        // Phase 4 is a completed hand; from here the player moves to the next hand or, if the game
        // is over, to game setup.
        if (e.phase == 4) {
            button("Scoring breakdown", () -> handResults());
            text(e.gameOver() ? e.scores[0] > e.scores[1] ? "You win!" : "Opponents win" : "Hand complete");
            button(e.gameOver() ? "Game summary" : "Hand history", () -> summary(e.session));
            button(e.gameOver() ? "New game" : "Next hand", () -> {
                if (e.gameOver()) setupGame(); else act(() -> e.next());
            });
        } else if (e.turn != 0) {
            text(names[e.turn] + " thinking…");
        } else if (e.phase == 0) {
            text("Trump round " + (e.round + 1) + " • Your call");
            LinearLayout r = row();
            for (int s = 0; s < 4; s++) {
                int x = s;
                // In round 0 only the kitty card's suit can be ordered; in round 1 every other
                // suit is offered. Example: kitty card 30 has suit 2, so round 0 shows suit 2 only
                // and round 1 shows suits 0, 1 and 3.
                if ((e.round == 0 ? s == e.kitty.get(0) / 13 : s != e.kitty.get(0) / 13))
                    r.addView(btn(Engine.SUITS[s], () -> act(() -> e.chooseTrump(x))),
                        new LinearLayout.LayoutParams(0, -2, 1));
            }
            r.addView(btn("Pass", () -> act(() -> e.chooseTrump(-1))),
                new LinearLayout.LayoutParams(0, -2, 1));
            root.addView(r);
        } else if (e.phase == 2) {
            text("Your bid");
            button("Choose bid", () -> chooseBidDialog());
        } else {
            text(e.phase == 1 ? "Tap a card to discard" : "Your turn • tap a highlighted card");
        }

        // A copy is sorted so the engine's own hand order is left unchanged.
        ArrayList<Integer> hand = new ArrayList<>(e.hands[0]);
        // Groups by effective suit, then by strength within that suit.
        hand.sort(Comparator.comparingInt((Integer c) -> e.suit(c))
                .thenComparingInt(c -> e.strength(c, e.suit(c))));
        // Legal cards are asked of the engine only when the human must play; in other phases the
        // list is empty.
        List<Integer> legal = e.phase == 3 && e.turn == 0 ? e.legal() : Collections.emptyList();
        // Seven cards per row
        for (int i = 0; i < hand.size(); i += 7) {
            // Twelve cards give one row of seven and one of five.
            LinearLayout r = row();
            for (int j = i; j < Math.min(i + 7, hand.size()); j++) {
                int c = hand.get(j);
                // Clickable when it is the human's turn and either a discard (any card) or a legal
                // play.
                boolean active = e.turn == 0 && (e.phase == 1 || legal.contains(c));
                // Cards look enabled throughout trump and bidding phases; in play, only legal
                // cards look enabled.
                TextView v = card(c, active || e.phase < 3);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(49), 1);
                lp.setMargins(dp(2), dp(2), dp(2), dp(2));
                r.addView(v, lp);
                // The same tap discards in phase 1 and plays in phase 3.
                if (active) v.setOnClickListener(w -> act(() -> {
                    if (e.phase == 1) e.discard(c); else e.play(c);
                }));
            }
            root.addView(r);
        }
        // Schedules the next computer move, longer at the start of a trick so the previous trick
        // stays visible. The screen check plus the callback clearing in base stop moves after
        // leaving the table; each move re-renders and posts the next one.
        if (e.phase != 4 && e.turn != 0)
            handler.postDelayed(() -> { if (screen == 1) act(() -> e.bot()); }, e.played.isEmpty() && e.phase == 3 ? 850 : 400);
    }

    /**
     * Results screen for the finished hand, with the engine's scoring explanation; "Review final
     * trick" returns to the table without reopening this screen because shownBreakdown already
     * matches.
     */
    void handResults() {
        flush();
        base(7);
        text("Hand " + e.deals + " complete");
        text("Us " + e.scores[0] + " : " + e.scores[1] + " Them");
        if (e.gameOver()) text(e.scores[0] > e.scores[1] ? "You win!" : "Opponents win");
        ScrollView sc = new ScrollView(this);
        TextView t = label(e.scoringExplanation(), 17, cream);
        t.setGravity(Gravity.LEFT);
        t.setTextIsSelectable(true);
        sc.addView(t);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        button("Review final trick", () -> render());
        button("Game history", () -> summary(e.session));
        button(e.gameOver() ? "New game" : "Continue to next hand", () -> {
            if (e.gameOver()) setupGame(); else act(() -> e.next());
        });
    }

    /**
     * Lists every contract code with the engine's allowed options; picking one closes the dialog
     * and sends the bid through act.
     */
    void chooseBidDialog() {
        List<Integer> opts = e.options();
        LinearLayout list = col();
        ScrollView sc = new ScrollView(this);
        sc.addView(list);
        AlertDialog d = new AlertDialog.Builder(this).setTitle("Choose your contract")
            .setView(sc).setNegativeButton("Cancel", null).create();
        // Codes follow bid(): -1 Nil, 0–12 ordinary, 13 and 14 sweeps, 26–32 Loner 6 to 12.
        int[] codes = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
            26, 27, 28, 29, 30, 31, 32};
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            boolean allowed = opts.contains(code);
            // Unavailable ordinary bids are hidden; unavailable special bids are shown with the reason
            if (!allowed && code >= 0 && code <= 12) continue;
            // The button label comes from the engine's bid naming rather than bid() here.
            Button b = btn(Engine.bidName(code), () -> {
                d.dismiss();
                act(() -> e.bid(code));
            });
            b.setEnabled(allowed);
            list.addView(b);
            if (!allowed) {
                TextView why = label(e.unavailableBid(code), 12, Color.DKGRAY);
                why.setGravity(Gravity.LEFT);
                list.addView(why);
            }
        }
        d.show();
    }

    /**
     * Laboratory views; they are replaced each time the laboratory opens, and background progress
     * updates only touch them while screen is 3.
     */
    TextView progress, report;
    String labReport = "No simulation yet";
    int labDifficulty = 1;
    /**
     * Per-seat bidding and playing strategies for simulations; -1 means use the strategy picked on
     * the laboratory screen.
     */
    int[] bidModes = {-1, -1, -1, -1}, playModes = {-1, -1, -1, -1};
    long seed = 42;
    double adjust = 0;
    boolean fullGames = false;
    int labExact = 20, labSweep = 220, labNil = 100, labMultiplier = 2;
    String liveProgress = "Ready";
    /**
     * Read by the simulation thread and written by the UI thread, hence volatile; cancelLab stops
     * the loop at the next hand.
     */
    volatile boolean runningLab, cancelLab;

    /**
     * Laboratory screen: choose hand count and strategy, run, cancel, inspect and share reports
     * and reset statistics.
     */
    void stats() {
        flush();
        base(3);
        button("Back", () -> { if (e == null) menu(); else render(); });
        text("Obbetra Laboratory");
        // Shows the last progress text if a run is still going, so reopening the screen does not
        // hide it.
        progress = label(runningLab ? liveProgress : "Ready", 14, cream);
        root.addView(progress);
        LinearLayout controls = row();
        Spinner size = new Spinner(this);
        String[] sizes = {"100", "1000", "10000", "100000", "1000000"};
        size.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sizes));
        // Default position 3 is the fourth size entry, 100000 hands.
        size.setSelection(getPreferences(MODE_PRIVATE).getInt("labSize", 3));
        controls.addView(size, new LinearLayout.LayoutParams(0, -2, 1));
        Spinner strategy = new Spinner(this);
        strategy.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, personalityNames));
        strategy.setSelection(getPreferences(MODE_PRIVATE).getInt("labStrategy", 0));
        controls.addView(strategy, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(controls);
        button("Match settings", () -> matchSettings());
        button("Copy report", () -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("Obbetra", report.getText())));
        button("Run simulation", () -> {
            getPreferences(MODE_PRIVATE).edit().putInt("labSize", size.getSelectedItemPosition())
                .putInt("labStrategy", strategy.getSelectedItemPosition()).apply();
            // Selections are stored before the run so the screen reopens with the same choices.
            runLab(Integer.parseInt(size.getSelectedItem().toString()), strategy.getSelectedItemPosition());
        });
        // Only sets the flag; the thread finishes the current hand, saves what it collected and
        // reports "Cancelled".
        button("Cancel simulation", () -> cancelLab = true);
        button("History / cumulative", () -> history());
        button("Career / live history", () -> career());
        button("Experimental scoring", () -> experiment());
        // Choice 0 resets simulation history, choice 1 player statistics; a second confirmation
        // precedes resetStats.
        button("Reset statistics", () -> new AlertDialog.Builder(this)
            .setItems(new String[]{"Reset simulation history", "Reset player statistics"}, (d, i) ->
                new AlertDialog.Builder(this).setMessage("Permanently reset selected statistics?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Reset", (a, b) -> resetStats(i)).show()).show());
        button("Share displayed report", () -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, report.getText().toString());
            startActivity(Intent.createChooser(i, "Share report"));
        });
        // Dumps the current engine's per-card counters into the report area; nothing happens when
        // no game exists.
        button("Live game card statistics", () -> {
            if (e == null) return;
            StringBuilder b = new StringBuilder();
            for (int c = 0; c < 52; c++) b.append(Engine.card(c) + " " + Arrays.toString(e.locations[c]) +
                " Played " + e.cardPlays[c] + " Won " + e.cardWins[c] + "\n");
            report.setText(b.toString());
        });
        ScrollView sc = new ScrollView(this);
        report = label(labReport, 13, cream);
        report.setGravity(Gravity.LEFT);
        report.setTextIsSelectable(true);
        sc.addView(report);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Per-seat strategies, seed, bid adjustment, simulation difficulty and full-game mode. Spinner
     * position 0 is "Use main strategy", stored as -1 by subtracting 1.
     */
    void matchSettings() {
        LinearLayout l = col();
        ScrollView scroll = new ScrollView(this); scroll.addView(l);
        String[] opts = {"Use main strategy", "Standard", "Random legal", "Mixed", "Conservative", "Aggressive", "Nil focused", "Sweep focused", "Loner focused", "Adaptive", "Disruptive", "Balanced Nil", "Custom"};
        Spinner[] b = new Spinner[4], p = new Spinner[4];
        for (int j = 0; j < 4; j++) {
            l.addView(label("Seat " + (j + 1) + " (team " + (j % 2 + 1) + ") bidding / play", 14, Color.BLACK));
            for (int k = 0; k < 2; k++) {
                Spinner x = new Spinner(this);
                x.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, opts));
                // Adds 1 to the stored mode, so -1 selects "Use main strategy" and mode 0 selects
                // "Standard".
                x.setSelection((k == 0 ? bidModes[j] : playModes[j]) + 1);
                l.addView(x);
                if (k == 0) b[j] = x; else p[j] = x;
            }
        }
        EditText sd = new EditText(this), ad = new EditText(this);
        sd.setText("" + seed); ad.setText("" + adjust);
        l.addView(label("Deal seed", 14, Color.BLACK)); l.addView(sd);
        l.addView(label("Fractional bid adjustment", 14, Color.BLACK)); l.addView(ad);
        Spinner ld = new Spinner(this);
        ld.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, difficultyNames));
        ld.setSelection(labDifficulty);
        l.addView(label("Simulation difficulty", 14, Color.BLACK)); l.addView(ld);
        Switch f = new Switch(this); f.setText("Full games (count is hand budget)"); f.setChecked(fullGames); l.addView(f);
        new AlertDialog.Builder(this).setTitle("Match settings").setView(scroll)
            .setPositiveButton("Apply", (d, w) -> {
                try {
                    long ns = Long.parseLong(sd.getText().toString());
                    double na = Double.parseDouble(ad.getText().toString());
                    // Adjustment must be finite and within ±3; every parse and check happens
                    // before any field is assigned, so a bad entry changes nothing.
                    if (!Double.isFinite(na) || Math.abs(na) > 3) throw new Exception();
                    seed = ns; adjust = na; fullGames = f.isChecked(); labDifficulty = ld.getSelectedItemPosition();
                    for (int j = 0; j < 4; j++) {
                        // Example: choosing "Mixed" at position 3 stores mode 2, the index of
                        // Mixed in personalityNames.
                        bidModes[j] = b[j].getSelectedItemPosition() - 1;
                        playModes[j] = p[j].getSelectedItemPosition() - 1;
                    }
                    saveLabSettings();
                } catch (Exception ex) { progress.setText("Invalid match settings"); }
            }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Runs count simulated hands on a new thread and stores the result under a key describing
     * every setting. A second call while running returns at once.
     */
    void runLab(int count, int strategy) {
        if (runningLab) return;
        runningLab = true; cancelLab = false;
        // All settings are copied into locals first, so changes made in the UI during a run do not
        // affect it or its key.
        boolean rules = second, full = fullGames;
        int ex = labExact, sw = labSweep, ni = labNil,
            mu = labMultiplier, goal = target, df = labDifficulty;
        long sd = seed; double adj = adjust;
        int[] bm = bidModes.clone(), pm = playModes.clone();
        // Seats without their own mode use the main strategy
        for (int j = 0; j < 4; j++) {
            // Example: with main strategy 4 and modes {-1, 2, -1, -1}, seats become {4, 2, 4, 4}.
            if (bm[j] < 0) bm[j] = strategy;
            if (pm[j] < 0) pm[j] = strategy;
        }
        // Runs with equal settings produce the same key, so saveAggregate merges them into one
        // cumulative record.
        String key = "AI=3 difficulty=" + df + " seed=" + sd + " bids=" + Arrays.toString(bm) +
            " play=" + Arrays.toString(pm) + " adjustment=" + adj + " full=" + full + " target=" + goal + " trump=" + rules +
            " exact=" + ex + " sweep=" + sw + " nil=" + ni + " multiplier=" + mu;
        long started = System.nanoTime();
        new Thread(() -> {
            Lab lab = new Lab();
            // One seeded generator draws a seed per hand, so the same deal seed always produces
            // the same sequence of deals.
            Random deals = new Random(sd);
            String error = ""; int[] score = {0, 0}; int length = 0;
            // The loop checks cancellation before each hand; any exception ends the run and is
            // reported with what was collected so far.
            for (int i = 0; i < count && !cancelLab; i++) try {
                // Each hand gets its own engine; the hand index modulo 4 is passed as the second
                // constructor argument.
                Engine sim = new Engine(new Random(deals.nextLong()), i % 4); sim.secondRound = rules;
                sim.difficulty = df; sim.target = goal; sim.exactBonus = ex; sim.sweepReward = sw; sim.nilReward = ni;
                sim.lonerMultiplier = mu; sim.policies = bm; sim.playPolicies = pm; sim.adjustment = adj;
                // In full-game mode the running game score is copied into the new engine so the
                // hand scores on top of it.
                if (full) System.arraycopy(score, 0, sim.scores, 0, 2);
                while (sim.phase != 4) sim.bot();
                lab.collect(sim);
                if (full) {
                    length++; System.arraycopy(sim.scores, 0, score, 0, 2);
                    // A game ends when the higher score reaches the goal and the scores differ.
                    // Example with goal 500: 510 to 480 counts a win for team 0 with margin 30;
                    // 520 to 520 keeps playing.
                    if (Math.max(score[0], score[1]) >= goal && score[0] != score[1]) {
                        lab.games++; lab.gameWins[score[0] > score[1] ? 0 : 1]++;
                        lab.margin += Math.abs((long) score[0] - score[1]);
                        lab.gameHands += length; length = 0; Arrays.fill(score, 0);
                    }
                }
                // Progress is posted for i = 0, 250, 500…; done counts hands finished including
                // this one, and speed uses elapsed seconds with a floor to avoid dividing by zero.
                if (i % 250 == 0) { int done = i + 1; runOnUiThread(() -> {
                    double speed = done / Math.max(0.001, (System.nanoTime() - started) / 1e9);
                    liveProgress = String.format(Locale.US, "%,d / %,d | %.0f hands/s | ETA %.0f s",
                        done, count, speed, (count - done) / speed);
                    if (screen == 3) progress.setText(liveProgress); }); }
            } catch (Exception failure) { error = "Error: " + failure; break; }
            // Status is Failed when an error was recorded, else Cancelled or Completed depending
            // on the flag.
            String result = key + " | " + (error.isEmpty() ? cancelLab ? "Cancelled" : "Completed" : "Failed") +
                " | " + new Date() + "\n" + error + "\n" + lab.report();
            // Partial runs are merged too, so cancelled work still counts in the cumulative
            // record.
            saveAggregate(key, lab);
            try (FileWriter w = new FileWriter(new File(getFilesDir(), "lab_history.txt"), true)) { w.write(result + "\n---\n"); }
            catch (IOException failure) { Log.e("Obbetra", "Lab save", failure); }
            // Report and running flag are updated on the UI thread; screen views are only touched
            // if the laboratory is showing.
            runOnUiThread(() -> { labReport = result; getPreferences(MODE_PRIVATE).edit().putString("labReport", result).apply();
                runningLab = false; if (screen == 3) { progress.setText("Finished: " + lab.hands + " hands"); report.setText(result); }});
        }).start();
    }

    /**
     * Serialized map from settings key to merged statistics.
     */
    File aggregateFile() { return new File(getFilesDir(), "lab_aggregate_v4.bin"); }

    @SuppressWarnings("unchecked")
    synchronized Map<String, Lab> aggregates() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(aggregateFile()))) {
            return (Map<String, Lab>) in.readObject();
        } catch (Exception ex) { return new LinkedHashMap<>(); }
    }

    /**
     * Read, merge and rewrite the whole map; synchronized with aggregates so two callers cannot
     * interleave a read with a write.
     */
    synchronized void saveAggregate(String key, Lab lab) {
        Map<String, Lab> m = aggregates();
        // A new key gets an empty record first so merge always has a target.
        if (!m.containsKey(key)) m.put(key, new Lab());
        m.get(key).merge(lab);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(aggregateFile())))
        { out.writeObject(m); } catch (IOException x) { Log.e("Obbetra", "Aggregate save", x); }
    }

    /**
     * Lists cumulative records by key plus one extra entry for the raw history file; blocked while
     * a run is active.
     */
    void history() {
        if (runningLab) { progress.setText("Wait for simulation or cancel first"); return; }
        Map<String, Lab> m = aggregates();
        ArrayList<String> keys = new ArrayList<>(m.keySet());
        ArrayList<String> choices = new ArrayList<>(keys);
        choices.add("Individual run history (all reports)");
        new AlertDialog.Builder(this).setTitle("Cumulative by rules and strategy")
            .setItems(choices.toArray(new String[0]), (d, i) -> {
                // Indexes below the key count select a record; the last entry reads
                // lab_history.txt, or shows "No history" if it cannot be read.
                if (i < keys.size()) report.setText(keys.get(i) + "\n" + m.get(keys.get(i)).report());
                else {
                    StringBuilder b = new StringBuilder();
                    try (BufferedReader r = new BufferedReader(new FileReader(new File(getFilesDir(), "lab_history.txt")))) {
                        String line; while ((line = r.readLine()) != null) b.append(line).append('\n');
                    } catch (IOException ex) { b.append("No history"); }
                    report.setText(b.toString());
                }
            }).show();
    }

    /**
     * Resets simulation data (0) or player statistics (1); refused during a run because the thread
     * would write files again.
     */
    void resetStats(int i) {
        if (runningLab) { progress.setText("Cancel simulation before resetting"); return; }
        if (i == 0) {
            aggregateFile().delete(); new File(getFilesDir(), "lab_history.txt").delete();
            labReport = "No simulation yet";
            getPreferences(MODE_PRIVATE).edit().remove("labReport").apply();
        } else {
            new File(getFilesDir(), "events.csv").delete();
            historyData = new LiveHistory();
            // Example: resetting during hand 5 of session S stores S and 5, so flush skips hands
            // 1–5 of S and captures hand 6 onward.
            if (e != null) { resetSession = e.session; resetDeal = e.deals; }
            saveHistory();
            if (e != null) {
                // Events already in the engine are marked as written, so the new events.csv holds
                // only later events.
                saved = e.events.size();
                // Per-card counters of the live game are cleared so card statistics restart with
                // the player statistics.
                for (int[] a : e.locations) Arrays.fill(a, 0);
                Arrays.fill(e.cardWins, 0); Arrays.fill(e.cardPlays, 0);
            }
        }
        stats();
    }

    /**
     * Simulation-only scoring values; live games keep their engine defaults.
     */
    void experiment() {
        LinearLayout l = col();
        String[] names = {"Exact bonus", "Sweep reward / penalty", "Nil reward / penalty", "Loner multiplier (integer)"};
        int[] values = {labExact, labSweep, labNil, labMultiplier};
        EditText[] f = new EditText[4];
        for (int i = 0; i < 4; i++) {
            l.addView(label(names[i], 14, Color.BLACK));
            f[i] = new EditText(this); f[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            f[i].setText("" + values[i]); l.addView(f[i]);
        }
        new AlertDialog.Builder(this).setTitle("Simulation only scoring").setView(l)
            .setNegativeButton("Cancel", null).setPositiveButton("Apply", (d, w) -> {
                try {
                    int[] a = new int[4];
                    // Each value must parse and lie in 0–10000; the multiplier is then narrowed to
                    // 1–10. Nothing is assigned until all four pass.
                    for (int i = 0; i < 4; i++) { a[i] = Integer.parseInt(f[i].getText().toString()); if (a[i] < 0 || a[i] > 10000) throw new Exception(); }
                    if (a[3] < 1 || a[3] > 10) throw new Exception();
                    labExact = a[0]; labSweep = a[1]; labNil = a[2]; labMultiplier = a[3]; saveLabSettings();
                    progress.setText("Experimental settings applied");
                } catch (Exception ex) { progress.setText("Invalid scoring settings"); }
            }).show();
    }

    /**
     * Reads saved career history; if the file is missing or unreadable the empty history created
     * with the field stays.
     */
    void loadHistory() {
        try (ObjectInputStream in = new ObjectInputStream(openFileInput("live_history_v5.bin"))) {
            historyData = (LiveHistory) in.readObject();
        } catch (Exception x) {
            Log.i("Obbetra", "No readable live history", x);
        }
    }

    /**
     * Overwrites the whole history file with the current object.
     */
    void saveHistory() {
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput("live_history_v5.bin", MODE_PRIVATE))) {
            out.writeObject(historyData);
        } catch (IOException x) { Log.e("Obbetra", "Live history save", x); }
    }

    /**
     * Card view for seat p in the shown trick, or an empty placeholder if that seat has not
     * played.
     */
    View tableCard(int p, List<Integer> cs, List<Integer> ps, boolean previous) {
        // The seat's position in the seat list gives the index of its card in the card list.
        int i = ps.indexOf(p);
        if (i < 0) return new View(this);
        TextView v = card(cs.get(i), true);
        v.setTextSize(23);
        if (previous) {
            // Outline the winning card of the previous trick
            int led = e.suit(cs.get(0)), best = 0;
            // Strictly greater comparison keeps the earlier card on equal strength.
            for (int j = 1; j < cs.size(); j++)
                if (e.strength(cs.get(j), led) > e.strength(cs.get(best), led)) best = j;
            if (i == best) {
                GradientDrawable d = roundedBackground(0xFFFFFCF1, 7);
                d.setStroke(dp(3), 0xFFFFCF64);
                v.setBackground(d);
            }
        }
        return v;
    }

    /**
     * Generic scrollable text report with back and share buttons; back is supplied by the caller.
     */
    void showReport(String title, String data, Runnable back) {
        base(6); button("Back", back); text(title);
        button("Share / export", () -> share(title, data));
        ScrollView sc = new ScrollView(this); TextView t = label(data, 13, cream);
        t.setGravity(Gravity.LEFT); t.setTextIsSelectable(true); sc.addView(t);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void share(String title, String data) {
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, title); i.putExtra(Intent.EXTRA_TEXT, data);
        startActivity(Intent.createChooser(i, title));
    }

    /**
     * Flushes first so the most recent finished hand is included in the career report.
     */
    void career() { flush();
        showReport("Career statistics", historyData.report(historyData.hands), () -> menu()); }

    /**
     * Lists one button per recorded game, each opening that game's summary.
     */
    void gameHistory() { flush();
        base(6); button("Back", () -> menu());
        ScrollView sc = new ScrollView(this); LinearLayout l = col(); sc.addView(l);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        // Latest hand of each game, newest game first
        LinkedHashMap<String, LiveHistory.Hand> m = new LinkedHashMap<>();
        // Re-putting a session keeps its first position in the map while replacing its value, so
        // each game ends up with its latest hand.
        for (LiveHistory.Hand h : historyData.hands) m.put(h.session, h);
        ArrayList<LiveHistory.Hand> sorted = new ArrayList<>(m.values());
        Collections.reverse(sorted);
        for (LiveHistory.Hand h : sorted) l.addView(btn((h.finished ? "Finished" : "In progress / abandoned") +
            " | " + Arrays.toString(h.score) + " | " + h.number + " hands", () -> summary(h.session)));
        if (sorted.isEmpty()) l.addView(label("No completed hands recorded yet", 15, cream)); }

    /**
     * Summary of one game: score graph, per-hand lines and breakdowns, and a report for that
     * game's hands. Back returns to the table only when the session is the running game.
     */
    void summary(String session) { flush();
        ArrayList<LiveHistory.Hand> hs = historyData.game(session);
        base(6); button("Back", () -> { if (e != null && e.session.equals(session)) render(); else gameHistory(); });
        if (hs.isEmpty()) { text("No completed hands"); return; }
        // The last recorded hand carries the latest score and the hand count.
        LiveHistory.Hand h = hs.get(hs.size() - 1);
        text("Game summary • " + Arrays.toString(h.score) + " • " + hs.size() + " hands");
        // Score line per team over the hands of the game
        View graph = new View(this) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override
            protected void onDraw(Canvas c) {
                super.onDraw(c);
                float left = dp(20), right = getWidth() - dp(20), top = dp(15), bottom = getHeight() - dp(20);
                // The range starts at 0 to 1, so zero is always inside it and hi − lo is never
                // zero even when all scores are zero.
                int lo = 0, hi = 1;
                for (LiveHistory.Hand x : hs) for (int v : x.score) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
                for (int team = 0; team < 2; team++) {
                    p.setColor(team == 0 ? 0xFF82DFAC : 0xFFFFC773); p.setStrokeWidth(dp(3));
                    // Each line starts at the left edge at the height of score 0.
                    float px = left, py = bottom - (0 - lo) * (bottom - top) / (hi - lo);
                    for (int j = 0; j < hs.size(); j++) {
                        // Hand j is drawn at fraction (j + 1) / n of the width. With 4 hands the
                        // points fall at 25%, 50%, 75% and 100%; height is the score's position
                        // between lo and hi.
                        float nx = left + (right - left) * (j + 1) / hs.size(), ny = bottom - (hs.get(j).score[team] - lo) * (bottom - top) / (hi - lo);
                        c.drawLine(px, py, nx, ny, p); px = nx; py = ny;
                    }
                }
            }
        };
        root.addView(graph, new LinearLayout.LayoutParams(-1, dp(150)));
        text("Green: us • Gold: opponents");
        StringBuilder b = new StringBuilder("Seats: You, West, Partner, East.\n\n");
        // Starts from the first hand; strict comparison keeps the earliest hand when several share
        // the largest human-team gain.
        LiveHistory.Hand biggest = hs.get(0);
        for (LiveHistory.Hand x : hs) {
            if (x.delta[0] > biggest.delta[0]) biggest = x;
            b.append(x.line()).append('\n').append(x.breakdown()).append('\n');
        }
        b.append("Biggest human-team scoring hand: ").append(biggest.number)
         .append(" (").append(Engine.signed(biggest.delta[0])).append(")\n");
        // Game statistics come from the same report used for career statistics, limited to this
        // game's hands.
        b.append('\n').append(historyData.report(hs));
        String data = b.toString();
        button("Share game report", () -> share("Obbetra game report", data));
        ScrollView sc = new ScrollView(this); TextView t = label(data, 13, cream); t.setGravity(Gravity.LEFT);
        t.setTextIsSelectable(true); sc.addView(t); root.addView(sc, new LinearLayout.LayoutParams(-1,0,1)); }

    /**
     * Shares typed feedback with current difficulty, target and personality indexes through the
     * system share sheet; nothing is sent by the app itself.
     */
    void feedback() {
        EditText input = new EditText(this);
        input.setHint("What worked? What felt unfair? Bugs or suggestions?");
        input.setMinLines(4);
        new AlertDialog.Builder(this).setTitle("Private playtest feedback").setView(input)
            .setNegativeButton("Cancel", null).setPositiveButton("Share", (d, w) ->
                share("Obbetra V0.5.1 feedback", "Version 0.5.1\nDifficulty: " + difficultyNames[difficulty] +
                    "\nTarget: " + target + "\nAI seats: " + Arrays.toString(personalities) + "\n\n" + input.getText())).show();
    }

    /**
     * Stores all laboratory settings; the adjustment is saved as text and parsed back in
     * loadLabSettings.
     */
    void saveLabSettings() {
        SharedPreferences.Editor p = getPreferences(MODE_PRIVATE).edit()
            .putInt("labDifficulty", labDifficulty).putLong("labSeed", seed)
            .putString("labAdjust", Double.toString(adjust)).putBoolean("labFull", fullGames)
            .putInt("labExact", labExact).putInt("labSweep", labSweep)
            .putInt("labNil", labNil).putInt("labMultiplier", labMultiplier);
        // Per-seat modes use keys labBid0–3 and labPlay0–3; -1 is stored as is.
        for (int j = 0; j < 4; j++) p.putInt("labBid" + j, bidModes[j]).putInt("labPlay" + j, playModes[j]);
        p.apply();
    }

    /**
     * Restores laboratory settings with the same defaults the fields start with.
     */
    void loadLabSettings() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        labDifficulty = p.getInt("labDifficulty", 1);
        seed = p.getLong("labSeed", 42);
        // An unparseable stored adjustment falls back to 0.
        try { adjust = Double.parseDouble(p.getString("labAdjust", "0")); } catch (Exception ex) { adjust = 0; }
        fullGames = p.getBoolean("labFull", false);
        labExact = p.getInt("labExact", 20); labSweep = p.getInt("labSweep", 220);
        labNil = p.getInt("labNil", 100); labMultiplier = p.getInt("labMultiplier", 2);
        // Missing seat keys default to -1, so every seat follows the main strategy.
        for (int j = 0; j < 4; j++) { bidModes[j] = p.getInt("labBid" + j, -1); playModes[j] = p.getInt("labPlay" + j, -1); }
    }
}
