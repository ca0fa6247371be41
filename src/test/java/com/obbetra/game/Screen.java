package com.obbetra.game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as a user does: starts it from its launch intent, reads the screen and taps views by their text. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
    MainActivity a;
    org.robolectric.android.controller.ActivityController<MainActivity> controller;

    MainActivity start() {
        Context c = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class, c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
        return a = controller.setup().get();
    }

    /** The views of the showing dialog, else of the activity, of one type. */
    <T extends View> List<T> views(Class<T> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        List<T> found = new ArrayList<>();
        List<View> todo = new ArrayList<>(List.of((d != null && d.isShowing() ? d.getWindow() : a.getWindow()).getDecorView()));
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (type.isInstance(v)) found.add(type.cast(v));
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    TextView find(String text) {
        for (TextView v : views(TextView.class)) if (v.getText().toString().equals(text)) return v;
        throw new AssertionError("Not shown: " + text);
    }

    String shown() {
        StringBuilder b = new StringBuilder();
        for (TextView v : views(TextView.class)) b.append(v.getText()).append('\n');
        return b.toString();
    }

    void click(String text) {
        assertTrue(text, find(text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the computer seats move until the human must act. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    void newGame(String target) {
        if (a.screen == 7) click("Review final trick");
        if (a.screen == 1) click("Menu");
        click("New game");
        if (shown().contains("Replace current game?")) click("New game");
        views(android.widget.EditText.class).get(0).setText(target);
        click("Start game");
        idle();
    }

    void playHand() {
        playUntil(() -> a.e.phase == 4);
    }

    void playGame() {
        for (playHand(); !a.e.gameOver(); playHand()) click("Continue to next hand");
    }

    /** Plays the human seat's turns by the buttons until done: pass, the first card, the first bid offered, the first legal card. */
    void playUntil(java.util.function.BooleanSupplier done) {
        idle();
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++, idle()) {
            if (a.e.phase == 0) click("Pass");
            else if (a.e.phase == 1) click(Engine.card(a.e.hands[0].get(0)));
            else if (a.e.phase == 2) { click("Choose bid"); click(Engine.bidName(a.e.options().get(0))); }
            else click(Engine.card(a.e.legal().get(0)));
        }
    }

    /** Deals new games until the table stands as wanted at the human's turn. */
    void dealUntil(java.util.function.BooleanSupplier wanted) {
        for (int i = 0; i < 80; i++) { newGame("1000"); if (wanted.getAsBoolean()) return; }
        fail("never dealt");
    }

    Intent shared() {
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
