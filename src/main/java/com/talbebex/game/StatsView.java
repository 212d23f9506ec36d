/*
 * Draws one full-screen layer chosen each frame, then the touch menu with its button zone, then
 * any help overlay, all at the largest whole-number scale of the 248x184 frame that fits the view.
 * The layer is the scene strip if there is one, else the edit panel, else the sheet page with the
 * unit list under it, else the list alone. Pixel arrays arrive through the public setters: some
 * are applied in posted runnables, others are stored in volatile fields and followed by
 * postInvalidate. onTouchEvent routes each gesture by priority: help, then zone buttons, then
 * scene, edit, list or sheet while no menu is open, and otherwise the states grid or plain menu
 * touches passed to SecondScreen. Every animation is advanced inside the draw methods from
 * SystemClock.uptimeMillis and keeps itself running with postInvalidateOnAnimation. The draw
 * methods record the left edge, top and scale they used, and the touch handlers rely on those
 * values from the last draw to map view coordinates back to frame pixels.
 */
package com.talbebex.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Full-screen renderer for {@link SecondScreen}: draws the pages the native side pushes at an
 * integer scale and forwards touch back to it.
 */
public final class StatsView extends View {
    /**
     * Side of the square scroll-arrow bitmaps in frame pixels, used both to build them in
     * loadArrows and to size them when drawn.
     */
    private static final int ARROW = 8;
    /**
     * Side of the menu button and of each zone button in frame pixels; the zone strip is only
     * built when at least this many frame rows fit below the menu.
     */
    private static final int BUTTON = 24;
    /**
     * Fixed scale of the lone corner menu button used when no zone fits, so it is drawn 72 view
     * pixels square.
     */
    private static final int BUTTON_SCALE = 3;
    /**
     * Card slot geometry of the unpinned list: two slots per row, each CARD_W wide and CARD_H
     * tall, which drawListTransition uses to find where each tile starts.
     */
    private static final int CARD_H = 64;
    private static final int CARD_W = 124;
    /**
     * How long cardWanted keeps the list showing after a new card id arrives before the sheet
     * covers it anyway.
     */
    private static final long CARD_WAIT_MS = 150L;
    /**
     * Side of one face tile in frame pixels, both in the card slots and in the pinned face grid.
     */
    private static final int FACE = 48;
    private static final int FACES_PER_ROW = 5;
    /**
     * Offset of a face tile inside its card slot, on both axes.
     */
    private static final int FACE_INSET = 8;
    private static final int HAND_GAP = 2;
    private static final int HAND_H = 8;
    private static final int HAND_W = 16;
    /**
     * Per-second exponential decay of a fling: velocity is multiplied by exp(-3.5 * dt), so after
     * one second about 3% of the starting speed is left.
     */
    private static final float LIST_FLING_DECAY = 3.5f;
    /**
     * Fling speed in frame pixels per second below which a list or states fling stops.
     */
    private static final float LIST_FLING_MIN = 15f;
    /**
     * Row height that pinned-list scrolling and arrow taps snap to.
     */
    private static final int LIST_ROW = 48;
    private static final long LONG_PRESS_MS = 450L;
    /**
     * The shared page frame size: sheet peeks, menu frames, edit panels and the list width all use
     * these dimensions.
     */
    private static final int MENU_H = 184;
    private static final int MENU_W = 248;
    /**
     * Frame row where the swipeable lower part of the sheet begins; rows above it stay fixed
     * during a swipe, and only touches starting at or below it request a neighbour page.
     */
    private static final int SHEET_LOWER_Y = 88;
    /**
     * Seconds for transT to travel the full 0..1 range; with dt capped at 0.05 s, one slow frame
     * advances the transition by at most a quarter.
     */
    private static final float TRANS_SECONDS = 0.2f;
    /**
     * Phase delay spread across the tiles in the transition, so the last tile starts moving later
     * than the first.
     */
    private static final float TRANS_STAGGER = 0.3f;
    /**
     * Number of zone slots; the ZONE_* indices below name slots 0..7.
     */
    private static final int ZONE_BUTTONS = 8;
    private static final int ZONE_CLASS = 5;
    private static final int ZONE_GAP = 4;
    private static final int ZONE_ITEM = 3;
    private static final int ZONE_LOAD = 2;
    private static final int ZONE_OPTION = 0;
    private static final int ZONE_SAVE = 1;
    private static final int ZONE_SHOP = 7;
    private static final int ZONE_TRAINING = 6;

    /** Pixel count of one 248x184 page frame. */
    private static final int MENU_PIXELS = MENU_W * MENU_H;

    /**
     * Plain paint used for opaque, unscaled-alpha bitmap draws.
     */
    private final Paint blit = new Paint();
    /**
     * Written by setSheetImage, which uses post and postInvalidate and so can be called off the UI
     * thread; read while drawing and on touch.
     */
    private volatile Bitmap sheetImage = null;
    private volatile boolean autoWin = false;
    private final Paint autoWinText = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ---- sheet page and its horizontal swipe ----

    private float sheetLeft = 0f, sheetTop = 0f, sheetK = 1f;
    /**
     * Touch-down point in sheet frame pixels.
     */
    private float downX, downY;
    /**
     * Horizontal swipe offset in frame pixels, clamped to plus or minus one page width.
     */
    private float dragOff = 0f;
    private boolean sheetTouch = false;
    private boolean dragging = false;
    /**
     * Obtained only when the touch can become a swipe or a pull, and recycled at the end of the
     * gesture.
     */
    private VelocityTracker velocity = null;

    /** The page being swiped away and the page the swipe lands on. */
    private Bitmap fromImg = null, toImg = null;

    /** The neighbour page, pushed while a sheet swipe is in progress ({@code null} releases it). */
    private volatile Bitmap peekImg = null;

    /** The flipped-to page, shown until the new page frame arrives. */
    private volatile Bitmap holdImg = null;

    /** True from a committed flip until the new page frame is published. */
    private volatile boolean awaitNew = false;

    /**
     * snapStart is -1 while no swipe snap runs; snapMs is the running snap's duration.
     */
    private long snapStart = -1L, snapMs = 0L;
    private float snapFrom = 0f, snapTo = 0f;

    /** Swipe travel past which a lift commits the flip. */
    private static final float SWIPE_MIN = MENU_W / 3f;

    /** Horizontal speed past which a fling in the drag direction commits the flip. */
    private static final float SWIPE_FLING = 300f;

    /**
     * Base snap time plus the time per full page width: a snap across the whole width takes 70 +
     * 160 = 230 ms.
     */
    private static final int SWIPE_SNAP_MS = 70, SWIPE_MS = 160;

    // ---- unit list ----

    private Bitmap listImage = null;     // the tall list strip
    private int listOn = 0;              // current card id; 0 = none
    private int dismissed = 0;           // card id the player pulled away
    private float listScroll = 0f;       // px offset into the tall list image
    private float listLeft = 0f, listTop = 0f, listK = 1f;  // for touch-to-frame mapping
    /**
     * In frame rows; 0 means the list is in its unpinned card mode.
     */
    private int listPin = 0;             // head rows that stay put while the rest scrolls
    /**
     * Remembered so the transition back to unpinned mode, where listPin is already 0, still knows
     * how tall the head was.
     */
    private int transPin = 88;           // last non-zero pin, used by the transition
    /**
     * Fills the card slots of tiles during the transition.
     */
    private final Paint blackPaint = new Paint();

    private boolean listSnap = false;    // scroll animating to listSnapTo
    private boolean listButton = false;  // press owned by the pinned head
    private boolean listShop = false;    // list may use the whole screen height
    private float listSnapTo = 0f;
    /**
     * Time of the last snap step, used to compute dt.
     */
    private long listSnapLast = 0L;

    /**
     * Loaded lazily by loadArrows and kept for the rest of the view's life.
     */
    private Bitmap arrowUp = null, arrowDown = null;

    /** Transition between the pinned and unpinned list modes. */
    private boolean transOn = false;
    /**
     * transT runs from 0 (card layout) to 1 (face layout); transDir is +1 towards faces and -1
     * back.
     */
    private float transT = 0f, transDir = 1f;
    /**
     * Scroll offsets of the card list and the face list, so each layer of the transition is drawn
     * where it was.
     */
    private float cardsScroll = 0f, facesScroll = 0f;
    private long transLast = 0L;
    /**
     * Number of tiles that move; keeps the last non-zero count given to setUnitList.
     */
    private int transN = 0;
    private Bitmap transCards = null;    // list image of the unpinned mode
    private Bitmap transFaces = null;    // list image of the pinned mode
    private final Paint transPaint = new Paint();

    /**
     * List gesture state: listTouch keeps later events routed to the list after a down,
     * listScrolling marks a drag past the 6 px threshold.
     */
    private boolean listTouch = false;
    private boolean listScrolling = false;
    private float listDownX, listDownY, listDownScroll;
    private VelocityTracker listVelocity = null;
    /**
     * Fling speed in frame pixels per second; 0 means no fling.
     */
    private float listFlingV = 0f;
    private long listFlingLast = 0L;

