package com.talbebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Test
    public void launcherShowsTheThreeBoxes() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        Activity a = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        View root = a.getWindow().getDecorView();
        for (String box : new String[]{"ROM", "BIOS", "Mod", "Required: select the game's ROM",
                "Optional: HLE BIOS used", "Optional: an .ips, .ups or .bps patch"})
            assertNotNull(box, Ui.text(root, box));
        assertFalse(Ui.text(root, "Play").isEnabled());
    }
}
