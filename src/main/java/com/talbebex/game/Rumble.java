/*
 * Plays vibration patterns sent from the native side on the device's default vibrator. The
 * vibrator is looked up lazily from SDL's context and cached in a static field, so calls made
 * before SDL has a context do nothing. play() turns the duration and amplitude arrays into a
 * waveform, or into one plain vibration before Android O, and logs any RuntimeException the
 * platform raises instead of passing it on.
 */
package com.talbebex.game;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import org.libsdl.app.SDL;

// Rumble for the native side, played on the device's vibration motor.
public final class Rumble {
    private static final String TAG = "KoL";

    /**
     * Set after the first successful lookup so the capability line is logged once per process.
     */
    private static boolean sLogged;

    private static Vibrator sVibrator;

    private Rumble() {}

    /**
     * Synchronized so concurrent callers share one lookup; a null result is not cached, so the
     * next call tries again.
     */
    private static synchronized Vibrator vibrator() {
        if (sVibrator != null) {
            return sVibrator;
        }
        Context context = SDL.getContext();
        if (context == null) {
            return null;
        }
        // Android S and later reach the vibrator through VibratorManager; older releases use the
        // vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager)
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            sVibrator = (manager != null) ? manager.getDefaultVibrator()
                    : null;
        } else {
            sVibrator = (Vibrator)
                    context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (sVibrator != null && !sLogged) {
            sLogged = true;
            boolean control = Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.O
                    && sVibrator.hasAmplitudeControl();
            Log.i(TAG, "rumble: vibrator "
                    + (sVibrator.hasVibrator() ? "present" : "absent")
                    + ", amplitude control " + control);
        }
        return sVibrator;
    }

    // Plays a waveform given as per-segment durations (ms) and amplitudes
    // (clamped to 0-255). Before Android O the segments' total length is
    // played as one vibration.
    public static void play(final int[] durationsMs, final int[] amplitudes) {
        Vibrator vibrator = vibrator();
        if (vibrator == null || !vibrator.hasVibrator()
                || durationsMs == null || amplitudes == null
                || durationsMs.length == 0) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // E.g. durations {0, 50} with amplitudes {300, -5} become timings {1, 50} and amps
                // {255, 0}, peak 255: zero-length segments grow to 1 ms and amplitudes clamp to
                // the 0-255 range a waveform takes.
                long[] timings = new long[durationsMs.length];
                int[] amps = new int[durationsMs.length];
                int peak = 0;
                for (int i = 0; i < durationsMs.length; i++) {
                    timings[i] = Math.max(1, durationsMs[i]);
                    amps[i] = Math.max(0, Math.min(255, amplitudes[i]));
                    // peak is the loudest amplitude; 0 means every segment is silent.
                    peak = Math.max(peak, amps[i]);
                }
                // When the motor can't vary its strength, an all-silent pattern (peak 0) is
                // skipped instead of played.
                if (vibrator.hasAmplitudeControl()) {
                    vibrator.vibrate(VibrationEffect.createWaveform(
                            timings, amps, /* repeat= */ -1));
                } else if (peak > 0) {
                    // No amplitude control: play the on/off segments at the
                    // default amplitude.
                    int[] steps = new int[amps.length];
                    for (int i = 0; i < amps.length; i++) {
                        steps[i] = (amps[i] > 0)
                                ? VibrationEffect.DEFAULT_AMPLITUDE : 0;
                    }
                    vibrator.vibrate(VibrationEffect.createWaveform(
                            timings, steps, /* repeat= */ -1));
                }
            } else {
                // Before O the amplitudes are ignored: durations {0, 50} play as one 51 ms
                // vibration, each segment counted as at least 1 ms.
                long total = 0L;
                for (int d : durationsMs) {
                    total += Math.max(1, d);
                }
                vibrator.vibrate(total);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "rumble: " + e);
        }
    }

}