    // ---- card pull: the sheet slides down to reveal the list ----

    private float cardPos = 0f;          // 0 = sheet shown, 1 = list shown
    private float cardDrag = -1f;        // >=0 while the finger pulls it down
    private boolean cardDragging = false;
    /**
     * -1 while no card animation runs.
     */
    private long cardAnimStart = -1L;
    private long cardAnimMs = 0L;
    private float cardAnimFrom = 0f, cardAnimTo = 0f;
    /**
     * Set when a new card arrives; lets the list stay visible for CARD_WAIT_MS until setSheetImage
     * clears it.
     */
    private boolean cardAwaitSheet = false;
    private long cardAwaitSince = 0L;

    // ---- touch menu and bottom button zone ----

    /** Last menu frame; non-null means the menu is open. */
    private volatile Bitmap menuImage = null;
    /**
     * Lone corner menu button, cached once built.
     */
    private Bitmap buttonImage = null;
    /** Rendered zone strips keyed by rows, world state and lit button. */
    private final HashMap<Integer, Bitmap> zoneImages = new HashMap<>();
    /**
     * Pointing hand bitmap, cached once built.
     */
    private Bitmap handImage = null;
    /**
     * Rectangles in view pixels that drawMenu recomputes on every draw and onTouchEvent uses for
     * hit testing.
     */
    private final RectF menuRect = new RectF();
    private final RectF buttonRect = new RectF();
    private final RectF zoneRect = new RectF();
    private boolean zoneSwallow = false;   // press consumed until its lift
    /** Hit boxes of the buttons that act. */
    private final RectF[] zoneRects = new RectF[ZONE_BUTTONS];
    /** Boxes of the buttons that are drawn (and can show help). */
    private final RectF[] zoneVisRects = new RectF[ZONE_BUTTONS];
    /**
     * Press state of a bar button: whether one is held, which slot, and whether the finger is
     * still over it, which lights it in the zone image.
     */
    private boolean buttonDown = false;
    private int buttonId = 0;
    private boolean buttonInside = false;

    // ---- help: long-press a bar button ----

    private int helpButton = -1;
    private Bitmap helpImage = null;
    /**
     * Slot whose help will show if the long-press delay expires first, or -1.
     */
    private int helpPending = -1;
    /**
     * Runs LONG_PRESS_MS after a press on a visible button; turning the press into a help peek and
     * swallowing the rest of the gesture keeps the lift from acting.
     */
    private final Runnable longPress = () -> {
        int pending = helpPending;
        if (pending < 0) return;
        showHelp(pending);
        helpPending = -1;
        buttonDown = false;      // this hold became a help peek, not a press
        zoneSwallow = true;
    };

    /**
     * Help for the whole page, drawn whenever no button help is showing.
     */
    private Bitmap pageHelpImage = null;

    /** Integer scale of the menu frame. */
    private float menuScale = 1f;

    // ---- scrollable states grid inside the menu ----

    private int statesRows = -1;
    /**
     * A change of this value throws away every cached row bitmap.
     */
    private int statesVersion = -1;
    /**
     * A change of this value means a new scroll position was requested.
     */
    private int statesSeq = -1;
    private int statesTop = 0;
    private int statesBottom = 0;
    private int statesRowH = 1;
    /**
     * Menu bitmap whose grid info was last read; compared by reference, so the info is read once
     * per new menu frame.
     */
    private Bitmap statesSeen = null;
    /**
     * Row index to row bitmap; pruned in drawStatesGrid once it grows past 24 entries.
     */
    private final HashMap<Integer, Bitmap> statesCache = new HashMap<>();
    private float statesScroll = 0f;
    /**
     * Last scroll value sent to SecondScreen.menuStatesScroll; starts at -1, which no clamped
     * scroll can equal, so the first draw always sends one.
     */
    private float statesPushed = -1f;
    private float statesSnapTo = 0f;
    private float statesFlingV = 0f;
    private boolean statesSnap = false;
    private boolean statesTouch = false;
    private boolean statesScrolling = false;
    private long statesLast = 0L;
    private VelocityTracker statesVelocity = null;
    private float statesDownX, statesDownY, statesDownScroll;

    /**
     * Posted each time the menu goes from open to closed.
     */
    Runnable onMenuClosed = null;

    // ---- edit panel and scene strip ----

    private volatile Bitmap editImage = null;
    /**
     * Layout of the last drawn edit panel, used to map touches into frame pixels.
     */
    private float editLeft = 0f, editTop = 0f;
    private float editK = 1f;
    /**
     * True from an edit touch-down until its lift or cancel, so the rest of the gesture stays with
     * the edit panel.
     */
    private boolean editTouching = false;

    private Bitmap sceneStrip = null;
    /**
     * Mode that came with the scene strip, 0 without one; mode 1 hides the bar buttons while no
     * menu is open.
     */
    private int sceneKind = 0;

