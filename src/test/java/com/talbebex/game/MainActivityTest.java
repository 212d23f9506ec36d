/*
 * Starts MainActivity under Robolectric, with or without an added 1920x1080 external display, and
 * drives it as a player would, through the back key, dialog buttons and list rows. With a second
 * display, back opens the enhancements checklist, whose neutral button leads to the options and
 * whose negative button leads to the save states. Without one, back opens the stats overlay over
 * the game. The static start and back helpers are shared with the other test classes, and the
 * helpers that act idle the main looper so posted UI work is done before the next check.
 */
package com.talbebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> game;

    static MainActivity start(ActivityController<MainActivity> c) {
        // setup() runs create, start and resume; the idle then lets work posted during startup
        // finish before the activity is returned.
        c.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private MainActivity start(boolean secondDisplay) {
        // Added before the activity is built, so the display is there when it starts.
        if (secondDisplay) ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        return start(game = Robolectric.buildActivity(MainActivity.class));
    }

    @After
    public void end() {
        // game stays null if a test never started an activity.
        if (game != null) game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(MainActivity a) {
        // Both down and up are sent, as a real key press sends them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so null means nothing is showing.
        return d != null && d.isShowing() ? d : null;
    }

    private static AlertDialog press(int button) {
        // Throws if no dialog is showing; returns whichever dialog shows after the click, which
        // may be a new one or null.
        shown().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private static AlertDialog click(AlertDialog d, int row) {
        ListView list = d.getListView();
        // Clicks with the row's child view; a child index matches the item position only while the
        // list shows from its first row.
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private static String row(AlertDialog d, int i) {
        return d.getListView().getAdapter().getItem(i).toString();
    }

    @Test
    public void theGameScreenStarts() {
        MainActivity a = start(false);
        ViewGroup content = a.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof android.view.SurfaceView);
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
        assertEquals(View.GONE, content.getChildAt(1).getVisibility());
    }

    @Test
    public void backOpensTheEnhancementsWithASecondDisplay() {
        MainActivity a = start(true);
        back(a);
        AlertDialog menu = shown();
        // With a second display, back opens the two-row checklist.
        assertEquals(2, menu.getListView().getCount());
        assertEquals("Unit faces in the list", row(menu, 0));
        assertEquals("Faster text", row(menu, 1));
        boolean was = menu.getListView().isItemChecked(1);
        click(menu, 1);
        back(a);
        // Back while the checklist is up closes it.
        assertNull(shown());
        back(a);
        // Reopening shows the flipped state, so the click changed the setting; the last click
        // flips it back.
        assertEquals(!was, shown().getListView().isItemChecked(1));
        click(shown(), 1);
    }

    @Test
    public void optionsSetTheEnginesValues() {
        MainActivity a = start(true);
        int[] picks = {2, 1, 0, 1, 2};
        for (int r = 0; r < picks.length; r++) {
            back(a);
            // For row r, the neutral button opens the options, row r opens its choices, and
            // picks[r] is chosen; choosing closes every dialog.
            AlertDialog choices = click(press(DialogInterface.BUTTON_NEUTRAL), r);
            click(choices, picks[r]);
            assertNull(shown());
        }
        back(a);
        AlertDialog options = press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Depth of field strength\u2026  (Low)", row(options, 1));
        assertEquals("Sound\u2026  (Original)", row(options, 2));
        assertEquals("Music volume\u2026  (25%)", row(options, 3));
        assertEquals("Effects volume\u2026  (50%)", row(options, 4));
        // Row 0's choices reopen with pick 2 checked.
        assertEquals(2, click(options, 0).getListView().getCheckedItemPosition());
    }

    @Test
    public void statesAreSavedToSlotsAndLoaded() {
        MainActivity a = start(true);
        File slot2 = new File(a.getFilesDir(), "totkol.state2");
        back(a);
        AlertDialog states = press(DialogInterface.BUTTON_NEGATIVE);
        // With no saves, the states dialog has three rows and slot 2 shows as empty; saving to it
        // writes totkol.state2.
        assertEquals(3, states.getListView().getCount());
        assertEquals("Save to slot 2  (empty)", row(states, 1));
        click(states, 1);
        assertTrue(slot2.exists());

        back(a);
        states = press(DialogInterface.BUTTON_NEGATIVE);
        // Once slot 2 holds a state, a fourth row appears to load it, and the save row now says it
        // replaces the old state.
        assertEquals(4, states.getListView().getCount());
        assertTrue(row(states, 1).startsWith("Save to slot 2  (replaces "));
        assertTrue(row(states, 3).startsWith("Load slot 2  ("));
        ShadowLog.clear();
        click(states, 3);
        assertEquals("state loaded from slot 2", Ui.engine());
    }

    @Test
    public void backOnOneScreenOpensTheStatsMenuOverTheGame() {
        MainActivity a = start(false);
        View overlay = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
        ShadowLog.clear();
        back(a);
        // Without a second display, back shows no dialog but makes the overlay visible with the
        // stats menu open; a second back hides it, and the engine text must begin with pause 1
        // then pause 0.
        assertNull(shown());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(((StatsView) ((ViewGroup) overlay).getChildAt(0)).menuShown());
        back(a);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(Ui.engine().startsWith("pause 1\npause 0"));
    }
}
