/*
 * Hosts the SDL game, loading SDL2 and main, asking for a fixed 60 Hz frame rate on Android R and
 * later, and forwarding start, stop, create and destroy to SecondScreen. The back key either
 * toggles SecondScreen's overlay menu or opens a chain of AlertDialogs backed by native getters
 * and setters. First come the Enhancements toggles, which lead on to Save states or to Options.
 * Options in turn leads to single-choice pickers for view size, blur, sound and the two volumes.
 * Each dialog stores itself in mMenu, and its dismiss listener clears it.
 */
package com.talbebex.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/* keeps the second screen in step with the activity lifecycle and turns the back key into the enhancements menu. */
public class MainActivity extends SDLActivity {

	/**
	 * Slots are numbered 1 to 3 and map to files totkol.state1 to totkol.state3 in the app's files
	 * dir.
	 */
	private static final int STATE_SLOTS = 3;
	/**
	 * The dialog most recently built by any menu method; toggleMenu checks it to decide between
	 * closing and opening.
	 */
	private AlertDialog mMenu;
	@Override
	protected String[] getLibraries() {
		// SDLActivity loads these by name, in order; the native methods declared below must
		// resolve in one of them.
		return new String[]{ "SDL2", "main" };
	}

	@Override
	protected void onCreate( Bundle saved ) {
		super.onCreate( saved );
		SecondScreen.start( this );
		// Setting a frame rate applies to one Surface object, so the callback repeats the request
		// whenever the surface is created or changed. The direct call covers a surface that
		// already exists.
		if( mSurface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
			mSurface.getHolder().addCallback( new SurfaceHolder.Callback() {
				@Override public void surfaceCreated( SurfaceHolder h) {
					wantSixty( h );
				}
				@Override
				public void surfaceChanged( SurfaceHolder h,
							    int f, int w,
							    int hh ) {
					wantSixty( h );
				}
				@Override
				public void surfaceDestroyed(
					SurfaceHolder h ) {
				}
			} );
			wantSixty( mSurface.getHolder() );
		}
	}

	/* ask for a fixed 60 Hz frame rate on this surface. */
	private static void wantSixty( SurfaceHolder holder ) {
		// setFrameRate exists only from API R, so this guard makes the method safe to call from
		// any path.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) return;
		Surface surf = holder.getSurface();
		// A released or not-yet-created surface is skipped; any failure from setFrameRate is only
		// logged.
		if( surf == null || !surf.isValid() ) return;
		try {
			// FIXED_SOURCE marks the content as produced at a fixed 60 fps, so the display can
			// pick a matching mode.
			surf.setFrameRate( 60f, Surface
				.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE );
		} catch( Exception e ) {
			Log.w( "KoL",
				"setFrameRate: " + e );
		}
	}

	@Override
	protected void onStop() {
		// The mirror order of onStart: SecondScreen learns of the stop before SDL pauses, and of
		// the start after SDL resumes.
		SecondScreen.onBackground();
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SecondScreen.onForeground();
	}

	@Override
	protected void onDestroy() {
		SecondScreen.stop();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent e ) {
		// Both down and up events for back are consumed, so the default back handling never runs.
		// Only the up event acts, so one press toggles once.
		if( e.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			if( e.getAction() == KeyEvent.ACTION_UP )
				if( SecondScreen.single() ) {
					SecondScreen.toggleOverlayMenu();
				} else {
					toggleMenu();
				}
			return true;
		}
		return super.dispatchKeyEvent( e );
	}

