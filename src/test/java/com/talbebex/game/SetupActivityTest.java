/*
 * Exercises the setup screen, where the player picks the ROM, an optional BIOS and an optional
 * patch before Play starts the game. Each pick taps a box, expects a document request and answers
 * it with a PickedDocs uri. The tests then check the file copied into the files dir and the
 * message shown. Play stays disabled until the ROM check passes, so the last test sets the private
 * romOk field to get past it.
 */
package com.talbebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /* taps a box and answers the picker it opens */
    private static void pick(Activity a, String box, Uri picked) {
        ((View) Ui.text(a.getWindow().getDecorView(), box).getParent()).performClick();
        // The box tapped above is the parent of its label view; it must start an
        // ACTION_OPEN_DOCUMENT request, which is answered with RESULT_OK and the picked uri.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void launcherShowsTheThreeBoxes() throws Exception {
        // The launcher activity is found through the package manager, so the test follows whatever
        // the manifest names as the launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        Activity a = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        for (String box : new String[]{"ROM", "BIOS", "Mod", "Required: select the game's ROM",
                "Optional: HLE BIOS used", "Optional: an .ips, .ups or .bps patch"})
            assertNotNull(box, Ui.text(a.getWindow().getDecorView(), box));
        // Play is disabled while no ROM has been picked.
        assertFalse(Ui.text(a.getWindow().getDecorView(), "Play").isEnabled());
        // the theme's text colour must read on the boxes' white
        assertTrue(Color.luminance(Ui.text(a.getWindow().getDecorView(), "ROM").getCurrentTextColor()) < 0.5f);
    }

    @Test
    public void aPickedRomIsCopiedAndChecked() throws Exception {
        Activity a = Robolectric.setupActivity(SetupActivity.class);
        pick(a, "ROM", PickedDocs.put("game.gba", "not the game"));
        // The ROM is copied as totkol.gba even when the check then rejects it, and Play stays off.
        assertEquals("not the game", Files.readString(new File(files, "totkol.gba").toPath()));
        assertNotNull(Ui.text(a.getWindow().getDecorView(), "Wrong file: not this game's ROM"));
        assertFalse(Ui.text(a.getWindow().getDecorView(), "Play").isEnabled());

        // A document with no content fails to open, and the box reports that the copy failed.
        pick(a, "ROM", PickedDocs.put("gone.gba", null));
        assertNotNull(Ui.text(a.getWindow().getDecorView(), "Copy failed: "));
    }

    @Test
    public void aPickedBiosThatIsNotTheGbaBiosFallsBackToHle() throws Exception {
        Activity a = Robolectric.setupActivity(SetupActivity.class);
        pick(a, "BIOS", PickedDocs.put("bios.bin", "some other bios"));
        // A BIOS that is not the GBA one is still copied, and the box says the HLE BIOS is used.
        assertTrue(new File(files, "gba_bios.bin").exists());
        assertNotNull(Ui.text(a.getWindow().getDecorView(), "Not the GBA BIOS: HLE BIOS used"));
    }

    @Test
    public void aPatchIsKeptAsTheModUntilRemoved() throws Exception {
        Activity a = Robolectric.setupActivity(SetupActivity.class);
        View root = a.getWindow().getDecorView();
        pick(a, "Mod", PickedDocs.put("hack.ups", "UPS1 patch data"));
        // The patch keeps its picked name under mod/, and Remove mod becomes enabled.
        assertEquals("UPS1 patch data", Files.readString(new File(files, "mod/hack.ups").toPath()));
        assertNotNull(Ui.text(root, "hack.ups"));
        assertTrue(Ui.text(root, "Remove mod").isEnabled());

        Ui.text(root, "Remove mod").performClick();
        // Removing the mod leaves mod/ empty and disables the button again.
        assertEquals(0, new File(files, "mod").list().length);
        assertFalse(Ui.text(root, "Remove mod").isEnabled());

        pick(a, "Mod", PickedDocs.put("notes.txt", "PATC"));
        // The .txt document is named in the refusal, and nothing is stored.
        assertNotNull(Ui.text(root, "notes.txt is not an IPS, UPS or BPS patch."));
        assertEquals(0, new File(files, "mod").list().length);
    }

    @Test
    public void thePreviousRomIsPutBack() throws Exception {
        // An existing .unlinked file makes the screen offer the previous ROM; taking it renames
        // the file back, and the offer disappears.
        assertTrue(new File(files, "totkol.gba.unlinked").createNewFile());
        Activity a = Robolectric.setupActivity(SetupActivity.class);
        Ui.text(a.getWindow().getDecorView(), "Use the previous ROM").performClick();
        assertTrue(new File(files, "totkol.gba").exists());
        assertFalse(new File(files, "totkol.gba.unlinked").exists());
        assertNull(Ui.text(a.getWindow().getDecorView(), "Use the previous ROM"));
    }

    @Test
    public void playStartsTheGameBehindTheRomCheck() throws Exception {
        SetupActivity a = Robolectric.setupActivity(SetupActivity.class);
        // romOk is set through reflection to skip the check a real ROM would have to pass.
        Field romOk = SetupActivity.class.getDeclaredField("romOk");
        romOk.setAccessible(true);
        romOk.set(a, true);
        Ui.text(a.getWindow().getDecorView(), "Play").performClick();
        // With no BIOS picked, Play leaves a no_bios file, starts MainActivity and finishes the
        // setup screen.
        assertTrue(new File(files, "no_bios").exists());
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