    /**
     * Creates every zone rectangle up front so drawing and hit testing never meet a null entry.
     */
    public StatsView(Context context) {
        super(context);
        blackPaint.setColor(0xFF000000);
        for (int i = 0; i < ZONE_BUTTONS; i++) {
            zoneRects[i] = new RectF();
            zoneVisRects[i] = new RectF();
        }
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Can be called from any thread; the flag is volatile and the redraw is posted.
     */
    public void setAutoWin(boolean on) {
        autoWin = on;
        postInvalidate();
    }

    /**
     * Drawn last in drawContent at fixed view coordinates, not at the frame scale.
     */
    private void drawAutoWin(Canvas canvas) {
        if (!autoWin) return;
        autoWinText.setTextSize(34f);
        autoWinText.setColor(Color.rgb(255, 196, 64));
        autoWinText.setFakeBoldText(true);
        canvas.drawText("auto-win", 20f, 48f, autoWinText);
    }

    /** The sheet page as ARGB pixels; {@code null} hides it. */
    public void setSheetImage(int[] pixels, int width, int height) {
        // Hiding the sheet also drops any held flipped-to page, because there is no new frame left
        // to wait for.
        if (pixels == null) {
            sheetImage = null;
            awaitNew = false;
            holdImg = null;
            postInvalidate();
            return;
        }
        if (width <= 0 || height <= 0 || pixels.length < width * height) return;
        try {
            sheetImage = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (awaitNew) {
            // A swipe completed: the new frame replaces the held copy.
            awaitNew = false;
            holdImg = null;
        }
        // The card-wait flag is a plain field used on the UI thread, so it is cleared there; the
        // new sheet then covers the list without waiting for CARD_WAIT_MS to run out.
        post(() -> { cardAwaitSheet = false; invalidate(); });
        postInvalidate();
    }

    /** The neighbour page shown while a swipe is in progress. */
    public void setPeekImage(int[] pixels) {
        Bitmap bmp = null;
        if (pixels != null && pixels.length >= MENU_PIXELS) {
            try { bmp = Bitmap.createBitmap(pixels, MENU_W, MENU_H, Bitmap.Config.ARGB_8888); }
            catch (IllegalArgumentException ignored) { bmp = null; }
        }
        peekImg = bmp;
        postInvalidate();
    }

    /**
     * Touch on the sheet: a horizontal swipe on the lower part flips pages, a downward drag
     * pulls the sheet away to show the list, a short touch is a tap.
     */
    private void sheetTouchEvent(MotionEvent event, int action, float wx, float wy) {
        float nx = (wx - sheetLeft) / sheetK;
        float ny = (wy - sheetTop) / sheetK;
        if (action == MotionEvent.ACTION_DOWN) {
            sheetTouch = sheetImage != null;
            if (!sheetTouch) return;
            // A new touch during a running snap ends it at once, so the flip state is settled
            // before a new gesture starts.
            if (snapStart >= 0) finishSnap();
            downX = nx; downY = ny; dragging = false; dragOff = 0f;
            // A touch on the lower part keeps the current page as the swipe's source and asks
            // SecondScreen for the neighbour, which arrives later through setPeekImage.
            if (ny >= SHEET_LOWER_Y) {
                fromImg = sheetImage;
                peekImg = null;
                SecondScreen.sheetPeek(true);
            }
            // Velocity is only needed for a swipe, which starts on the lower part, or for a pull,
            // which needs a list under the sheet.
            if (downY >= SHEET_LOWER_Y || listImage != null) {
                velocity = VelocityTracker.obtain();
                velocity.addMovement(event);
            }
            return;
        }
        if (!sheetTouch) return;
        if (velocity != null) velocity.addMovement(event);
        float dx = nx - downX, dy = ny - downY;
        if (action == MotionEvent.ACTION_MOVE) {
            // A mostly-downward drag pulls the sheet away from the list.
            if (!dragging && !cardDragging && listImage != null
                    && dy > 8f && dy > Math.abs(dx)) {
                cardDragging = true;
                releasePeek();
            }
            if (cardDragging) {
                // Fraction of the full pull travel: with a 1104 px tall view and sheetK 4 the
                // travel is 276 frame px, so a 69 px drag gives 0.25.
                cardDrag = Math.max(0f, dy) / cardTravel();
                invalidate();
                return;
            }
            // A swipe can only start once the neighbour page has arrived and the drag is more than
            // 6 px and more sideways than vertical.
            if (!dragging && fromImg != null && peekImg != null && Math.abs(dx) > 6f
                    && Math.abs(dx) > Math.abs(dy)) {
                dragging = true;
            }
            if (dragging) {
                dragOff = Math.max(-MENU_W, Math.min(MENU_W, dx));
                invalidate();
            }
            return;
        }
        // Cleared first so that every later event is ignored until the next down, whichever branch
        // below returns.
        sheetTouch = false;   // up or cancel: this gesture is finished either way
        if (cardDragging) {
            cardDragging = false;
            float vy = 0f;
            if (velocity != null && action == MotionEvent.ACTION_UP) {
                velocity.computeCurrentVelocity(1000);
                vy = velocity.getYVelocity() / sheetK;
            }
            // Only a lift can dismiss: past a quarter of the travel, or flung downward faster than
            // 300 frame px/s. The card then animates to the list (1) or back to the sheet (0).
            boolean dismiss = action == MotionEvent.ACTION_UP
                    && (cardDrag > 0.25f || vy > 300f);
            // Marking the current card as dismissed makes cardWanted false, so the list stays
            // shown after the animation.
            if (dismiss) dismissed = listOn;
            cardAnimate(cardDrag, dismiss ? 1f : 0f);
            cardDrag = -1f;
            if (velocity != null) { velocity.recycle(); velocity = null; }
            return;
        }
        if (dragging) {
            float vx = 0f;
            if (velocity != null && action == MotionEvent.ACTION_UP) {
                velocity.computeCurrentVelocity(1000);
                vx = velocity.getXVelocity() / sheetK;
            }
            // A fast fling only counts in the direction already dragged: dragOff -40 with vx -500
            // commits although 40 is short of SWIPE_MIN (about 82.7).
            boolean flung = Math.abs(vx) > SWIPE_FLING && Math.signum(vx) == Math.signum(dragOff);
            // The neighbour is captured before the peek is ended, so the snap can still draw it.
            toImg = peekImg;
            SecondScreen.sheetPeek(false);
            // A commit needs a lift, a neighbour page, and either a third of the page width of
            // travel or a matching fling.
            boolean commit = action == MotionEvent.ACTION_UP && toImg != null
                    && (Math.abs(dragOff) > SWIPE_MIN || flung);
            if (commit) {
                SecondScreen.sheetFlipPage();
                awaitNew = true;
            }
            // Animate either way: a commit flies on to a full page width, a cancel flies back.
            startSnap(commit ? Math.signum(dragOff) * MENU_W : 0f);
            dragging = false;
        } else {
            // Not a swipe: drop the peek; a lift within 8 frame px of the down point on both axes
            // is a tap.
            releasePeek();
            if (action == MotionEvent.ACTION_UP && Math.abs(dx) < 8f && Math.abs(dy) < 8f) {
                SecondScreen.sheetTap(nx, ny);
            }
        }
        if (velocity != null) { velocity.recycle(); velocity = null; }
    }

    /**
     * Animates dragOff from its current value to the target. Drag 100 to a commit at 248 takes 148
     * * 160 / 248 = 95 plus 70, so 165 ms; a cancel from 30 takes 19 + 70 = 89 ms.
     */
    private void startSnap(float to) {
        snapFrom = dragOff;
        snapTo = to;
        // Duration scales with the remaining travel.
        snapMs = (long) (Math.abs(to - snapFrom) * SWIPE_MS / MENU_W) + SWIPE_SNAP_MS;
        snapStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Called when drawSheetImage sees the snap reach its end, or when a new touch cuts it short.
     */
    private void finishSnap() {
        // After a committed flip, hold the flipped-to page until the new frame arrives.
        if (snapTo != 0f && awaitNew) holdImg = toImg;
        snapStart = -1;
        dragOff = 0f;
        releasePeek();
    }

    /** Ends the neighbour peek and drops the swipe images. */
    private void releasePeek() {
        SecondScreen.sheetPeek(false);
        fromImg = null;
        peekImg = null;
        toImg = null;
    }

    /**
     * Every change is applied in a posted runnable on the UI thread. The strip is MENU_W wide and
     * h rows tall; card is the card id to show (0 for none), pin the number of head rows, nTiles
     * how many tiles move in a transition, isShop whether the list may fill the screen height.
     */
    public void setUnitList(int[] pixels, int h, int card, int pin, int nTiles, boolean isShop) {
        post(() -> {
            listShop = isShop && pixels != null;
            if (pin > 0) transPin = pin;
            boolean haveList = pixels != null && h > 0 && pixels.length >= h * MENU_W;
            if (nTiles > 0) transN = nTiles;
            // A pin change starts a transition only when there is an old strip, a valid new one
            // and a known tile count. The old strip becomes the starting layer; if a transition is
            // already running it reverses from its current transT instead of restarting.
            if (pin != listPin) {
                Bitmap old = listImage;
                if (old != null && haveList && transN > 0) {
                    if (pin > 0) {
                        if (!transOn) { transCards = old; cardsScroll = listScroll; transT = 0f;
                            facesScroll = 0f; }
                        transDir = 1f;
                    } else {
                        if (!transOn) { transFaces = old; facesScroll = listScroll; transT = 1f; }
                        else if (transDir > 0f) transFaces = old;
                        transDir = -1f;
                    }
                    transOn = true;
                    transLast = SystemClock.uptimeMillis();
                    // Clearing listImage forces a new bitmap below, so setPixels cannot overwrite
                    // the old strip that the transition still draws.
                    listImage = null;
                }
                listPin = pin;
                // Pinned mode starts at the top; unpinned mode returns to the stored card-list
                // scroll.
                listScroll = pin > 0 ? 0f : cardsScroll;
                listFlingV = 0f;
                listSnap = false;
            }
            // Without a valid strip, all list, dismissal and transition state is reset.
            if (!haveList) {
                listImage = null;
                listOn = 0;
                dismissed = 0;
                listScroll = 0f;
                transOn = false;
                transFaces = null;
                transCards = null;
                cardsScroll = 0f;
            } else {
                Bitmap bmp = listImage;
                // The existing bitmap is reused when the height matches, so repeated frames of the
                // same size allocate nothing.
                if (bmp == null || bmp.getHeight() != h) {
                    bmp = Bitmap.createBitmap(MENU_W, h, Bitmap.Config.ARGB_8888);
                    listImage = bmp;
                }
                bmp.setPixels(pixels, 0, MENU_W, 0, 0, MENU_W, h);
                if (transOn) {      // the new strip becomes the target layer of the transition
                    if (pin > 0) transFaces = bmp; else transCards = bmp;
                }
                // A new card normally waits for its sheet frame, but one that replaces a card
                // already showing at rest with no animation or pull does not.
                if (card != listOn) {
                    // A card replacing one already showing at rest does not wait for the sheet.
                    boolean shown = listOn != 0 && listOn != dismissed
                            && cardPos <= 0f && cardAnimStart < 0L && !cardDragging;
                    // Only an id different from the dismissed card clears the dismissal, so the
                    // dismissed card arriving again stays pulled away.
                    if (card != dismissed) dismissed = 0;
                    cardAwaitSheet = card != 0 && !shown;
                    cardAwaitSince = SystemClock.uptimeMillis();
                    listOn = card;
                }
            }
            invalidate();
        });
    }

    /** Whether the sheet should cover the list. */
    private boolean cardWanted() {
        if (listImage == null) return true;
        if (listOn == 0 || listOn == dismissed) return false;
        // Briefly keep the list showing while a new card waits for its sheet frame.
        return !(cardAwaitSheet && SystemClock.uptimeMillis() - cardAwaitSince <= CARD_WAIT_MS);
    }

    /**
     * Decides whether a touch-down goes to the list: always when there is no sheet, otherwise only
     * once the sheet is fully pulled away and at rest.
     */
    private boolean listOnly() {
        if (listImage == null) return false;
        if (sheetImage == null) return true;
        return !cardWanted() && cardPos >= 1f && cardAnimStart < 0L && !cardDragging;
    }

    /** The pull's full travel in sheet pixels. */
    private float cardTravel() {
        return Math.max(1f, (getHeight() - sheetTop) / sheetK);
    }

    /**
     * Duration is 60 ms plus 160 ms per full travel: a full pull takes 220 ms, and a return from
     * 0.25 takes 100 ms.
     */
    private void cardAnimate(float from, float to) {
        cardAnimFrom = from;
        cardAnimTo = to;
        cardPos = from;
        cardAnimMs = (long) (Math.abs(to - from) * 160f) + 60L;
        cardAnimStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /** Current card position, advancing its animation towards the wanted rest. */
    private float cardPosition() {
        if (listImage == null) {
            cardAnimStart = -1L;
            cardPos = 0f;
            return 0f;
        }
        if (cardDragging) {
            return cardPos = Math.min(1f, Math.max(0f, cardDrag));
        }
        float target = cardWanted() ? 0f : 1f;
        if (cardAnimStart < 0L && cardPos != target) {
            cardAnimate(cardPos, target);
        } else if (cardAnimStart >= 0L && cardAnimTo != target) {
            cardAnimate(cardPos, target);
        }
        if (cardAnimStart >= 0L) {
            float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - cardAnimStart) / cardAnimMs);
            float inv = 1f - t;
            // Ease-out cubic: fast at first, slowing to a stop at cardAnimTo.
            cardPos = cardAnimFrom + (cardAnimTo - cardAnimFrom) * (1f - inv * inv * inv);
            if (t >= 1f) {
                cardAnimStart = -1L;
                cardPos = cardAnimTo;
            } else {
                postInvalidateOnAnimation();
            }
        }
        // While a new card waits for its sheet, frames keep coming so the CARD_WAIT_MS timeout in
        // cardWanted is noticed even if no new data arrives.
        if (cardAwaitSheet && listOn != 0 && listOn != dismissed) {
            postInvalidateOnAnimation();
        }
        return cardPos;
    }

    /**
     * Draws the list at the largest whole scale of the frame and records listLeft, listTop and
     * listK for listTouchEvent.
     */
    private void drawList(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap img = listImage;
        if (img == null) return;
        int w = getWidth(), h = getHeight();
        // A 1080x1920 view gives min(4.35, 10.43), so scale 4 and a left edge of (1080 - 992) / 2
        // = 44.
        float k = Math.min(w / (float) MENU_W, h / (float) MENU_H);
        int s = (int) Math.floor(k);    // integer scale
        if (s < 1) s = 1;
        listK = s;
        listLeft = (w - MENU_W * s) * 0.5f;

        listTop = 0f;
        // Advances the pin transition; when it reaches its end the transition layers are dropped
        // and the plain list below is drawn in the same frame.
        if (transOn) {
            long now = SystemClock.uptimeMillis();
            float dt = Math.min(0.05f, (now - transLast) / 1000f);
            transLast = now;
            transT = Math.max(0f, Math.min(1f, transT + transDir * dt / TRANS_SECONDS));
            if ((transDir > 0f && transT >= 1f) || (transDir < 0f && transT <= 0f)) {
                transOn = false;   // arrived — fall through to the plain draw below
                transFaces = null;
                transCards = null;
            } else if (transCards != null && transFaces != null) {
                drawListTransition(canvas, s);
                postInvalidateOnAnimation();
                return;
            }
        }

        int visH = listWindowH(s);
        int imgH = img.getHeight();
        int pin = listPin;
        // A pinned list's scroll range leaves 96 rows of strip below the head at the end; an
        // unpinned one uses the window height. A 400-row strip pinned at 88 can scroll 400 - 184 =
        // 216 rows.
        if (pin > 0) pin += 96;
        else pin = visH;
        float maxScroll = Math.max(0f, imgH - pin);
        // Fling inertia: speed decays each frame, and the fling stops below LIST_FLING_MIN or on
        // reaching either end.
        if (listFlingV != 0) {      // post-fling inertia
            long now = SystemClock.uptimeMillis();
            float dt = Math.min(0.05f, (now - listFlingLast) / 1000f);
            listFlingLast = now;
            listScroll += listFlingV * dt;
            listFlingV *= (float) Math.exp(-LIST_FLING_DECAY * dt);
            if (Math.abs(listFlingV) < LIST_FLING_MIN || listScroll <= 0 || listScroll >= maxScroll)
                listFlingV = 0f;
            else postInvalidateOnAnimation();
        }
        if (listSnap) {
            // Ease to the snap target.
            long now = SystemClock.uptimeMillis();
            float dt = Math.min(0.05f, (now - listSnapLast) / 1000f);
            listSnapLast = now;
            float target = Math.max(0, Math.min(maxScroll, listSnapTo));
            // Moves a share of the remaining distance each frame; at dt = 1/60 s that share is 1 -
            // exp(-0.3), about 26%.
            listScroll += (target - listScroll) * (1f - (float) Math.exp(-18f * dt));
            if (Math.abs(target - listScroll) < 0.5f) { listScroll = target; listSnap = false; }
            else postInvalidateOnAnimation();
        }
        listScroll = Math.max(0, Math.min(maxScroll, listScroll));
        // Whole rows pick the source rows; the fraction left over shifts the drawing so scrolling
        // is smooth at screen resolution.
        int s0 = (int) Math.floor(listScroll);
        int pr = Math.max(0, Math.min(listPin, Math.min(MENU_H, img.getHeight())));
        // Enough strip rows to fill the window below the head, plus one for the partly visible row
        // at the bottom.
        int tailH = Math.min(img.getHeight() - pr - s0, visH - pr + 1);
        float oy = listTop + pr * (float) s - (listScroll - s0) * s;
        canvas.save();
        // The clip keeps the scrolled rows from drawing over the pinned head.
        canvas.clipRect(listLeft, listTop + pr * (float) s,
                listLeft + MENU_W * s, listTop + visH * (float) s);
        if (tailH > 0)
            canvas.drawBitmap(img,
                    new Rect(0, pr + s0, MENU_W, pr + s0 + tailH),
                    new RectF(listLeft, oy, listLeft + MENU_W * s, oy + tailH * (float) s), blit);
        canvas.restore();
        if (pr > 0)   // the pinned head never scrolls away
            canvas.drawBitmap(img, new Rect(0, 0, MENU_W, pr),
                    new RectF(listLeft, listTop, listLeft + MENU_W * s, listTop + pr * (float) s),
                    blit);
        // Scroll arrows at the right edge of the scrolling part.
        if (pr > 0 && maxScroll > 0) {
            loadArrows();
            if (arrowUp != null) {
                // The arrows sit in the last ARROW columns of the frame (x 240 to 248);
                // listTouchEvent treats taps on that column the same way.
                float ax = listLeft + 240f * s;
                if (listScroll > 0.5f)
                    canvas.drawBitmap(arrowUp, null, new RectF(ax, listTop + pr * (float) s,
                            ax + ARROW * s, listTop + (pr + ARROW) * (float) s), blit);
                if (listScroll < maxScroll - 0.5f)
                    canvas.drawBitmap(arrowDown, null, new RectF(ax, listTop + (visH - ARROW) * (float) s,
                            ax + ARROW * s, listTop + visH * (float) s), blit);
            }
        }
    }

    /** Draws the list under the sheet and the sheet shifted down by the card position. */
    private void drawSheetArea(Canvas canvas, Bitmap sheet) {
        float pos = cardPosition();
        if (listImage != null && pos > 0) drawList(canvas);
        else canvas.drawColor(Color.BLACK);
        if (pos >= 1f) return;
        // Offset in view pixels: at pos 1 the sheet is pushed fully below the view.
        float offY = pos * (getHeight() - sheetTop);
        canvas.save();
        canvas.translate(0, offY);
        drawSheetImage(canvas, sheet);
        canvas.restore();
    }

    /**
     * Shop lists fill the view height in frame rows, at least MENU_H: a 1920 px view at scale 4
     * gives 480 rows.
     */
    private int listWindowH(int s) {
        if (listShop) return Math.max(MENU_H, getHeight() / s);
        return MENU_H;
    }

    /** smoothstep */
    private static float smooth(float p) {
        p = Math.max(0f, Math.min(1f, p));
        return p * p * (3f - 2f * p);
    }

    /**
     * Transition between the two list modes: the card list fades out while each tile moves
     * from its card slot to its face-grid slot, cross-fading between the two images.
     */
    private void drawListTransition(Canvas canvas, int s) {
        Bitmap cards = transCards, faces = transFaces;
        float p = smooth(transT);
        int visH = listWindowH(s);
        float right = listLeft + MENU_W * s, bottom = listTop + visH * (float) s;
        // Uses the remembered head height when the list is going back to unpinned mode.
        int pin = listPin > 0 ? listPin : transPin;
        pin = Math.min(visH, pin);

        canvas.save();
        canvas.clipRect(listLeft, listTop, right, bottom);
        // The card list's alpha reaches zero at p = 2/3, before the tiles finish moving.
        float cardWipe = Math.max(0f, 1f - 1.5f * p);
        if (cardWipe > 0f) {
            int op0 = (int) Math.floor(cardsScroll);
            int tail = Math.min(cards.getHeight() - op0, visH + 1);
            float coy = listTop - (cardsScroll - op0) * s;
            transPaint.setAlpha(Math.round(255f * cardWipe));
            if (tail > 0)
                canvas.drawBitmap(cards, new Rect(0, op0, MENU_W, op0 + tail),
                        new RectF(listLeft, coy, right, coy + tail * (float) s), transPaint);
            // The card slots are blacked out so each tile is not seen twice, at its slot and in
            // motion.
            for (int i = 0; i < transN; i++) {       // blank the tiles' card slots
                float cx = listLeft + ((i % 2) * CARD_W + FACE_INSET) * s;
                float cy = listTop + ((i / 2) * CARD_H + FACE_INSET - cardsScroll) * s;
                canvas.drawRect(cx, cy, cx + FACE * s, cy + FACE * s, blackPaint);
            }
        }
        // The pinned head slides down into place.
        float fy0 = listTop - pin * (1f - p) * s;
        canvas.drawBitmap(faces, new Rect(0, 0, MENU_W, Math.min(pin, faces.getHeight())),
                new RectF(listLeft, fy0, right, fy0 + Math.min(pin, faces.getHeight()) * (float) s), blit);

        // Each tile moves with its own staggered phase.
        int maxIdx = Math.max(1, transN - 1);
        for (int i = 0; i < transN; i++) {
            // Each tile's phase is smooth(1.3 t - 0.3 i / maxIdx). With 10 tiles, tile 0 finishes
            // at t of about 0.77, and tile 9 starts at about 0.23 and finishes at t = 1.
            float pi = smooth(transT * 1.3f - i * TRANS_STAGGER / maxIdx);

            // Source is the tile's card slot (two per row); destination is its face-grid cell
            // (five per row below the head). Tile 3: from (132, 72) to (144, pin).
            int sx = (i % 2) * CARD_W + FACE_INSET, sy = (i / 2) * CARD_H + FACE_INSET;
            int fx = (i % FACES_PER_ROW) * FACE, fy = pin + (i / FACES_PER_ROW) * FACE;
            float oySrc = sy - cardsScroll;
            float oyDst = fy - facesScroll;
            float x = listLeft + (sx + (fx - sx) * pi) * s;
            float y = listTop + (oySrc + (oyDst - oySrc) * pi) * s;
            // Tiles fully outside the window are skipped.
            if (y >= bottom || y + FACE * s <= listTop) continue;
            RectF dst = new RectF(x, y, x + FACE * s, y + FACE * s);
            // The card copy of the tile is drawn until it arrives, with the face copy fading in
            // over it by the tile's phase.
            if (pi < 1f && sy + FACE <= cards.getHeight())
                canvas.drawBitmap(cards,
                        new Rect(sx, sy, sx + FACE, sy + FACE), dst, blit);
            if (pi > 0f && fy + FACE <= faces.getHeight()) {
                transPaint.setAlpha(Math.round(255f * pi));
                canvas.drawBitmap(faces,
                        new Rect(fx, fy, fx + FACE, fy + FACE), dst, transPaint);
            }
        }
        canvas.restore();
    }

    /**
     * drawList clamps the target to the scroll range, so callers may pass a position out of range.
     */
    private void snapListTo(float target) {
        listSnapTo = target;
        listSnap = true;
        listSnapLast = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    /**
     * Coordinates come from listLeft, listTop and listK set by the last drawList.
     */
    private void listTouchEvent(MotionEvent event, int action, float x, float y) {
        if (listPin > 0) {
            float nx = (x - listLeft) / listK;
            float ny = (y - listTop) / listK;
            if (action == MotionEvent.ACTION_DOWN) {
                // A press on a button of the pinned head belongs to the head.
                if (ny < listPin && SecondScreen.unitListPress(nx, ny, 0) != 0) {
                    listButton = true;
                    listTouch = true;
                    return;
                }
            } else if (listButton) {
                boolean up = action == MotionEvent.ACTION_UP;
                boolean cancel = action == MotionEvent.ACTION_CANCEL;
                SecondScreen.unitListPress(nx, ny, up ? 2 : cancel ? 3 : 1);
                if (up || cancel) {
                    listButton = false;
                    listTouch = false;
                }
                return;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch that stops a fling counts as scrolling, so its lift is not taken as a tap.
            boolean wasMoving = listFlingV != 0f;   // a touch that stops a fling is no tap
            listFlingV = 0f;
            listSnap = false;
            listTouch = true;
            listScrolling = wasMoving;
            listDownX = x;
            listDownY = y;
            listDownScroll = listScroll;
            // A tracker left over from an interrupted gesture is recycled before a new one is
            // obtained.
            if (listVelocity != null) listVelocity.recycle();
            listVelocity = VelocityTracker.obtain();
            listVelocity.addMovement(event);
            return;
        }
        if (!listTouch) return;
        if (listVelocity != null) listVelocity.addMovement(event);
        float dx = (x - listDownX) / listK;
        float dy = (y - listDownY) / listK;
        if (action == MotionEvent.ACTION_MOVE) {
            // Scrolling starts once the drag passes 6 px; resetting the origin there keeps the
            // list from jumping by the threshold.
            if (!listScrolling && Math.abs(dy) > 6f) {
                listScrolling = true;
                listDownY = y;
                listDownScroll = listScroll;
                return;
            }
            if (listScrolling) {
                listScroll = listDownScroll - dy;
                invalidate();
            }
            return;
        }
        listTouch = false;
        // On a lift after a scroll, a pinned list snaps to a whole row, projecting 0.15 s of
        // velocity: scroll 100 at 200 px/s gives 130 / 48, rounded to 3, so 144. An unpinned list
        // flings if faster than 60 px/s.
        if (action == MotionEvent.ACTION_UP && listScrolling && listVelocity != null) {
            listVelocity.computeCurrentVelocity(1000);
            float v = -listVelocity.getYVelocity() / listK;
            if (listPin > 0) {
                // Pinned lists settle on a whole row.
                snapListTo(Math.round((listScroll + v * 0.15f) / LIST_ROW) * (float) LIST_ROW);
            } else if (Math.abs(v) > 60f) {
                listFlingV = v;
                listFlingLast = SystemClock.uptimeMillis();
                postInvalidateOnAnimation();
            }
        }
        if (listVelocity != null) { listVelocity.recycle(); listVelocity = null; }
        // A lift within 8 frame px of the down point that never scrolled is a tap.
        if (action == MotionEvent.ACTION_UP && !listScrolling && Math.abs(dx) < 8f && Math.abs(dy) < 8f) {
            float ny = (y - listTop) / listK;
            Bitmap img = listImage;
            // A tap on the arrow column of a scrolling pinned list steps one row.
            boolean arrowTap = listPin > 0 && ny >= listPin && (x - listLeft) / listK >= 240f
                    && img != null && img.getHeight() > listPin + 96;
            if (arrowTap) {
                snapListTo(Math.round(listScroll / LIST_ROW) * (float) LIST_ROW
                        + (ny < listPin + LIST_ROW ? -LIST_ROW : LIST_ROW));
            }
            // Below the head, the tap's y is turned into strip rows by adding the scroll; head
            // taps are passed unchanged.
            int tapped = arrowTap ? 0 : SecondScreen.unitListTap((x - listLeft) / listK,
                    ny >= listPin ? ny + listScroll : ny);
            // Tapping the entry of the card that was pulled away brings its sheet back straight
            // away.
            if (tapped != 0 && tapped == dismissed && tapped == listOn) {
                // Tapping the dismissed card's entry brings the sheet back.
                dismissed = 0;
                cardAwaitSheet = false;
                invalidate();
            }
        }
        listScrolling = false;
    }

    /**
     * Scale is taken from the sheet's own size; sheetLeft, sheetTop and sheetK are recorded for
     * sheetTouchEvent and cardTravel.
     */
    private void drawSheetImage(Canvas canvas, Bitmap sheet) {
        float vw = getWidth(), vh = getHeight();
        int s = (int) Math.floor(Math.min(vw / sheet.getWidth(), vh / sheet.getHeight()));
        if (s < 1) s = 1;
        float sw = sheet.getWidth() * s;
        float sh = sheet.getHeight() * s;
        float left = (vw - sw) * 0.5f;
        sheetLeft = left;
        sheetTop = 0f;
        sheetK = s;
        float right = left + sw;
        float bottom = sh;
        RectF full = new RectF(left, 0f, right, bottom);
        float off = dragOff;
        // The snap runs with the same ease-out cubic as the card pull, and it is finished from
        // inside the draw once its time is up.
        if (snapStart >= 0L) {
            float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - snapStart) / snapMs);
            float inv = 1f - t;
            off = snapFrom + (snapTo - snapFrom) * (1f - inv * inv * inv);
            if (t >= 1f) {
                finishSnap();
                off = 0f;
            }
        }
        Bitmap from = fromImg;
        // During the snap, the neighbour captured at the lift is drawn; during the drag, the live
        // peek is drawn.
        Bitmap next = snapStart >= 0L ? toImg : peekImg;
        Bitmap hold = holdImg;
        int bw = sheet.getWidth();
        int bh = sheet.getHeight();
        float lowerTop = s * SHEET_LOWER_Y;
        Rect lower = new Rect(0, SHEET_LOWER_Y, bw, bh);
        if ((dragging || snapStart >= 0L) && from != null && off != 0f) {
            // Only the lower part moves; the top stays fixed.
            canvas.drawBitmap(sheet, new Rect(0, 0, bw, SHEET_LOWER_Y),
                    new RectF(left, 0f, right, lowerTop), blit);
            // The shift is rounded to whole frame pixels, so the page moves in frame-pixel steps.
            float shift = Math.round(off) * s;
            canvas.save();
            canvas.clipRect(left, lowerTop, right, bottom);
            canvas.drawBitmap(from, lower, new RectF(left + shift, lowerTop, left + shift + sw, bottom), blit);
            if (next != null) {
                // The neighbour sits one page width beyond the edge the page moves away from: a
                // leftward drag (off < 0) brings it in from the right.
                float nextShift = shift - Math.signum(off) * sw;
                canvas.drawBitmap(next, lower,
                        new RectF(left + nextShift, lowerTop, sw + left + nextShift, bottom), blit);
            }
            canvas.restore();
            // Only a running snap needs more frames; a drag redraws on each move event.
            if (snapStart >= 0L) postInvalidateOnAnimation();
            return;
        }
        canvas.drawBitmap(sheet, null, full, blit);
        // After a committed flip, the lower part of the flipped-to page covers the old sheet until
        // setSheetImage delivers the new frame.
        if (hold != null && awaitNew) {
            canvas.drawBitmap(hold, lower, new RectF(left, lowerTop, right, bottom), blit);
        }
    }

    /**
     * The help image's height comes from the array length divided by MENU_W. A null or short
     * array, or any failure, leaves helpButton at -1, so no help shows.
     */
    private void showHelp(int slot) {
        Bitmap bmp = null;
        try {
            int[] px = SecondScreen.barHelp(slot);
            if (px != null && px.length >= MENU_W)
                bmp = Bitmap.createBitmap(px, MENU_W, px.length / MENU_W, Bitmap.Config.ARGB_8888);
        } catch (Throwable ignored) { bmp = null; }
        helpImage = bmp;
        helpButton = bmp != null ? slot : -1;
        invalidate();
    }

    /**
     * Same height rule as showHelp; shown only while no button help is open.
     */
    public void setPageHelp(int[] pixels) {
        Bitmap bmp = null;
        if (pixels != null && pixels.length >= MENU_W) {
            try { bmp = Bitmap.createBitmap(pixels, MENU_W, pixels.length / MENU_W,
                    Bitmap.Config.ARGB_8888); }
            catch (IllegalArgumentException ignored) { bmp = null; }
        }
        pageHelpImage = bmp;
        invalidate();
    }

    /**
     * Only the button help is cleared; page help, if set, shows again.
     */
    private void closeHelp() {
        helpButton = -1;
        helpImage = null;
        invalidate();
    }

    /** Button help, or else the page help, over a dimmed menu area. */
    private void drawBarHelp(Canvas canvas) {
        Bitmap img = helpImage;
        if (img == null) img = pageHelpImage;
        if (img == null || menuRect.isEmpty()) return;
        Paint dim = new Paint();
        dim.setColor(Color.argb(112, 0, 0, 0));
        canvas.drawRect(menuRect, dim);
        float k = menuScale;
        canvas.drawBitmap(img, null, new RectF(menuRect.left, menuRect.top,
                menuRect.left + MENU_W * k, menuRect.top + img.getHeight() * k), blit);
    }

    /**
     * Retried on each call until SecondScreen returns both arrays, then cached.
     */
    private void loadArrows() {
        if (arrowUp != null) return;
        int[] u = SecondScreen.menuArrow(false), d = SecondScreen.menuArrow(true);
        if (u == null || d == null) return;
        arrowUp = Bitmap.createBitmap(u, ARROW, ARROW, Bitmap.Config.ARGB_8888);
        arrowDown = Bitmap.createBitmap(d, ARROW, ARROW, Bitmap.Config.ARGB_8888);
    }

    /** Reads the states grid layout once per new menu frame. */
    private void readStatesInfo(Bitmap menu) {
        if (menu == statesSeen) return;
        statesSeen = menu;
        int[] info = menu == null ? null : SecondScreen.menuStatesInfo();
        boolean hadGrid = statesRows >= 0;
        if (info == null) {
            statesRows = -1;
            statesCache.clear();
            statesFlingV = 0f;
            statesSnap = false;
            return;
        }
        statesRows = info[0];
        statesTop = info[4];
        statesBottom = info[5];
        statesRowH = info[6];
        if (info[1] != statesVersion) {
            statesVersion = info[1];
            statesCache.clear();
        }
        if (info[2] != statesSeq) {
            statesSeq = info[2];
            statesFlingV = 0f;
            // The first request after the grid appears jumps there; later requests animate with
            // the snap.
            if (hadGrid) {          // animate to the requested scroll
                statesSnapTo = info[3];
                statesSnap = true;
                statesLast = SystemClock.uptimeMillis();
            } else {
                statesScroll = info[3];
                statesSnap = false;
            }
        }
    }

    /**
     * Uses the same fling and snap stepping as drawList, then draws only the visible rows,
     * building missing ones from SecondScreen.menuStatesRow.
     */
    private void drawStatesGrid(Canvas canvas, Bitmap menu, float k) {
        readStatesInfo(menu);
        if (statesRows <= 0) return;
        int viewH = statesBottom - statesTop;
        float maxScroll = Math.max(0f, statesRows * statesRowH - viewH);
        if (statesFlingV != 0f) {
            long now = SystemClock.uptimeMillis();
            float dt = Math.min(0.05f, (now - statesLast) / 1000f);
            statesLast = now;
            statesScroll += statesFlingV * dt;
            statesFlingV *= (float) Math.exp(-LIST_FLING_DECAY * dt);
            if (Math.abs(statesFlingV) < LIST_FLING_MIN || statesScroll <= 0 || statesScroll >= maxScroll)
                statesFlingV = 0f;
            else postInvalidateOnAnimation();
        }
        if (statesSnap) {
            long now = SystemClock.uptimeMillis();
            float dt = Math.min(0.05f, (now - statesLast) / 1000f);
            statesLast = now;
            float target = Math.max(0f, Math.min(maxScroll, statesSnapTo));
            statesScroll += (target - statesScroll) * (1f - (float) Math.exp(-18f * dt));
            if (Math.abs(target - statesScroll) < 0.5f) { statesScroll = target; statesSnap = false; }
            else postInvalidateOnAnimation();
        }
        statesScroll = Math.max(0f, Math.min(maxScroll, statesScroll));
        // The scroll is only sent to SecondScreen when it changed since the last push.
        if (statesScroll != statesPushed) {
            statesPushed = statesScroll;
            SecondScreen.menuStatesScroll(statesScroll);
        }
        float left = menuRect.left;
        float top = menuRect.top + statesTop * k;
        canvas.save();
        float right = MENU_W * k + left;
        canvas.clipRect(left, top, right, menuRect.top + statesBottom * k);
        // Row height 20, scroll 30 and an 80 px window give first row 1 and last row min(rows - 1,
        // 5).
        int first = (int) (statesScroll / statesRowH);
        int last = Math.min(statesRows - 1, (int) ((statesScroll + viewH) / statesRowH));
        // Rounded to whole view pixels so rows do not blur between screen pixels.
        float y0 = Math.round((statesRowH * first - statesScroll) * k) + top;
        for (int row = first; row <= last; row++) {
            Bitmap bmp = statesCache.get(row);
            if (bmp == null) {
                int[] px = SecondScreen.menuStatesRow(row, statesRowH);
                if (px == null) continue;
                bmp = Bitmap.createBitmap(px, MENU_W, statesRowH, Bitmap.Config.ARGB_8888);
                statesCache.put(row, bmp);
            }
            float y = (row - first) * statesRowH * k + y0;
            canvas.drawBitmap(bmp, null, new RectF(left, y, right, statesRowH * k + y), blit);
        }
        canvas.restore();
        // Keep only rows near the visible ones once the cache grows.
        if (statesCache.size() > 24) {
            Iterator<Integer> it = statesCache.keySet().iterator();
            while (it.hasNext()) {
                int row = it.next();
                if (row < first - 6 || row > last + 6) it.remove();
            }
        }
        loadArrows();
        if (arrowUp != null) {
            // Grid arrows sit at frame x 232, not at the list's 240.
            float ax = left + 232f * k;
            float size = k * ARROW;
            if (statesScroll > 0.5f)
                canvas.drawBitmap(arrowUp, null, new RectF(ax, top, ax + size, size + top), blit);
            if (statesScroll < maxScroll - 0.5f) {
                float ay = menuRect.top + (statesBottom - ARROW) * k;
                canvas.drawBitmap(arrowDown, null, new RectF(ax, ay, ax + size, size + ay), blit);
            }
        }
    }

    /**
     * Coordinates map through menuRect and menuScale from the last drawMenu.
     */
    private void statesTouchEvent(MotionEvent event, int action, float x, float y) {
        float nx = (x - menuRect.left) / menuScale;
        float ny = (y - menuRect.top) / menuScale;
        if (action == MotionEvent.ACTION_DOWN) {
            boolean wasMoving = statesFlingV != 0f;
            statesFlingV = 0f;
            statesSnap = false;
            statesTouch = true;
            statesScrolling = wasMoving;
            statesDownX = x;
            statesDownY = y;
            statesDownScroll = statesScroll;
            if (statesVelocity != null) statesVelocity.recycle();
            statesVelocity = VelocityTracker.obtain();
            statesVelocity.addMovement(event);
            // A press is forwarded as kind 0 unless the touch only stopped a fling.
            if (!wasMoving) SecondScreen.menuTouch(0, nx, ny);
            return;
        }
        if (statesVelocity != null) statesVelocity.addMovement(event);
        if (action == MotionEvent.ACTION_MOVE) {
            float dy = (y - statesDownY) / menuScale;
            if (!statesScrolling && Math.abs(dy) > 6f) {
                statesScrolling = true;
                statesDownY = y;
                statesDownScroll = statesScroll;
                SecondScreen.menuTouch(3, nx, ny);    // the press became a scroll
                return;
            }
            if (statesScrolling) {
                statesScroll = statesDownScroll - dy;
                invalidate();
            }
            return;
        }
        // Other masked actions, such as a second pointer, are ignored.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return;
        boolean up = action == MotionEvent.ACTION_UP;
        if (statesScrolling) {
            if (up && statesVelocity != null) {
                statesVelocity.computeCurrentVelocity(1000);
                float v = -statesVelocity.getYVelocity() / menuScale;
                if (Math.abs(v) > 60f) {
                    statesFlingV = v;
                    statesLast = SystemClock.uptimeMillis();
                    postInvalidateOnAnimation();
                }
            }
        } else {
            // A lift that never scrolled finishes the press; the returned frame becomes the new
            // menu, and null or a short array closes it.
            setMenuImage(SecondScreen.menuTouch(up ? 2 : 3, nx, ny));
            invalidate();
        }
        if (statesVelocity != null) { statesVelocity.recycle(); statesVelocity = null; }
        statesTouch = false;
        statesScrolling = false;
    }

    /**
     * A null or short array, or one Bitmap rejects, closes the menu. Going from open to closed
     * posts onMenuClosed once.
     */
    private void setMenuImage(int[] pixels) {
        boolean wasOpen = menuImage != null;
        if (pixels != null && pixels.length >= MENU_PIXELS) {
            try {
                menuImage = Bitmap.createBitmap(pixels, MENU_W, MENU_H, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException e) {
                menuImage = null;
            }
        } else {
            menuImage = null;
        }
        if (wasOpen && menuImage == null) {
            Runnable closed = onMenuClosed;
            if (closed != null) post(closed);
        }
    }

    boolean menuShown() {
        return menuImage != null;
    }

    /**
     * Can be called from any thread: menuImage is volatile and the redraw is posted.
     */
    public void setMenuImageFromNative(int[] pixels) {
        setMenuImage(pixels);
        postInvalidate();
    }

    /** Draws the open menu and the button zone below it (or the lone menu button). */
    private void drawMenu(Canvas canvas) {
        float vw = getWidth(), vh = getHeight();
        int s = (int) Math.floor(Math.min(vw / MENU_W, vh / MENU_H));
        if (s < 1) s = 1;
        float k = s;
        menuScale = k;
        float mw = s * MENU_W;
        float mh = s * MENU_H;
        menuRect.set((vw - mw) * 0.5f, 0f, (vw + mw) * 0.5f, mh);
        Bitmap menu = menuImage;
        if (menu != null) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(menu, null, menuRect, blit);
        }
        // Called even without a menu, so readStatesInfo can turn the grid off.
        drawStatesGrid(canvas, menu, k);
        for (int i = 1; i < ZONE_BUTTONS; i++) zoneRects[i].setEmpty();
        for (int i = 0; i < ZONE_BUTTONS; i++) zoneVisRects[i].setEmpty();
        zoneRect.setEmpty();
        // Scene mode 1, or a full-height shop list, hides every bar button while no menu is open.
        if (sceneKind == 1 && menu == null) {
            buttonRect.setEmpty();
            return;
        }
        if (listShop && listImage != null && menu == null) {
            buttonRect.setEmpty();
            return;
        }
        // Frame rows left below the menu: a 1920 px view at scale 4 leaves (1920 - 736) / 4 = 296.
        int rows = (int) Math.floor((vh - mh) / k);
        if (rows >= BUTTON) {
            int world = 0;
            try { world = SecondScreen.menuWorld(); } catch (Throwable ignored) { }
            int lit = buttonDown && buttonInside ? buttonId : -1;
            // One cache entry per rows, world and lit button: rows 296, world 1, nothing lit gives
            // (9472 + 1) * 16 + 0 = 151568. Keys stay distinct while world is 0..31 and lit + 1 is
            // 0..15.
            int key = (rows * 32 + world) * 16 + lit + 1;
            Bitmap zone = zoneImages.get(key);
            if (zone == null) {
                try {
                    int[] px = SecondScreen.menuZone(rows, lit, world);
                    if (px != null && px.length >= rows * MENU_W) {
                        zone = Bitmap.createBitmap(px, MENU_W, rows, Bitmap.Config.ARGB_8888);
                        zoneImages.put(key, zone);
                    }
                } catch (Throwable ignored) { }
            }
            if (zone != null) {
                float left = menuRect.left;
                zoneRect.set(left, mh, mw + left, rows * s + mh);
                canvas.drawBitmap(zone, null, zoneRect, blit);
                // Integer division centres the buttons on whole frame rows: 296 rows put them 136
                // rows below the menu.
                float by = mh + (rows - BUTTON) / 2 * s;     // buttons centred in the zone
                for (int b = 0; b < ZONE_BUTTONS; b++) {
                    float bx = zoneButtonX(b) * s + left;
                    float size = s * BUTTON;
                    // A slot has a hit box only when zoneLive allows it; whenever the world's low
                    // two bits are 0, every slot but the option button is also hidden from help.
                    if (zoneLive(b, world)) zoneRects[b].set(bx, by, bx + size, size + by);
                    else zoneRects[b].setEmpty();
                    if (b != ZONE_OPTION && (world & 3) == 0) zoneVisRects[b].setEmpty();
                    else zoneVisRects[b].set(bx, by, bx + size, size + by);
                }
                // The option slot's box becomes buttonRect, so onTouchEvent and drawHand handle it
                // like the lone menu button.
                buttonRect.set(zoneRects[ZONE_OPTION]);
                if (menu != null) drawHand(canvas, k);
                return;
            }
        }
        // No zone fits, or none could be built: fall back to the lone button in the bottom-right
        // corner.
        if (buttonImage == null) {
            try {
                int[] px = SecondScreen.menuButton();
                if (px != null && px.length >= BUTTON * BUTTON)
                    buttonImage = Bitmap.createBitmap(px, BUTTON, BUTTON, Bitmap.Config.ARGB_8888);
            } catch (Throwable ignored) { }
        }
        if (buttonImage != null) {
            float size = BUTTON * BUTTON_SCALE;
            buttonRect.set(vw - size - 8f, vh - size - 8f, vw - 8f, vh - 8f);
            canvas.drawBitmap(buttonImage, null, buttonRect, blit);
            if (menu != null) drawHand(canvas, BUTTON_SCALE);
        }
    }

    /** The pointing hand left of the menu button. */
    private void drawHand(Canvas canvas, float k) {
        if (handImage == null) {
            try {
                int[] px = SecondScreen.menuHand();
                if (px != null && px.length >= HAND_W * HAND_H)
                    handImage = Bitmap.createBitmap(px, HAND_W, HAND_H, Bitmap.Config.ARGB_8888);
            } catch (Throwable ignored) { }
            if (handImage == null) return;
        }
        float x = buttonRect.left - (HAND_W + HAND_GAP) * k;
        float hh = HAND_H * k;
        float y = buttonRect.centerY() - 0.5f * hh;
        canvas.drawBitmap(handImage, null, new RectF(x, y, k * HAND_W + x, hh + y), blit);
    }

    /**
     * Checks in priority order: open help, bar buttons, swallowed zone touches, then the scene,
     * edit, list or sheet while no menu is open, then the states grid, and finally plain menu
     * touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        // Any lift or cancel drops a pending long press.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(longPress);
            helpPending = -1;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Help uses the visible boxes and presses use the live boxes, so a drawn but inactive
            // button can still show its help.
            int helpSlot = buttonRect.contains(x, y) ? 0 : -1;
            for (int i = 1; i < ZONE_BUTTONS && helpSlot < 0; i++) {
                if (zoneVisRects[i].contains(x, y)) helpSlot = i;
            }
            // While help shows, a touch switches to another button's help or closes it, and the
            // rest of that gesture is swallowed.
            if (helpButton >= 0) {
                // While help shows, a touch switches to another button's help or closes it.
                if (helpSlot >= 0 && helpSlot != helpButton) showHelp(helpSlot);
                else closeHelp();
                zoneSwallow = true;
                return true;
            }
            int pressSlot = buttonRect.contains(x, y) ? 0 : -1;
            for (int i = 1; i < ZONE_BUTTONS && pressSlot < 0; i++) {
                if (zoneRects[i].contains(x, y)) pressSlot = i;
            }
            if (helpSlot >= 0) {
                helpPending = helpSlot;
                postDelayed(longPress, LONG_PRESS_MS);
            }
            if (pressSlot >= 0) {
                buttonDown = true;
                buttonId = pressSlot;
                buttonInside = true;
                invalidate();
                return true;
            }
            // A touch in the zone that misses every button is swallowed until its lift.
            zoneSwallow = zoneRect.contains(x, y);
        }
        if (zoneSwallow) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) zoneSwallow = false;
            return true;
        }
        if (buttonDown) {
            // The option slot is hit-tested through buttonRect, which also covers the lone corner
            // button.
            RectF hit = buttonId == ZONE_OPTION ? buttonRect : zoneRects[buttonId];
            if (action == MotionEvent.ACTION_UP) {
                buttonDown = false;
                if (hit.contains(x, y)) {
                    // Slot 1 saves, slot 2 loads, slots 3 to 7 call worldItem with 0 to 4, and
                    // slot 0 toggles the menu using the returned frame.
                    if (buttonId == ZONE_SAVE) SecondScreen.worldSave();
                    else if (buttonId == ZONE_LOAD) SecondScreen.worldLoad();
                    else if (buttonId >= ZONE_ITEM) SecondScreen.worldItem(buttonId - ZONE_ITEM);
                    else setMenuImage(SecondScreen.menuToggle());
                }
                invalidate();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                buttonDown = false;
                invalidate();
            } else if (action == MotionEvent.ACTION_MOVE) {
                boolean inside = hit.contains(x, y);
                if (inside != buttonInside) {
                    buttonInside = inside;
                    invalidate();
                }
                // Sliding off the button cancels its pending help.
                if (!inside) {
                    removeCallbacks(longPress);
                    helpPending = -1;
                }
            }
            return true;
        }
        if (menuImage == null) {
            // A scene strip takes all touches and does nothing with them.
            if (sceneStrip != null) return true;
            if (editTouching || (action == MotionEvent.ACTION_DOWN && editImage != null)) {
                editTouchEvent(action, x, y);
                return true;
            }
            if (listTouch || (action == MotionEvent.ACTION_DOWN && listOnly())) {
                listTouchEvent(event, action, x, y);
            } else {
                sheetTouchEvent(event, action, x, y);
            }
            return true;
        }
        // While the menu has a states grid, it owns the whole gesture from the down.
        if (statesTouch || (action == MotionEvent.ACTION_DOWN && statesRows >= 0)) {
            statesTouchEvent(event, action, x, y);
            return true;
        }
        // The same kind codes as the other SecondScreen touch calls: 0 down, 1 move, 2 up, 3
        // cancel.
        int kind;
        if (action == MotionEvent.ACTION_DOWN) kind = 0;
        else if (action == MotionEvent.ACTION_MOVE) kind = 1;
        else if (action == MotionEvent.ACTION_UP) kind = 2;
        else if (action == MotionEvent.ACTION_CANCEL) kind = 3;
        else return true;
        setMenuImage(SecondScreen.menuTouch(kind, (x - menuRect.left) / menuScale,
                (y - menuRect.top) / menuScale));
        invalidate();
        return true;
    }

    /**
     * Drawn in this order so the menu covers the content and help covers the menu.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
        drawMenu(canvas);
        drawBarHelp(canvas);
    }

    public void setEditPanel(int[] pixels) {
        Bitmap bmp = null;
        if (pixels != null && pixels.length >= MENU_PIXELS) {   // same 248x184 frame as the menu
            try { bmp = Bitmap.createBitmap(pixels, MENU_W, MENU_H, Bitmap.Config.ARGB_8888); }
            catch (IllegalArgumentException ignored) { bmp = null; }
        }
        editImage = bmp;
        postInvalidate();
    }

    /**
     * Records editLeft, editTop and editK for editTouchEvent.
     */
    private void drawEdit(Canvas canvas, Bitmap img) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(Color.BLACK);
        float k = Math.min(w / (float) MENU_W, h / (float) MENU_H);
        int s = (int) Math.floor(k);
        if (s < 1) s = 1;
        editK = s;
        editLeft = (w - MENU_W * s) * 0.5f;
        editTop = 0f;
        canvas.drawBitmap(img, null, new RectF(editLeft, editTop, editLeft + MENU_W * s,
                editTop + MENU_H * s), blit);
    }

    /**
     * Sends the same kind codes as the menu; exceptions thrown by SecondScreen.editTouch are
     * swallowed so the touch handler keeps running.
     */
    private void editTouchEvent(int action, float x, float y) {
        int kind;
        if (action == MotionEvent.ACTION_DOWN) {
            editTouching = true;
            kind = 0;
        } else if (action == MotionEvent.ACTION_UP) {
            editTouching = false;
            kind = 2;
        } else if (action == MotionEvent.ACTION_MOVE) {
            kind = 1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            editTouching = false;
            kind = 3;
        } else {
            return;
        }
        try {
            SecondScreen.editTouch(kind, (x - editLeft) / editK, (y - editTop) / editK);
        } catch (Throwable ignored) { }
    }

    /**
     * Applied on the UI thread. The bitmap is reused when the size matches; invalid sizes or a
     * short array drop the strip.
     */
    public void setSceneStrip(int[] pixels, int w, int h, int mode) {
        post(() -> {
            sceneKind = pixels == null ? 0 : mode;
            if (pixels == null || w <= 0 || h <= 0 || pixels.length < w * h) {
                sceneStrip = null;
            } else {
                Bitmap bmp = sceneStrip;
                if (bmp == null || bmp.getWidth() != w || bmp.getHeight() != h) {
                    bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    sceneStrip = bmp;
                }
                bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            }
            invalidate();
        });
    }

    /**
     * The scale comes from the page frame size, not the strip; rows beyond the view are not drawn.
     * A 1920 px view at scale 4 shows up to 480 rows.
     */
    private void drawSceneStrip(Canvas canvas, Bitmap img) {
        canvas.drawColor(Color.BLACK);
        int vw = getWidth(), vh = getHeight();
        float k = Math.min(vw / (float) MENU_W, vh / (float) MENU_H);
        int s = (int) Math.floor(k);
        if (s < 1) s = 1;
        // Only the part of the strip that fits the view height is drawn.
        int sh = Math.min(img.getHeight(), (int) Math.ceil(vh / (float) s));
        float left = (vw - img.getWidth() * (float) s) * 0.5f;    // centred horizontally
        canvas.drawBitmap(img, new Rect(0, 0, img.getWidth(), sh),
                new RectF(left, 0f, left + img.getWidth() * s, sh * (float) s), blit);
    }

    /**
     * One layer per frame, in priority order: scene strip, edit panel, sheet with list, list
     * alone, or black.
     */
    private void drawContent(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap sheet = sheetImage;
        Bitmap edit = editImage;
        Bitmap scene = sceneStrip;
        if (scene != null) {
            drawSceneStrip(canvas, scene);
        } else if (edit != null) {
            drawEdit(canvas, edit);
        } else if (sheet != null) {
            drawSheetArea(canvas, sheet);
        } else if (listImage != null) {
            // With no sheet, the card position is forced to fully pulled away, so a later sheet
            // starts from the list side.
            cardPos = 1f;
            cardAnimStart = -1L;
            drawList(canvas);
        } else {
            canvas.drawColor(Color.BLACK);
        }
        drawAutoWin(canvas);
    }

    /** Left edge of a zone button: item buttons from the left, the rest from the right. */
    private static int zoneButtonX(int slot) {
        if (slot >= ZONE_ITEM) return (slot - ZONE_ITEM) * (BUTTON + ZONE_GAP) + 8;
        return 216 - (slot == ZONE_OPTION ? 0 : (ZONE_ITEM - slot) * (BUTTON + ZONE_GAP));
    }

    /** Whether a zone button acts in the given world state. */
    private static boolean zoneLive(int slot, int world) {
        if (slot == ZONE_OPTION) return true;
        if ((world & 0x10) != 0 && slot >= ZONE_ITEM && slot <= ZONE_CLASS) return true;
        if ((world & 3) != 1) return false;
        if (slot == ZONE_TRAINING && (world & 4) != 0) return false;
        return !(slot == ZONE_SHOP && (world & 8) != 0);
    }
}