	private void toggleMenu() {
		// Back while the tracked dialog is showing closes it instead of opening another.
		if( mMenu != null && mMenu.isShowing() ) {
			mMenu.dismiss();
			mMenu = null;
			return;
		}
		int n = nativeSettingCount();
		// With no settings there is no menu at all, which also hides the Options and Save states
		// buttons.
		if( n <= 0 )
			return;

		ArrayList<Integer> shown =
			new ArrayList<>();
		// Settings with empty labels are hidden. index maps a dialog row to its setting number:
		// labels "A", "", "B" give index {0, 2}, so row 1 controls setting 2.
		for( int i = 0; i < n; i++ )
			if( nativeSettingLabel( i ).length() > 0 )
				shown.add( i );
		final int[] index = new int[shown.size()];
		CharSequence[] labels = new CharSequence[index.length];
		boolean[] states = new boolean[index.length];
		for( int i = 0; i < index.length; i++ ) {
			index[i] = shown.get( i );
			labels[i] = nativeSettingLabel( index[i] );
			// States are read when the dialog opens; after that, the dialog tracks its own
			// checkboxes.
			states[i] = nativeSettingOn( index[i] );
		}

		AlertDialog.Builder builder =
			new AlertDialog.Builder( this );
		builder.setTitle( "Enhancements" );

		builder.setMultiChoiceItems( labels, states,
			new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int which,
					boolean checked ) {
					// Each tick is applied at once; Close only dismisses.
					nativeSettingSet( index[which], checked );
				}
			} );
		builder.setPositiveButton( "Close", null );
		builder.setNeutralButton( "Options",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int which ) {
					showOptionsMenu();
				}
			} );
		builder.setNegativeButton( "Save states",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int which ) {
					showStateMenu();
				}
			} );

		builder.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(
					DialogInterface d ) {
					mMenu = null;
				}
			} );
		mMenu = builder.create();
		mMenu.show();
	}

	/**
	 * Returns null when the slot file is absent, otherwise its modification time as abbreviated
	 * month, day and 24-hour time in the device locale.
	 */
	private String slotStamp( int slot ) {
		File f = new File( getFilesDir(),
			"totkol.state" + slot );
		if( !f.exists() )
			return null;
		return new SimpleDateFormat( "MMM d, HH:mm",
			Locale.getDefault() ).format(
				new Date( f.lastModified() ) );
	}

	/* save into any slot, or load a slot that already holds a state. */
	private void showStateMenu() {
		// Sized for the worst case of three save rows plus three load rows; n counts the rows
		// actually filled.
		CharSequence[] labels =
			new CharSequence[STATE_SLOTS * 2];
		final int[] slots = new int[labels.length];
		final boolean[] save = new boolean[labels.length];
		int n = 0;
		// Save rows are always listed first, one per slot; load rows follow only for slots with a
		// file. With only slot 2 saved there are 4 rows, and row 3 loads slot 2.
		for( int s = 1; s <= STATE_SLOTS; s++ ) {
			String stamp = slotStamp( s );
			labels[n] = "Save to slot " + s
				+ (stamp != null
				   ? "  (replaces " + stamp + ")"
				   : "  (empty)");
			slots[n] = s;
			save[n] = true;
			n++;
		}
		for( int s = 1; s <= STATE_SLOTS; s++ ) {
			String stamp = slotStamp( s );
			if( stamp == null )
				continue;
			labels[n] = "Load slot " + s
				+ "  (" + stamp + ")";
			slots[n] = s;
			save[n] = false;
			n++;
		}
		CharSequence[] shown = new CharSequence[n];
		// Trimmed to n rows so the list has no null entries.
		System.arraycopy( labels, 0, shown, 0, n );

		AlertDialog.Builder builder =
			new AlertDialog.Builder( this );
		builder.setTitle( "Save states" );
		final int total = n;
		builder.setItems( shown,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int which ) {
					// slots and save run parallel to the rows shown, so which picks both the slot
					// and the direction.
					if( which < 0 || which >= total )
						return;
					if( save[which] )
						nativeStateSave(
							slots[which] );
					else
						nativeStateLoad(
							slots[which] );
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		builder.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(
					DialogInterface d ) {
					mMenu = null;
				}
			} );
		mMenu = builder.create();
		mMenu.show();
	}

	private void showOptionsMenu() {
		// The current-value labels are built once, when the menu opens; they show new values only
		// after it is reopened.
		CharSequence[] items = new CharSequence[] {
			"View size\u2026",
			"Depth of field strength\u2026  ("
			+ nativeBlurLabel( nativeBlurCurrent() ) + ")",
			"Sound\u2026  ("
			+ nativeSoundLabel( nativeSoundCurrent() ) + ")",
			"Music volume\u2026  ("
			+ nativeVolumeLabel( nativeVolumeCurrent( 0 ) )
			+ ")",
			"Effects volume\u2026  ("
			+ nativeVolumeLabel( nativeVolumeCurrent( 1 ) )
			+ ")"
		};
		AlertDialog.Builder builder =
			new AlertDialog.Builder( this );
		builder.setTitle( "Options" );
		builder.setItems( items,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int which ) {
					// Rows 3 and 4 become volume channels 0 (music) and 1 (effects) through which
					// - 3.
					if( which == 0 )
						showWidthMenu();
					else if( which == 1 )
						showBlurMenu();
					else if( which == 2 )
						showSoundMenu();
					else
						showVolumeMenu(
							which - 3 );
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		builder.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(
					DialogInterface d ) {
					mMenu = null;
				}
			} );
		mMenu = builder.create();
		mMenu.show();
	}

	private void showBlurMenu() {
		// Same pattern as the other pickers: native count, labels and current index. A zero count
		// shows nothing.
		int n = nativeBlurCount();
		if( n <= 0 )
			return;
		CharSequence[] labels = new CharSequence[n];
		for( int i = 0; i < n; i++ )
			labels[i] = nativeBlurLabel( i );

		AlertDialog.Builder builder =
			new AlertDialog.Builder( this );
		builder.setTitle( "Depth of field strength" );
		// The current index is preselected. Tapping a row applies it and dismisses; Cancel leaves
		// the value unchanged.
		builder.setSingleChoiceItems( labels,
			nativeBlurCurrent(),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int which ) {
					nativeBlurSet( which );
					d.dismiss();
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		builder.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(
					DialogInterface d ) {
					mMenu = null;
				}
			} );
		mMenu = builder.create();
		mMenu.show();
	}

	private void showSoundMenu() {
		int n = nativeSoundCount();
		if( n <= 0 )
			return;
		CharSequence[] labels = new CharSequence[n];
		for( int i = 0; i < n; i++ )
			labels[i] = nativeSoundLabel( i );

		AlertDialog.Builder builder =
			new AlertDialog.Builder( this );
		builder.setTitle( "Sound" );
		builder.setSingleChoiceItems( labels,
			nativeSoundCurrent(),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int which ) {
					nativeSoundSet( which );
					d.dismiss();
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		builder.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(
					DialogInterface d ) {
					mMenu = null;
				}
			} );
		mMenu = builder.create();
		mMenu.show();
	}

	private void showVolumeMenu( final int which ) {
		int n = nativeVolumeCount();
		if( n <= 0 )
			return;
		CharSequence[] labels = new CharSequence[n];
		for( int i = 0; i < n; i++ )
			labels[i] = nativeVolumeLabel( i );

		AlertDialog.Builder builder =
			new AlertDialog.Builder( this );
		// which selects both the title and the native channel; both channels share the same list
		// of level labels.
		builder.setTitle( which == 0
			? "Music volume (high quality sound)"
			: "Effects volume (high quality sound)" );
		builder.setSingleChoiceItems( labels,
			nativeVolumeCurrent( which ),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int value ) {
					// value is the tapped row, passed as the level index for channel which.
					nativeVolumeSet( which, value );
					d.dismiss();
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		builder.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(
					DialogInterface d ) {
					mMenu = null;
				}
			} );
		mMenu = builder.create();
		mMenu.show();
	}



	private void showWidthMenu() {
		// Same flow as the blur and sound pickers, using the view-size natives.
		int n = nativeWidthCount();
		if( n <= 0 )
			return;
		CharSequence[] labels = new CharSequence[n];
		for( int i = 0; i < n; i++ )
			labels[i] = nativeWidthLabel( i );

		AlertDialog.Builder builder =
			new AlertDialog.Builder( this );
		builder.setTitle( "View size" );
		builder.setSingleChoiceItems( labels,
			nativeWidthCurrent(),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface d,
					int which ) {
					nativeWidthSet( which );
					d.dismiss();
				}
			} );
		builder.setNegativeButton( "Cancel", null );
		builder.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(
					DialogInterface d ) {
					mMenu = null;
				}
			} );
		mMenu = builder.create();
		mMenu.show();
	}

	/**
	 * Called from the UI thread by the dialogs above; indices passed to the pickers' setters run
	 * from 0 to count - 1.
	 */
	private static native int nativeSettingCount();
	private static native String nativeSettingLabel( int i );
	private static native boolean nativeSettingOn( int i );
	private static native void nativeSettingSet( int i, boolean on );
	private static native void nativeStateSave( int slot );
	private static native void nativeStateLoad( int slot );

	private static native int nativeWidthCount();
	private static native String nativeWidthLabel( int i );
	private static native int nativeWidthCurrent();
	private static native void nativeWidthSet( int i );
	private static native int nativeBlurCount();

	private static native String nativeBlurLabel( int i );

	private static native int nativeBlurCurrent();

	private static native void nativeBlurSet( int i );
	private static native int nativeSoundCount();
	private static native String nativeSoundLabel( int i );
	private static native int nativeSoundCurrent();
	private static native void nativeSoundSet( int i );
	private static native int nativeVolumeCount();
	private static native String nativeVolumeLabel( int i );
	private static native int nativeVolumeCurrent( int ch );
	private static native void nativeVolumeSet( int ch, int i );
}
