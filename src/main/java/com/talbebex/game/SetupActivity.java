/*
 * Runs a setup screen that copies a user-picked ROM, BIOS and patch file into the app's private
 * files directory, checks the ROM and BIOS against fixed SHA-1 values, and starts MainActivity
 * once the ROM matches. onCreate builds the whole view tree in code and then calls refresh, which
 * hashes the stored files again and sets each box's icon and text, the Play button and the Remove
 * mod button. Every picker result and button handler ends in refresh, so the screen always follows
 * what is on disk. launchGame writes or deletes a no_bios marker file before starting the game.
 * With the pick_mod extra, the screen only opens the patch picker, reports the outcome through
 * Mods.nativePicked and finishes.
 */
package com.talbebex.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;

import org.libsdl.app.SDL;

public class SetupActivity extends Activity {

    private static final String TAG = "KoLSetup";
    private static final String ROM_NAME = "totkol.gba";
    private static final String UNLINKED_NAME = "totkol.gba.unlinked";
    private static final String BIOS_NAME = "gba_bios.bin";
    private static final String NO_BIOS_NAME = "no_bios";
    /**
     * Boolean intent extra read in onCreate; when true the activity acts only as a patch picker.
     */
    static final String EXTRA_PICK_MOD = "pick_mod";
    /**
     * Lowercase hex digest that a stored ROM must match for romOk; it is compared
     * case-insensitively with the output of sha1.
     */
    private static final String ROM_SHA1 = "85a46320a31f16f5c6dda27fc094edd078dbe43d";
    private static final String BIOS_SHA1 = "300c20df6731a33952ded8c436f7f186d25d3492";

    /**
     * Request codes tell onActivityResult which picker returned; REQ_ROM and REQ_BIOS choose the
     * target file name and REQ_MOD routes to pickedMod.
     */
    private static final int REQ_ROM = 1;
    private static final int REQ_BIOS = 2;
    private static final int REQ_MOD = 3;

    private static final int GREEN = 0xFF2E7D32;
    private static final int RED = 0xFFD32F2F;
    private static final int GREY = 0xFF9E9E9E;

    /**
     * A Box holds only its icon and text line, so boxViews maps each Box to its tappable
     * container; onCreate uses this map to give the ROM box focus.
     */
    private Box romBox, biosBox, modBox;
    private TextView status;
    private Button play;
    private Button removeMod;
    private final HashMap<Box, LinearLayout> boxViews = new HashMap<>();
    /**
     * Set only by refresh; onCreate and launchGame read romOk to decide whether the game may
     * start.
     */
    private boolean romOk, biosOk;
    private boolean pickModOnly;

