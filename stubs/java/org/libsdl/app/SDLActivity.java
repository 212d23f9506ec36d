/* Stand-in for SDL's Android Java glue (org.libsdl.app), which no package registry serves:
 * sets SDL's context, loads the native libraries that getLibraries() names and shows the
 * surface the game draws on. There is no SDL main loop. */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    protected static SurfaceView mSurface;

    /* the native libraries to load, named by the subclass */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDL.setContext(this);
        for (String lib : getLibraries()) {
            // this stand-in is SDL2's Java side; its C side is not needed here.
            if (!lib.equals("SDL2")) System.loadLibrary(lib);
        }
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }
}
