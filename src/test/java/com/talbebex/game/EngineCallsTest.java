/*
 * Drives the Java entry points the native engine calls, against a live MainActivity built by
 * MainActivityTest.start, and checks what they visibly do: activities started, files written or
 * moved, dialogs, toasts, views, the vibrator pattern and HTTP traffic. Each test starts from a
 * fresh activity with the log cleared, and end() winds the controller down unless the activity is
 * already destroyed. Calls that post work to the main thread are followed by idle() before any
 * check. Restarts end in System.exit, so exitRefused installs a SecurityManager that turns that
 * exit into a SecurityException the test can expect.
 */
package com.talbebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.VibratorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/* the calls the engine makes into Java, made as the engine makes them while the game runs */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private ActivityController<MainActivity> game;
    private MainActivity activity;

    @Before
    public void start() {
        // The controller is kept in game so end() can pause, stop and destroy the same instance.
        activity = MainActivityTest.start(game = Robolectric.buildActivity(MainActivity.class));
        // Clears what startup logged, so later checks in a test see only what that test caused.
        ShadowLog.clear();
    }

    @After
    public void end() {
        // The controller is only wound down when the test has not already destroyed the activity;
        // the idle afterwards runs anything posted during teardown.
        if (!activity.isDestroyed()) game.pause().stop().destroy();
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, which is where these calls post their UI
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* the mod picker that Mods.pick() opens, answered with a document or cancelled */
    private SetupActivity pickMod(android.net.Uri picked) {
        // Mods.pick must start SetupActivity with EXTRA_PICK_MOD set. The test then builds that
        // activity from the very same intent, takes the document request it opened and answers it:
        // RESULT_CANCELED for a null uri, otherwise RESULT_OK with the uri as data.
        Mods.pick();
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertTrue(asked.getBooleanExtra(SetupActivity.EXTRA_PICK_MOD, false));
        // Building from the intent Mods.pick started carries EXTRA_PICK_MOD into the new
        // SetupActivity.
        SetupActivity picker = Robolectric.buildActivity(SetupActivity.class, asked).setup().get();
        ShadowActivity.IntentForResult open = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(open.intent, picked == null ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, new Intent().setData(picked));
        // The picker has to finish after any answer, a cancel included.
        assertTrue(picker.isFinishing());
        return picker;
    }

    @Test
    public void theModPickerHandsItsResultToTheEngine() throws Exception {
        // An accepted patch is stored under mod/ with its picked name.
        File mod = new File(activity.getFilesDir(), "mod/fix.bps");
        pickMod(PickedDocs.put("fix.bps", "BPS1 data"));
        assertTrue(mod.exists());
        // The .txt document is refused and the cancel adds no line, so the engine text has one
        // line each for the first two picks; the refused pick leaves fix.bps in place.
        pickMod(PickedDocs.put("readme.txt", "hello"));
        pickMod(null);
        assertEquals("mod picked: fix.bps\nmod failed: readme.txt is not an IPS, UPS or BPS patch.",
                Ui.engine());
        assertTrue(mod.exists());
        // Mods.remove deletes the stored patch.
        Mods.remove();
        assertFalse(mod.exists());
    }

    @Test
    public void licencesAreShownFromTheAssets() throws Exception {
        // showLicenses posts its dialog, so the looper idles before the latest dialog is read.
        Mods.showLicenses();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Licenses", shadowOf(d).getTitle().toString());
        String text;
        try (InputStream in = activity.getAssets().open("licenses.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Confirms the asset really holds the licence text, so the dialog check below is made
        // against non-trivial content.
        assertTrue(text.contains("Simple DirectMedia Layer"));
        assertTrue(Ui.text(d.getWindow().getDecorView(), text) != null);
    }

    /* RestartActivity ends the process: here the exit is refused and seen */
    private static void exitRefused(Runnable r) {
        // checkPermission allows everything, so installing and later clearing the manager still
        // works; only checkExit refuses, naming the exit status.
        SecurityManager refuse = new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(refuse);
        try {
            // assertThrows fails unless r reaches System.exit, so the helper also proves that an
            // exit happened.
            assertThrows(SecurityException.class, r::run);
        } finally {
            // Removed in finally, so a failed assertion cannot leave exits blocked for later
            // tests.
            System.setSecurityManager(null);
        }
    }

    /* the restart that the engine asks for: RestartActivity ends the old process, then starts setup */
    private void restartsThroughRestartActivity() {
        // RestartActivity receives the pid of the process to end as an int extra; -1 is read if it
        // is absent.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        int pid = restart.getIntExtra("pid", -1);
        // Creating RestartActivity kills that pid and then exits, which is why create() runs with
        // exits refused.
        exitRefused(() -> Robolectric.buildActivity(RestartActivity.class, restart).create());
        assertTrue(ShadowProcess.wasKilled(pid));
        // The setup screen is started from the application rather than the dying activity, and its
        // flags must be exactly NEW_TASK and CLEAR_TASK, so it opens as a fresh task.
        Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, setup.getFlags());
    }

    @Test
    public void restartGoesThroughRestartActivity() {
        Mods.restart();
        // Mods.restart posts work that reaches System.exit while the looper idles, so the idle
        // itself is wrapped.
        exitRefused(EngineCallsTest::idle);
        restartsThroughRestartActivity();
    }

    @Test
    public void unlinkRomSetsTheRomAsideAndRestarts() throws Exception {
        File rom = new File(activity.getFilesDir(), "totkol.gba");
        File unlinked = new File(activity.getFilesDir(), "totkol.gba.unlinked");
        // With no ROM file unlinkRom does nothing: no restart starts and no exit is expected, so
        // the idle runs unwrapped.
        SetupActivity.unlinkRom();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Files.writeString(rom.toPath(), "rom");
        Files.writeString(unlinked.toPath(), "older rom");
        // With a ROM present it is renamed to the .unlinked name, overwriting the older file
        // there, and a restart follows.
        SetupActivity.unlinkRom();
        exitRefused(EngineCallsTest::idle);
        assertFalse(rom.exists());
        assertEquals("rom", Files.readString(unlinked.toPath()));
        restartsThroughRestartActivity();
    }

    private static String unpacked(byte[] answer) {
        // Decodes a big-endian 32-bit status from the first four bytes, then the UTF-8 body after
        // them. Each byte is masked with 0xff to undo sign extension: 404 arrives as 00 00 01 94,
        // and 0x94 read as a signed byte is -108, whose unmasked bits would fill the top of the
        // int; masked, the bytes give 0x100 | 0x94 = 404.
        int status = (answer[0] & 0xff) << 24 | (answer[1] & 0xff) << 16 | (answer[2] & 0xff) << 8
                | answer[3] & 0xff;
        return status + " " + new String(answer, 4, answer.length - 4, StandardCharsets.UTF_8);
    }

    @Test
    public void cheevosRequestsGoOverHttp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The handler echoes the method, User-Agent, Content-Type and request body, so each
            // answer shows what Cheevos.post sent; getFirst gives null for a header that was not
            // sent, which is where "null" comes from.
            byte[] body = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("User-Agent") + " "
                    + x.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // Only /missing answers 404, to check that a non-200 status comes back with its body
            // rather than as a failure.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A null body is sent as a GET without a Content-Type; a body makes a POST with the
            // given type; the fourth argument becomes the User-Agent.
            assertEquals("200 GET kol/1 null ", unpacked(Cheevos.post(url + "/dorequest.php", null, null, "kol/1")));
            assertEquals("200 POST kol/1 application/x-www-form-urlencoded r=login",
                    unpacked(Cheevos.post(url + "/dorequest.php", "r=login",
                            "application/x-www-form-urlencoded", "kol/1")));
            assertEquals("404 GET kol/1 null ", unpacked(Cheevos.post(url + "/missing", null, null, "kol/1")));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped the request cannot connect, and post returns null instead of
        // throwing.
        assertNull(Cheevos.post(url + "/dorequest.php", null, null, "kol/1"));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp")
    public void cheevosShowToastsCardsAndTheLogin() {
        // notify posts the toast, so it is checked after the idle.
        Cheevos.notify("Unlocked: First blood");
        idle();
        assertEquals("Unlocked: First blood", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // each card is added on its own, scaled to the 1080 px window, then removed
        List<String> cards = new ArrayList<>();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override public void onChildViewAdded(View parent, View card) {
                        // Each added card is an ImageView, logged by its drawable's intrinsic
                        // width.
                        cards.add("+" + ((ImageView) card).getDrawable().getIntrinsicWidth());
                    }
                    @Override public void onChildViewRemoved(View parent, View card) {
                        cards.add("-" + ((ImageView) card).getDrawable().getIntrinsicWidth());
                    }
                });
        Cheevos.showPopup(new int[10 * 4], 10, 4);
        // An array of 3 ints is too short for 10 x 4 pixels, so this call adds no card and the
        // list below holds only two pairs; widths triple, so 10 becomes 30 and 20 becomes 60.
        Cheevos.showPopup(new int[3], 10, 4);
        Cheevos.showPopup(new int[20 * 4], 20, 4);
        idle();
        assertEquals(List.of("+30", "-30", "+60", "-60"), cards);

        // The first entry has an empty password and must not reach the engine; only one login line
        // appears, for the second entry, where "secret" has 6 characters.
        for (String[] entry : new String[][]{{"  alice ", ""}, {"alice", "secret"}}) {
            Cheevos.showLogin();
            idle();
            AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
            // The form is the parent of the view showing that text; its children 1 and 2 are
            // filled as the name and password.
            ViewGroup box = (ViewGroup) Ui.text(login.getWindow().getDecorView(), "Your RetroAchievements").getParent();
            ((EditText) box.getChildAt(1)).setText(entry[0]);
            ((EditText) box.getChildAt(2)).setText(entry[1]);
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("login alice with a password of 6 characters", Ui.engine());
    }

    @Test
    public void rumblePlaysTheWaveformOnTheVibrator() throws Exception {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        // A null waveform, an empty one and a single zero-amplitude step must all leave the
        // vibrator still.
        Rumble.play(null, null);
        Rumble.play(new int[0], new int[0]);
        Rumble.play(new int[]{40}, new int[]{0});
        assertFalse(vibrator.isVibrating());

        // With amplitude control reported, the amplitudes are expected in the effect.
        vibrator.setHasAmplitudeControl(true);
        // Expected: duration 0 comes back as 1; amplitude 300 comes back as 1.0 and -5 as 0.0,
        // that is, held within 0..255; 128 becomes 128/255 ≈ 0.50196.
        Rumble.play(new int[]{0, 30, 10}, new int[]{300, -5, 128});
        assertArrayEquals(new long[]{1, 30, 10}, vibrator.getPattern());
        assertTrue(Ui.field(ShadowVibrator.class, "vibrationEffectSegments").toString()
                .matches(".*amplitude=1\\.0,.*amplitude=0\\.0,.*amplitude=0\\.50196.*"));
    }
}