    /**
     * Rounds to whole pixels, e.g. 12 dp at density 2.0 gives 24 px.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private Drawable frame(int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.WHITE);
        d.setCornerRadius(dp(12));
        d.setStroke(dp(2), stroke);
        return d;
    }

    /**
     * Builds one tappable column (circle icon, bold label, two-line status text), adds it to the
     * row and records it in boxViews; the caller fills in the icon and text later through show.
     */
    private Box addBox(LinearLayout row, String label, Runnable onTap) {
        Box b = new Box();
        LinearLayout btn = new LinearLayout(this);
        btn.setOrientation(LinearLayout.VERTICAL);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(12), dp(16), dp(12), dp(16));
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the empty catch-all set must
        // come after the pressed and focused entries or the blue frame would never show.
        bg.addState(new int[]{android.R.attr.state_pressed}, frame(0xFF1976D2));
        bg.addState(new int[]{android.R.attr.state_focused}, frame(0xFF1976D2));
        bg.addState(new int[]{}, frame(0xFFBDBDBD));
        btn.setBackground(bg);
        btn.setFocusable(true);
        btn.setClickable(true);
        btn.setOnClickListener(v -> onTap.run());
        b.icon = new TextView(this);
        b.icon.setGravity(Gravity.CENTER);
        b.icon.setTextColor(Color.WHITE);
        b.icon.setTextSize(22);
        b.icon.setTypeface(Typeface.DEFAULT_BOLD);
        btn.addView(b.icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = new TextView(this);
        title.setText(label);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(8), 0, dp(2));
        btn.addView(title);
        b.line = new TextView(this);
        b.line.setTextSize(13);
        b.line.setGravity(Gravity.CENTER);
        b.line.setMaxLines(2);
        b.line.setEllipsize(TextUtils.TruncateAt.END);
        btn.addView(b.line);
        // Width 0 with weight 1 splits the row equally among the three boxes, whatever their text
        // length.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        lp.setMargins(dp(8), 0, dp(8), 0);
        row.addView(btn, lp);
        boxViews.put(b, btn);
        return b;
    }

    /**
     * The circle is rebuilt on each call, so the colour changes without touching other boxes'
     * backgrounds.
     */
    private static void show(Box b, char glyph, int color, String text) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        b.icon.setBackground(circle);
        b.icon.setText(String.valueOf(glyph));
        b.line.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) getActionBar().hide();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(16), dp(24), dp(16));

        TextView title = new TextView(this);
        title.setText("Tactics Ogre: The Knight of Lodis");
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(16));
        root.addView(title);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Turning baseline alignment off keeps boxes whose text wraps to different line counts
        // aligned at the top instead of shifted to line up their text.
        row.setBaselineAligned(false);
        romBox = addBox(row, "ROM", () -> pick(REQ_ROM));
        biosBox = addBox(row, "BIOS", () -> pick(REQ_BIOS));
        modBox = addBox(row, "Mod", () -> pick(REQ_MOD));
        root.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Offered only while a set-aside ROM exists; if a ROM is already in place the tap just
        // drops the button, and if the rename fails the button stays and nothing else changes.
        if (new File(getFilesDir(), UNLINKED_NAME).exists()) {
            Button previousRom = new Button(this);
            previousRom.setText("Use the previous ROM");
            previousRom.setOnClickListener(v -> {
                File rom = new File(getFilesDir(), ROM_NAME);
                if (rom.exists() || new File(getFilesDir(), UNLINKED_NAME).renameTo(rom)) {
                    root.removeView(v);
                    refresh();
                }
            });
            root.addView(previousRom);
        }

        TextView biosNote = new TextView(this);
        biosNote.setText(
            "A GBA BIOS file is best: the game runs on the real BIOS, as on the "
            + "console. Without one, an HLE BIOS (built-in replacements for the "
            + "BIOS's functions) is used instead. It is less tested: some scenes "
            + "may behave differently.");
        biosNote.setTextSize(13);
        biosNote.setGravity(Gravity.CENTER);
        biosNote.setPadding(dp(8), dp(16), dp(8), dp(8));
        root.addView(biosNote);

        status = new TextView(this);
        status.setTextSize(14);
        status.setTextColor(RED);
        status.setGravity(Gravity.CENTER);
        root.addView(status);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        removeMod = new Button(this);
        removeMod.setText("Remove mod");
        removeMod.setOnClickListener(v -> {
            Mods.clear(this);
            refresh();
        });
        play = new Button(this);
        play.setText("Play");
        play.setOnClickListener(v -> launchGame());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ap.setMargins(dp(8), dp(8), dp(8), 0);
        actions.addView(removeMod, ap);
        // Copying ap gives Play the same weight and margins, so the two buttons share the row
        // equally.
        actions.addView(play, new LinearLayout.LayoutParams(ap));
        root.addView(actions, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroller = new ScrollView(this);
        // Filling the viewport lets root's centre gravity apply when the content is shorter than
        // the screen.
        scroller.setFillViewport(true);
        scroller.addView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroller, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Must run before the checks below, because romOk is only set by refresh.
        refresh();
        pickModOnly = getIntent().getBooleanExtra(EXTRA_PICK_MOD, false);
        if (pickModOnly) {
            // Skipped when the activity is recreated, so a second picker is not opened on top of
            // the first one.
            if (savedInstanceState == null) pick(REQ_MOD);
        } else if (romOk) {
            // With a matching ROM already stored, the setup screen is skipped and the game starts
            // at once.
            launchGame();
        } else {
            boxViews.get(romBox).requestFocus();
        }
    }

    private void pick(int req) {
        // Any MIME type is accepted here; the content checks happen after the file comes back.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, req);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelling in pick-mod-only mode closes the screen, since it has nothing else to show.
        if (res != RESULT_OK || data == null || data.getData() == null) {
            if (pickModOnly) finish();
            return;
        }
        if (req == REQ_MOD) {
            pickedMod(data.getData());
            return;
        }
        String target = (req == REQ_ROM) ? ROM_NAME : BIOS_NAME;
        try {
            copyToPrivate(data.getData(), target);
            // A newly picked ROM replaces any set-aside one, so the previous-ROM button is not
            // offered again later.
            if (req == REQ_ROM) new File(getFilesDir(), UNLINKED_NAME).delete();
        } catch (Exception e) {
            Log.e(TAG, "copy failed", e);
            status.setText("Copy failed: " + e.getMessage());
            // On failure refresh is not run, so the boxes keep their previous state and only the
            // status line changes.
            return;
        }
        refresh();
    }

    private void pickedMod(Uri uri) {
        String name = displayName(uri);
        String error = null;
        try {
            // The patch type is judged by its first bytes: five for PATCH and IPS32, four for UPS1
            // and BPS1; an empty file reads -1, which gives an empty head and the "not a patch"
            // error.
            byte[] magic = new byte[5];
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                int n = in == null ? 0 : in.read(magic);
                // ISO-8859-1 maps each byte to exactly one char, so the prefixes compare byte for
                // byte.
                String head = new String(magic, 0, Math.max(n, 0), "ISO-8859-1");
                if (!head.startsWith("PATCH") && !head.startsWith("IPS32")
                        && !head.startsWith("UPS1") && !head.startsWith("BPS1"))
                    error = name + " is not an IPS, UPS or BPS patch.";
            }
        } catch (Exception e) {
            error = "Cannot read " + name + ": " + e.getMessage();
        }
        if (error == null) {
            try {
                Mods.clear(this);
                // FileOutputStream cannot create missing parent directories, so Mods.DIR is made
                // before the copy.
                new File(getFilesDir(), Mods.DIR).mkdirs();
                copyToPrivate(uri, Mods.DIR + "/" + name);
            } catch (Exception e) {
                Log.e(TAG, "mod copy failed", e);
                Mods.clear(this);
                error = "Copy failed: " + e.getMessage();
            }
        }
        refresh();
        // In normal mode an error only appears in the status line; in pick-only mode exactly one
        // of name and error is non-null when handed to nativePicked.
        if (!pickModOnly) {
            if (error != null) status.setText(error);
            return;
        }
        Mods.nativePicked(error == null ? name : null, error);
        finish();
    }

    /**
     * Falls back to "mod.patch" when the provider gives no name or the query throws; slashes
     * become underscores, e.g. "a/b.ips" becomes "a_b.ips", so the name cannot point into a
     * subdirectory of Mods.DIR.
     */
    private String displayName(Uri uri) {
        String name = null;
        try (Cursor c = getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {}
        if (name == null || name.isEmpty()) name = "mod.patch";
        return name.replace('/', '_');
    }

    /** Sets the ROM aside under the unlinked name, so the setup screen can
     *  offer it back, and restarts. The work is posted to the main looper. */
    public static void unlinkRom() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Context ctx = SDL.getContext();
            // Gives up unless SDL's current context is a live Activity, since its files directory
            // and the restart both need one.
            if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) return;
            Activity activity = (Activity) ctx;
            File dir = activity.getFilesDir();
            File unlinked = new File(dir, UNLINKED_NAME);
            // Removing an older set-aside file first keeps at most one of them.
            unlinked.delete();
            // If the rename fails the app is not restarted and the ROM stays where it is.
            if (!new File(dir, ROM_NAME).renameTo(unlinked)) {
                Log.e(TAG, "unlink: could not set the ROM aside");
                return;
            }
            RestartActivity.restart(activity);
        });
    }

    /**
     * Overwrites any file of that name; data moves in 64 KiB chunks until read returns 0 or -1.
     */
    private void copyToPrivate(Uri src, String name) throws Exception {
        File dest = new File(getFilesDir(), name);
        try (InputStream in = getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) throw new IllegalStateException("cannot open source");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Only the marker's presence matters; it is written empty.
     */
    private void setNoBios(boolean wanted) {
        File marker = new File(getFilesDir(), NO_BIOS_NAME);
        if (wanted) {
            try { new FileOutputStream(marker).close(); }
            catch (Exception e) { Log.e(TAG, "cannot write no_bios", e); }
        } else {
            marker.delete();
        }
    }

    /**
     * Hashes the whole ROM and BIOS on every call, giving three states each: missing, matching or
     * wrong. The status line is cleared only when the ROM matches, so an earlier error message
     * stays otherwise.
     */
    private void refresh() {
        File rom = new File(getFilesDir(), ROM_NAME);
        String h = rom.exists() ? sha1(rom) : null;
        romOk = (h != null && h.equalsIgnoreCase(ROM_SHA1));
        if (!rom.exists()) show(romBox, '!', RED, "Required: select the game's ROM");
        else if (romOk) show(romBox, '✓', GREEN, "Loaded");
        else show(romBox, '!', RED, "Wrong file: not this game's ROM");

        File bios = new File(getFilesDir(), BIOS_NAME);
        String bh = bios.exists() ? sha1(bios) : null;
        biosOk = (bh != null && bh.equalsIgnoreCase(BIOS_SHA1));
        if (!bios.exists()) show(biosBox, '?', GREY, "Optional: HLE BIOS used");
        else if (biosOk) show(biosBox, '✓', GREEN, "Loaded");
        else show(biosBox, '!', RED, "Not the GBA BIOS: HLE BIOS used");

        File mod = Mods.current(this);
        if (mod == null) show(modBox, '?', GREY, "Optional: an .ips, .ups or .bps patch");
        else show(modBox, '✓', GREEN, mod.getName());
        removeMod.setEnabled(mod != null);

        play.setEnabled(romOk);
        if (romOk) status.setText("");
    }

    /**
     * Returns 40 lowercase hex characters, two per digest byte (0x0a becomes "0a"), or null when
     * the file cannot be read, which callers treat as a mismatch.
     */
    private static String sha1(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void launchGame() {
        if (!romOk) {
            status.setText("Select the game's ROM first.");
            return;
        }
        File bios = new File(getFilesDir(), BIOS_NAME);
        // Hashes the BIOS again rather than reading biosOk; since equalsIgnoreCase(null) is false,
        // a missing, unreadable or wrong BIOS all write the marker.
        setNoBios(!bios.exists() || !BIOS_SHA1.equalsIgnoreCase(sha1(bios)));
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the setup screen off the back stack once the game starts.
        finish();
    }

    /**
     * Holds the two views that show changes; the tappable container lives in boxViews.
     */
    private static final class Box {
        TextView icon;
        TextView line;
    }
}
