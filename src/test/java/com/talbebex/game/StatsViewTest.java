/*
 * Runs MainActivity with an added 1920x1080 external display and takes the StatsView from the
 * Presentation shown on that display. Tests push page images through SecondScreen as the engine
 * does. They then check what a draw of the view puts on a canvas and which engine lines touches
 * produce. Touch positions are given in frame pixels and turned into screen pixels by x() and y(),
 * so a 248-wide page at scale 5 spans x 340 to 1580. drawn() moves the clock on before each draw
 * so animations have ended.
 */
package com.talbebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/* the stats view on a 1920x1080 second display: pages drawn at scale 5 from x 340 */
@RunWith(RobolectricTestRunner.class)
public class StatsViewTest {
    private ActivityController<MainActivity> game;
    private Presentation presentation;
    private StatsView view;

    @Before
    public void start() {
        // Registered before the activity is built, so the Presentation is already showing when
        // start returns.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        MainActivityTest.start(game = Robolectric.buildActivity(MainActivity.class));
        presentation = (Presentation) ShadowDialog.getLatestDialog();
        // The StatsView is the first child of the presentation's content.
        view = (StatsView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
        // the engine's menu starts closed
        if (SecondScreen.menuToggle() != null) SecondScreen.menuToggle();
        ShadowLog.clear();
    }

    @After
    public void end() {
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] page(int w, int h) {
        int[] px = new int[w * h];
        // Every pixel gets the same opaque colour, so any change, as after the sheet drag, is easy
        // to detect.
        Arrays.fill(px, 0xFF808080);
        return px;
    }

    private static void idle(int ms) {
        // Moves the main looper's clock forward by ms and runs what falls due, which drives
        // delayed posts and long-press timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /* what a draw of the view puts on the screen once its animations end, one line a bitmap */
    private String drawn() {
        ShadowLegacyCanvas s = null;
        // Six frames of 300 ms advance 1800 ms in all. Each frame draws on a new 1920x1080 canvas,
        // so only the last frame's calls are described, plus the first text it drew, if any.
        for (int frame = 0; frame < 6; frame++) {
            idle(300);
            Canvas c = new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
            view.draw(c);
            s = Shadow.extract(c);
        }
        return s.getDescription() + (s.getTextHistoryCount() > 0 ? "\n" + s.getDrawnTextEvent(0).text : "");
    }

    /**
     * For example, frame (228, 200) lands at screen (1480, 1000).
     */
    private static float x(float frame) { return 340 + 5 * frame; }
    private static float y(float frame) { return 5 * frame; }

    private void touch(int action, float frameX, float frameY) {
        // The event has down time 0 and the current uptime, and goes straight to onTouchEvent,
        // skipping dispatch.
        view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x(frameX), y(frameY), 0));
    }

