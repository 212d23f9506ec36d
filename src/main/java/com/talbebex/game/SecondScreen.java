package com.talbebex.game;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

// Bridge between the native game and a stats view on a second display. When
// there is no presentation display (or single-screen debug mode is on), the
// same kind of view is shown in an overlay on top of the activity instead.
public final class SecondScreen {
    private static final String TAG = "KoLScreen2";

    private SecondScreen() {}
    // True when everything renders on one screen: no presentation, or debug
    // single-screen mode.
    static boolean single() {
        // The fields read here and in target() are volatile because native threads read them.
        return sPresentation == null || sDebugSingle;
    }

    private static StatsView target() {
        // Every native push goes to whichever view is active for the current mode.
        return single() ? sOverlayView : sView;
    }

    private static volatile Presentation sPresentation;
    private static volatile StatsView sView;
    private static volatile boolean sDebugSingle;
    private static FrameLayout sOverlay;
    private static volatile StatsView sOverlayView;

    // Built once on the UI thread and kept hidden: the one-screen stand-in
    // for the presentation.
    private static void buildOverlay(Activity activity) {
        try {
            // If building fails, both fields end up null and every overlay call returns early.
            sOverlayView = new StatsView(activity);
            sOverlayView.setFocusable(false);
            sOverlayView.onMenuClosed = SecondScreen::overlayClosed;
            sOverlay = new FrameLayout(activity);
            sOverlay.setBackgroundColor(0xFF000000);
            // Clickable so touches don't slip through to the surface behind.
            sOverlay.setFocusable(false);
            sOverlay.setClickable(true);
            sOverlay.addView(sOverlayView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            sOverlay.setVisibility(View.GONE);
            // Added on top of the activity's content and hidden until a menu opens.
            activity.addContentView(sOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            Log.e(TAG, "could not build the one-screen overlay", e);
            sOverlay = null;
            sOverlayView = null;
        }
    }

    // Toggles the native stats menu, at most twice, until it is in the wanted
    // state, and returns the menu image it produced (null when closed).
    private static int[] setMenuOpen(boolean wantOpen) {
        int[] image = null;
        // Each menuToggle flips the menu. If it was already in the wanted state, the first flip
        // goes the wrong way and the second brings it back.
        for (int attempt = 0; attempt < 2; attempt++) {
            image = menuToggle();
            if ((image != null) == wantOpen) {
                break;
            }
        }
        return image;
    }

    // Shows the open menu in the overlay, narrowed to an integer zoom of the
    // 248x184 menu when that is narrower than the screen, and pauses the game.
    private static void showOverlay() {
        if (sOverlay == null) return;
        Activity a = sActivity;
        if (a != null) {
            View decor = a.getWindow().getDecorView();
            int screenW = decor.getWidth();
            // For example, a 1920x1080 decor gives min(7.74, 5.87), floored to 5. 5 * 248 = 1240 <
            // 1920, so the overlay is 1240 wide and centred.
            int zoom = (int) Math.floor(Math.min(
                    screenW / 248.0F,
                    decor.getHeight() / 184.0F));
            // A zoom of 0 (screen smaller than the menu), or a zoom that fills the full width,
            // leaves the layout as it was.
            if (zoom >= 1 && zoom * 248 < screenW) {
                sOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                        zoom * 248, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER_HORIZONTAL));
            }
        }
        sOverlay.setVisibility(View.VISIBLE);
        // The game stays paused while the overlay shows; overlayClosed() resumes it.
        nativePause(true);
    }

    private static void overlayClosed() {
        if (sOverlay != null) sOverlay.setVisibility(View.GONE);
        nativePause(false);
    }

    // Opens or closes the stats menu in the overlay.
    static void toggleOverlayMenu() {
        if (sOverlay == null || sOverlayView == null) return;
        if (sOverlay.getVisibility() == View.VISIBLE) {
            sOverlayView.setMenuImageFromNative(setMenuOpen(false));
            overlayClosed();
        } else {
            int[] image = setMenuOpen(true);
            // If no open image came back, the menu is driven closed again before giving up.
            if (image == null) {
                setMenuOpen(false);
                return;
            }
            sOverlayView.setMenuImageFromNative(image);
            showOverlay();
        }
    }

