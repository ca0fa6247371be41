/*
 * Checks a launch through the app's entry point. The main menu activity comes up showing its title
 * and each menu entry. Preferences written before the launch are read back, with out-of-range
 * values clamped.
 */
package com.obbetra.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way Android does. mvn test -Dtest=StartTest starts it alone. */
public class StartTest extends Screen {
    @Test public void launcherStartsTheMainMenu() {
        start();
        assertEquals(MainActivity.class.getName(), a.getIntent().getComponent().getClassName());
        for (String s : new String[]{"♠  OBBETRA  ♦\nV0.5.1", "New game", "Game settings / difficulty", "How to play / rules",
                "Statistics / Laboratory", "Career statistics", "Game history", "Share playtest feedback"}) find(s);
    }

    @Test public void savedSettingsComeBackClamped() {
        // The preferences are committed before start(), so they are already stored when the
        // activity reads its settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putInt("target", 750).putBoolean("second", false)
            .putInt("difficulty", 9).putInt("personality1", 4).putInt("personality2", -3).putInt("personality3", 40).commit();
        start();
        assertEquals(750, a.target);
        assertFalse(a.second);
        // Difficulty 9 is clamped to 3. Personalities 4, -3 and 40 land in slots 1 to 3 as 4, 0
        // and 11, and slot 0 stays 0.
        assertEquals(3, a.difficulty);
        assertArrayEquals(new int[]{0, 4, 0, 11}, a.personalities);
    }
}