    /* a finger put down, moved twice and lifted */
    private void drag(float x0, float y0, float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void tap(float frameX, float frameY) {
        touch(MotionEvent.ACTION_DOWN, frameX, frameY);
        touch(MotionEvent.ACTION_UP, frameX, frameY);
    }

    @Test
    public void theSecondScreenFollowsTheGame() throws Exception {
        assertTrue(presentation.isShowing());
        assertTrue(SecondScreen.available());
        // The presentation hides when the game stops and shows again on restart; setEnabled turns
        // it off and on.
        game.pause().stop();
        assertFalse(presentation.isShowing());
        game.restart().resume();
        assertTrue(presentation.isShowing());
        SecondScreen.setEnabled(false);
        assertFalse(presentation.isShowing());
        SecondScreen.setEnabled(true);
        assertTrue(presentation.isShowing());

        // In single-screen mode the presentation closes, and a pushed menu image shows the main
        // screen's overlay instead, while the second screen's view keeps its menu hidden.
        SecondScreen.setSingle(true);
        assertFalse(presentation.isShowing());
        assertFalse(SecondScreen.available());
        View overlay = (View) Ui.field(SecondScreen.class, "sOverlay");
        SecondScreen.pushMenuImage(page(248, 184));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(view.menuShown());
        SecondScreen.setSingle(false);
        assertTrue(presentation.isShowing());
        assertEquals(View.GONE, overlay.getVisibility());

        // Destroying the game closes the presentation and makes the second screen unavailable.
        game.pause().stop().destroy();
        assertFalse(presentation.isShowing());
        assertFalse(SecondScreen.available());
    }

    @Test
    public void eachPushedPageIsDrawn() throws Exception {
        // 184 rows at scale 5 give the 920 px height.
        String sheet = "Bitmap (248 x 184) at (340.0,0.0) with height=920.0";
        SecondScreen.pushSheetImage(page(248, 184), 248, 184);
        // A push whose array holds only 10 rows for a 248x184 page still leaves a 248x184 sheet
        // drawn.
        SecondScreen.pushSheetImage(page(248, 10), 248, 184);
        assertTrue(drawn().contains(sheet));

        SecondScreen.pushUnitList(page(248, 400), 400, 0);
        assertTrue(drawn().contains("Bitmap (248 x 400) at (340.0,0.0) with height=925.0"));
        Method setting = MainActivity.class.getDeclaredMethod("nativeSettingSet", int.class, boolean.class);
        setting.setAccessible(true);
        // nativeSettingSet is private and static, so it is called through reflection with a null
        // receiver.
        setting.invoke(null, 0, true);
        // The setting is switched off again before drawing, yet the pinned form is still expected,
        // so what counts is its value when the list was pushed: the top 88 rows of the list, plus
        // an 8x8 bitmap.
        SecondScreen.pushUnitList(page(248, 400), 400, 0);
        setting.invoke(null, 0, false);
        String pinned = drawn();
        assertTrue(pinned.contains("taken from Rect(0, 0 - 248, 88)"));
        assertTrue(pinned.contains("Bitmap (8 x 8)"));
        SecondScreen.pushUnitList(null, 0, 0);

        SecondScreen.pushMenuImage(page(248, 184));
        SecondScreen.pushPageHelp(page(248, 40));
        SecondScreen.setAutoWin(true);
        String menu = drawn();
        // 920 is the foot of the 184-row page, where the 248x32 bar is drawn.
        assertTrue(menu.contains("Bitmap (248 x 32) at (340.0,920.0)"));
        assertTrue(menu.contains("Bitmap (16 x 8)"));
        assertTrue(menu.contains("Bitmap (248 x 40) at (340.0,0.0)"));
        assertTrue(menu.endsWith("auto-win"));
        // With a 940 px high layout, a 24x24 bitmap is drawn at (1840, 860), 80 px in from the
        // right and bottom edges.
        view.layout(0, 0, 1920, 940);
        assertTrue(drawn().contains("Bitmap (24 x 24) at (1840.0,860.0)"));
        view.layout(0, 0, 1920, 1080);
        SecondScreen.pushMenuImage(null);
        SecondScreen.pushPageHelp(null);
        SecondScreen.setAutoWin(false);

        SecondScreen.pushSheetImage(null, 0, 0);
        SecondScreen.pushEditPanel(page(248, 184));
        // The edit panel is drawn where the sheet was.
        assertTrue(drawn().contains(sheet));
        SecondScreen.pushSceneStrip(page(200, 300), 200, 300, 1);
        assertTrue(drawn().contains("Bitmap (200 x 300) at (460.0,0.0)"));

        shadowOf(view).clearWasInvalidated();
        // barChanged must invalidate the view within 10 ms.
        SecondScreen.barChanged();
        idle(10);
        assertTrue(shadowOf(view).wasInvalidated());
    }

    @Test
    public void sheetAndListTouchesReachTheEngine() throws Exception {
        SecondScreen.pushSheetImage(page(248, 184), 248, 184);
        drawn();
        drag(200, 120, 150, 121, 100, 121);
        // A sideways drag moves the sheet's pixels away from the pushed colour.
        assertNotEquals(0xFF808080, ((Bitmap) Ui.field(view, "sheetImage")).getPixel(0, 0));

        drawn();
        tap(50, 40);
        // Taps reach the engine in frame coordinates, undoing x() and y().
        assertEquals("sheetTap 50 40", Ui.engine());

        SecondScreen.pushUnitList(page(248, 400), 400, 1);
        drawn();
        drag(124, 20, 124, 100, 124, 150);
        drawn();
        tap(130, 70);
        // After a downward drag through the list, a tap at frame (130, 70) reports entry 4.
        assertTrue(Ui.engine().endsWith("unitListTap 4"));
        SecondScreen.pushUnitList(null, 0, 0);

        SecondScreen.pushEditPanel(page(248, 184));
        drawn();
        tap(10, 20);
        // Down and up reach the engine as their MotionEvent action codes, 0 and 2, with frame
        // coordinates.
        assertTrue(Ui.engine().endsWith("editTouch 0 10 20\neditTouch 2 10 20"));
        SecondScreen.pushEditPanel(null);
    }

    @Test
    public void menuAndZoneTouchesReachTheEngine() {
        // zone buttons sit at frame y 188-212: items from x 8, save 160, load 188, option 216
        drawn();
        // Frame x 228 falls on the option button, which opens the menu; touches inside the menu
        // then arrive as menuTouch with the action codes.
        tap(228, 200);
        assertTrue(view.menuShown());
        drawn();
        tap(100, 50);
        assertEquals("menuTouch 0 100 50\nmenuTouch 2 100 50", Ui.engine());

        ShadowLog.clear();
        // Holding for 500 ms before lifting is a long press: it reports barHelp 2 and draws the
        // 248x32 bar at the top of the page, which the next tap removes.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        idle(500);
        touch(MotionEvent.ACTION_UP, 200, 200);
        assertEquals("barHelp 2", Ui.engine());
        assertTrue(drawn().contains("Bitmap (248 x 32) at (340.0,0.0)"));
        tap(100, 50);
        assertFalse(drawn().contains("Bitmap (248 x 32) at (340.0,0.0)"));

        // Taps at x 20, 200 and 172 give worldItem 0, worldLoad and worldSave, in that order.
        tap(20, 200);
        tap(200, 200);
        tap(172, 200);
        assertTrue(Ui.engine().endsWith("worldItem 0\nworldLoad\nworldSave"));
        drawn();
        // A 70 px upward drag inside the menu leaves the fourth value of the states info at 60.
        drag(100, 100, 100, 90, 100, 30);
        drawn();
        assertEquals(60, SecondScreen.menuStatesInfo()[3]);

        // Tapping the option button again closes the menu.
        tap(228, 200);
        assertFalse(view.menuShown());
    }
}