    // Debug mode: one screen, always the overlay view (the presentation stays
    // connected but hidden). Menu state resets to match the new mode.
    public static void setSingle(boolean single) {
        // Before start() has run, only the flag is stored.
        if (sActivity == null) {
            sDebugSingle = single;
            return;
        }
        sActivity.runOnUiThread(() -> {
            // If the mode already matches, nothing changes.
            if (sDebugSingle == single) return;
            StatsView from = target();
            if (from != null && from.menuShown()) {
                // Close the native menu before the view moves.
                from.setMenuImageFromNative(setMenuOpen(false));
            }
            // Leaving single mode hides the overlay and resumes the game.
            if (!single) overlayClosed();
            // The flag changes only after the menu is closed, so target() above still picked the
            // old view.
            sDebugSingle = single;
            try {
                if (sPresentation != null) {
                    if (single) {
                        if (sPresentation.isShowing()) sPresentation.hide();
                    } else if (!sBackground && sEnabled
                            && !sPresentation.isShowing()) {
                        sPresentation.show();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "could not toggle presentation", e);
            }
        });
    }
    private static Activity sActivity;
    // Whether the presentation should be shown while one is attached.
    private static boolean sEnabled = true;
    // True while the app is in the background; the presentation stays hidden
    // then.
    private static boolean sBackground;
    // Builds the overlay, then finds the first presentation display (if any)
    // and shows a stats view on it.
    public static void start(Activity context) {
        sActivity = context;
        // Both UI-thread tasks run in the order posted, so the overlay exists before the
        // presentation is set up.
        context.runOnUiThread(() -> buildOverlay(context));
        DisplayManager dm = (DisplayManager)
                context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) {
            Log.w(TAG, "no DisplayManager");
            return;
        }
        Display[] displays =
                dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // With no presentation display, sPresentation stays null. single() is then true and every
        // push goes to the overlay.
        if (displays == null || displays.length == 0) {
            Log.w(TAG, "no presentation display; second screen disabled");
            return;
        }
        final Display display = displays[0];
        Log.i(TAG, "presentation display: id=" + display.getDisplayId()
                + " name=" + display.getName());
        context.runOnUiThread(() -> {
            try {
                sPresentation = new Presentation(sActivity, display);
                // The presentation must not take input focus from the
                // activity.
                if (sPresentation.getWindow() != null) {
                    sPresentation.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
                sView = new StatsView(sPresentation.getContext());
                sPresentation.setContentView(sView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                sPresentation.show();
                Log.i(TAG, "presentation shown");
            } catch (Exception e) {
                Log.e(TAG, "could not show presentation", e);
                // Unshown, it is dropped so that single() is true and pushes go to the overlay.
                sPresentation = null;
            }
        });
    }

    // Whether a presentation is attached and single-screen mode is off.
    public static boolean available() {
        return sPresentation != null && !sDebugSingle;
    }

    // Shows or hides the attached presentation. Does nothing while in the
    // background beyond remembering the choice.
    public static void setEnabled(boolean on) {
        // Until a presentation exists, the call is dropped entirely and the choice is not kept.
        if (sActivity == null || sPresentation == null) return;
        sActivity.runOnUiThread(() -> {
            // The choice is stored even while in the background, so onForeground() can act on it.
            sEnabled = on;
            if (sBackground) return;
            try {
                if (on) {
                    if (!sDebugSingle && !sPresentation.isShowing()) {
                        sPresentation.show();
                    }
                } else if (sPresentation.isShowing()) {
                    sPresentation.hide();
                }
            } catch (Exception e) {
                Log.e(TAG, "could not toggle presentation", e);
            }
        });
    }

    public static void setAutoWin(boolean on) {
        StatsView v = target();
        if (v == null) return;
        v.setAutoWin(on);
    }

    // Sets the page help on the UI thread.
    public static void pushPageHelp(int[] packed) {
        StatsView v = target();
        if (v == null) return;
        // Posted because native callers may run off the UI thread.
        v.post(() -> v.setPageHelp(packed));
    }

    // Redraws the view when the bar data changes.
    public static void barChanged() {
        StatsView v = target();
        if (v == null) return;
        // postInvalidate() may be called from any thread.
        v.postInvalidate();
    }

    public static void pushSheetImage(int[] pixels, int w, int h) {
        StatsView v = target();
        if (v == null) return;
        v.setSheetImage(pixels, w, h);
    }

    // In single-screen mode the image is set on the UI thread, and a
    // non-null image brings up the overlay.
    public static void pushMenuImage(int[] pixels) {
        StatsView v = target();
        if (v == null) return;
        if (single()) {
            Activity a = sActivity;
            // Without an activity, the image is set directly on the calling thread.
            if (a != null) {
                a.runOnUiThread(() -> {
                    v.setMenuImageFromNative(pixels);
                    if (pixels != null && sOverlay != null
                            && sOverlay.getVisibility() != View.VISIBLE) {
                        showOverlay();
                    }
                });
                return;
            }
        }
        // With two screens, the image is set on the calling thread.
        v.setMenuImageFromNative(pixels);
    }

    public static void pushSheetPeek(int[] pixels) {
        StatsView v = target();
        if (v == null) return;
        v.setPeekImage(pixels);
    }

    public static void pushUnitList(int[] icons, int left, int right) {
        StatsView v = target();
        if (v == null) return;
        // Pin, faces and shop state are read from the native side at each push.
        v.setUnitList(icons, left, right, unitListPin(), unitListFaces(),
                unitListShop() != 0);
    }

    public static void pushEditPanel(int[] panel) {
        StatsView v = target();
        if (v == null) return;
        v.setEditPanel(panel);
    }

    public static void pushSceneStrip(int[] pixels, int w, int h, int extra) {
        StatsView v = target();
        if (v == null) return;
        v.setSceneStrip(pixels, w, h, extra);
    }

    // Hides the presentation while the app is in the background.
    static void onBackground() {
        Activity a = sActivity;
        if (a == null) return;
        a.runOnUiThread(() -> {
            sBackground = true;
            try {
                if (sPresentation != null && sPresentation.isShowing()) {
                    sPresentation.hide();
                }
            } catch (Exception e) {
                Log.e(TAG, "could not hide presentation", e);
            }
        });
    }

    // Shows the presentation again on return, if it is enabled and not in
    // single-screen mode.
    static void onForeground() {
        Activity a = sActivity;
        if (a == null) return;
        a.runOnUiThread(() -> {
            // Ignored unless onBackground() ran first.
            if (!sBackground) return;
            sBackground = false;
            try {
                if (sPresentation != null && sEnabled && !sDebugSingle
                        && !sPresentation.isShowing()) {
                    sPresentation.show();
                }
            } catch (Exception e) {
                Log.e(TAG, "could not show presentation", e);
                sPresentation = null;
            }
        });
    }

    public static void stop() {
        Activity a = sActivity;
        if (a == null) return;
        a.runOnUiThread(() -> {
            if (sPresentation != null) {
                sPresentation.dismiss();
                // Once this is null, single() is true and later pushes go to the overlay.
                sPresentation = null;
            }
        });
    }

    static native int[] barHelp(int bar);

    static native void editTouch(int action, float x, float y);

    static native int[] menuArrow(boolean forward);

    static native int[] menuButton();

    static native int[] menuHand();

    static native int[] menuStatesInfo();

    static native int[] menuStatesRow(int row, int column);

    static native void menuStatesScroll(float amount);

    static native int[] menuToggle();

    static native int[] menuTouch(int action, float x, float y);

    static native int menuWorld();

    static native int[] menuZone(int zone, int x, int y);

    static native void nativePause(boolean paused);

    static native void sheetFlipPage();

    static native void sheetPeek(boolean open);

    static native boolean sheetTap(float x, float y);

    static native int unitListFaces();

    static native int unitListPin();

    static native int unitListPress(float x, float y, int action);

    static native int unitListShop();

    static native int unitListTap(float x, float y);

    static native void worldItem(int slot);

    static native void worldLoad();

    static native void worldSave();
}
