/* Stand-in for SDL's Android Java glue (org.libsdl.app), which no package registry serves:
 * only the members that this app calls. */
package org.libsdl.app;

import android.content.Context;

public class SDL {
    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
