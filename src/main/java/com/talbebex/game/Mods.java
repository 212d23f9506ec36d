package com.talbebex.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.libsdl.app.SDL;

/* the mod folder under the app's files dir, plus the mod and licence actions called from native code. */
public final class Mods {
	static final String DIR = "mod";

	private Mods() { }

	/* the first file in the mod folder, or null */
	static File current( Context ctx ) {
		// listFiles gives null when the folder is missing.
		File[] files = new File(ctx.getFilesDir(), DIR).listFiles();
		if( files == null ) return null;
		// listing order is not fixed, so if several files are present the one returned can vary.
		for( File f : files )
			if( f.isFile() ) return f;
		return null;
	}

	/* delete everything in the mod folder. */
	static void clear( Context ctx ) {
		File[] files = new File(ctx.getFilesDir(), DIR).listFiles();
		// only direct entries are deleted. failures are ignored, and a non-empty subfolder stays.
		if( files != null )
			for( File f : files ) f.delete();
	}

	/* run on the UI thread with the current activity, if it is still alive. */
	private static void onUi( final Consumer<Activity> what ) {
		new Handler( Looper.getMainLooper() ).post( () -> {
			Context ctx = SDL.getContext();
			// when no live activity exists the action is dropped, not retried.
			if( ctx instanceof Activity && !((Activity)ctx).isFinishing() )
				what.accept( (Activity)ctx );
		} );
	}

	/* open the setup activity's mod picker. */
	public static void pick() {
		onUi( act -> {
			Intent i = new Intent( act, SetupActivity.class );
			i.putExtra( SetupActivity.EXTRA_PICK_MOD, true );
			act.startActivity( i );
		} );
	}

	/* delete the active mod. */
	public static void remove() {
		// runs on the calling thread, unlike the other actions here.
		Context ctx = SDL.getContext();
		if( ctx != null ) clear( ctx );
	}

	/* show the bundled licenses.txt in a scrolling dialog. */
	public static void showLicenses() {
		onUi( act -> {
			String text;
			try( InputStream in = act.getAssets()
			         .open("licenses.txt") ) {
				ByteArrayOutputStream out =
					new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for( int n; (n = in.read( buf )) > 0; )
					out.write( buf, 0, n );
				text = new String( out.toByteArray(),
					StandardCharsets.UTF_8 );
			} catch( Exception e ) {
				// any failure opening or reading the asset shows this text instead.
				text = "licenses.txt is missing from this build.";
			}
			TextView body = new TextView( act );
			body.setText( text );
			body.setTextSize(12);
			body.setTypeface(Typeface.MONOSPACE);
			int pad = (int)(16 * act.getResources()
				.getDisplayMetrics().density);
			body.setPadding(pad, pad, pad, pad);
			body.setTextIsSelectable(true);

			ScrollView scroll = new ScrollView( act );
			scroll.addView(body);

			new AlertDialog.Builder( act )
				.setTitle("Licenses")
				.setView(scroll)
				.setPositiveButton("Close", null)
				.show();
		} );
	}

	static native void nativePicked( String path, String name );

	/* restart the app. */
	public static void restart() {
		onUi( RestartActivity::restart );
	}
}
