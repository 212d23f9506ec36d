/*
 * Bridges the native achievement client to Android. post runs a blocking HTTP request on whatever
 * thread calls it and returns the status and body together. notify, showPopup and showLogin each
 * post their view work to the main looper. Cards share a static queue and a showing flag:
 * showPopup enqueues a card and starts next when idle, and next calls itself again at the end of
 * each slide-out until the queue runs dry. Credentials from the login dialog go back through
 * nativeLogin.
 */
package com.talbebex.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;

import org.libsdl.app.SDL;

/* Java side of RetroAchievements: HTTP requests for the native client,
 * unlock toasts, the in-game card popup and the login dialog. */
public final class Cheevos {
	private static final String TAG = "KoL";

	private Cheevos() { }

	/* one HTTP request for the native client. a non-null body makes it a
	 * POST. returns the response body with the status code packed
	 * big-endian into the first four bytes, or null when the request
	 * never completed. */
	public static byte[] post( String url, String body,
	                           String contentType, String ua ) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)new URL( url ).openConnection();
			// Connect waits up to 15 s and each read up to 30 s; a timeout throws into the catch
			// below, so the caller gets null.
			con.setConnectTimeout( 15000 );
			con.setReadTimeout( 30000 );
			con.setRequestProperty( "User-Agent", ua );
			if( body != null ) {
				con.setRequestMethod( "POST" );
				con.setDoOutput( true );
				if( contentType != null )
					con.setRequestProperty(
						"Content-Type", contentType );
				// The body is encoded before fixed-length mode is set, so the declared length
				// counts UTF-8 bytes, not characters; "é" counts as 2.
				byte[] bytes = body.getBytes( "UTF-8" );
				con.setFixedLengthStreamingMode( bytes.length );
				try( OutputStream out = con.getOutputStream() ) {
					out.write( bytes );
				}
			}
			// getResponseCode sends the request. For statuses of 400 and above, getInputStream
			// throws, so the error stream is read instead; it can be null when there is no body,
			// hence the check below.
			int status = con.getResponseCode();
			InputStream in = status >= 400 ? con.getErrorStream()
			                               : con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Example: status 200 is 0x000000C8, giving prefix bytes 0, 0, 0, 200, followed by the
			// raw body.
			out.write( status >>> 24 & 0xff );
			out.write( status >>> 16 & 0xff );
			out.write( status >>> 8 & 0xff );
			out.write( status & 0xff );
			if( in != null ) {
				byte[] buf = new byte[8192];
				for( int n; (n = in.read( buf )) > 0; )
					out.write( buf, 0, n );
				in.close();
			}
			return out.toByteArray();
		} catch( Exception e ) {
			Log.w( TAG, "cheevos: http " + e );
			return null;
		} finally {
			// Runs on success and on failure, after the body has been fully copied into memory.
			if( con != null ) con.disconnect();
		}
	}

	/* a long toast on the UI thread. */
	public static void notify( final String text ) {
		// Toasts need a looper thread, so native threads can call this safely by posting to the
		// main looper; without a context, nothing is shown.
		new Handler( Looper.getMainLooper() ).post( () -> {
			Context ctx = SDL.getContext();
			if( ctx != null )
				Toast.makeText( ctx, text, Toast.LENGTH_LONG ).show();
		} );
	}

	/* achievement card slides into the top right of the game. queued so
	 * cards are shown one at a time, scaled against the window height. */
	public static void showPopup( final int[] argb, final int w, final int h ) {
		final Bitmap bmp;
		try {
			// Built on the calling thread. A non-positive size or an array shorter than w*h
			// throws, and that card is simply dropped.
			bmp = Bitmap.createBitmap( argb, w, h, Bitmap.Config.ARGB_8888 );
		} catch( IllegalArgumentException | ArrayIndexOutOfBoundsException e ) {
			return;
		}
		new Handler( Looper.getMainLooper() ).post( () -> {
			// The queue and flag are only touched in main-thread posts and animation callbacks, so
			// no locking is used.
			sQueue.add( bmp );
			if( !sShowing ) next();
		} );
	}

	/* asks for the RetroAchievements user name and password and hands
	 * them to the native side. */
	public static void showLogin() {
		new Handler( Looper.getMainLooper() ).post( () -> {
			Context ctx = SDL.getContext();
			// The dialog needs a live Activity window; when there is none, no dialog appears.
			if( !(ctx instanceof Activity) ) return;
			Activity act = (Activity)ctx;
			if( act.isFinishing() ) return;

			LinearLayout box = new LinearLayout( ctx );
			box.setOrientation( LinearLayout.VERTICAL );
			int pad = (int)(20 * ctx.getResources()
				.getDisplayMetrics().density);
			box.setPadding( pad, pad / 2, pad, 0 );

			TextView note = new TextView( ctx );
			note.setText(
				"Your RetroAchievements account. The password is sent "
				+ "to retroachievements.org once and not stored; only "
				+ "the login token is kept. Achievements are earned in "
				+ "softcore." );
			box.addView( note );

			EditText user = new EditText( ctx );
			user.setHint( "User name" );
			user.setSingleLine();
			user.setInputType( InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
			box.addView( user );

			EditText pass = new EditText( ctx );
			pass.setHint( "Password" );
			pass.setSingleLine();
			pass.setInputType( InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD );
			box.addView( pass );

			new AlertDialog.Builder( ctx )
				.setTitle( "RetroAchievements" )
				.setView( box )
				.setPositiveButton( "Log In", ( d, w ) -> {
					// The user name is trimmed but the password is kept as typed; if either is
					// empty, the dialog just closes without a login.
					String u = user.getText().toString().trim();
					String p = pass.getText().toString();
					if( !u.isEmpty() && !p.isEmpty() )
						nativeLogin( u, p );
				} )
				.setNegativeButton( "Cancel", null )
				.show();
		} );
	}

	private static native void nativeLogin( String user, String pass );

	/**
	 * True from the moment a card is taken until the queue is found empty, so showPopup never
	 * starts a second chain.
	 */
	private static boolean sShowing;
	private static final ArrayDeque<Bitmap> sQueue = new ArrayDeque<>();
	/**
	 * Each card takes 250 ms to slide in, holds for 4000 ms and takes 250 ms to slide out, about
	 * 4.5 s in all.
	 */
	private static final long SLIDE_MS = 250;
	private static final long HOLD_MS = 4000;

	private static void next() {
		Bitmap bmp = sQueue.poll();
		Context ctx = SDL.getContext();
		// An empty queue or a missing activity ends the chain. Pending cards are discarded and the
		// flag is reset, so the next showPopup starts afresh.
		if( bmp == null || !(ctx instanceof Activity)
		    || ((Activity)ctx).isFinishing() ) {
			sShowing = false;
			sQueue.clear();
			return;
		}
		sShowing = true;
		Activity act = (Activity)ctx;
		// The decor view reads 0 before its first layout; the display height stands in then.
		int decor = act.getWindow().getDecorView().getHeight();
		if( decor <= 0 )
			decor = act.getResources().getDisplayMetrics().heightPixels;
		// Integer scale from window height: 1080 px gives 3, 720 gives 2 and 400 gives 1.11, which
		// rounds to 1; max keeps it at least 1. Scaling without filtering keeps the pixels sharp.
		float dp = decor * 3.0f / 1080.0f;
		int scale = Math.max( 1, Math.round( dp ) );
		final Bitmap big = Bitmap.createScaledBitmap(
			bmp, bmp.getWidth() * scale, bmp.getHeight() * scale, false );

		final ImageView view = new ImageView( act );
		view.setImageBitmap( big );
		int margin = 4 * scale;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			big.getWidth(), big.getHeight(),
			Gravity.TOP | Gravity.END );
		lp.topMargin = margin;
		lp.rightMargin = margin;
		act.addContentView( view, lp );

		// Starts just past the right edge, width plus margin, then slides to its laid-out place.
		view.setTranslationX( big.getWidth() + margin );
		view.animate().translationX( 0 ).setDuration( SLIDE_MS )
			.setListener( new AnimatorListenerAdapter() {
				@Override public void onAnimationEnd(
					Animator a ) {
					// Slide-out is queued from the slide-in's end, with the hold as its start
					// delay.
					view.animate()
					    .translationX(
						big.getWidth() + margin )
					    .setStartDelay( HOLD_MS )
					    .setDuration( SLIDE_MS )
					    .setListener(
						new AnimatorListenerAdapter() {
						    @Override
						    public void
						    onAnimationEnd
						    ( Animator b ) {
							ViewGroup p =
							  (ViewGroup)view
							  .getParent();
							// The view is detached before next() so cards don't pile up; the null
							// check covers a view already removed.
							if( p!=null )
							  p.removeView(
							    view);
							next();
						    }
						} );
				}
			} );
	}
}
