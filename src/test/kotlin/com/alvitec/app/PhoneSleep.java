/*
 * Stand-in for a phone's SystemClock.sleep off the main thread. Robolectric's paused clock is one
 * fake clock that every sleep advances at once, so a thread that sleeps in a loop (the freeze
 * watchdog's two seconds) raced it ahead by days between two taps. Registered for every
 * Robolectric start in robolectric.properties: off the main thread a sleep really sleeps and leaves
 * the fake clock alone; on the main thread Robolectric's own sleep stays. Written in Java, since a
 * Kotlin static can't stand in for the static sleep of the shadow it extends.
 */
package com.alvitec.app;

import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** A shadow of SystemClock whose sleeps off the main thread take real time. */
@Implements(SystemClock.class)
public class PhoneSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // As on a phone, an interrupt doesn't cut the sleep short; it is kept for the thread.
        long end = System.nanoTime() + millis * 1_000_000;
        boolean interrupted = false;
        while (System.nanoTime() < end) {
            try {
                Thread.sleep(Math.max(1, (end - System.nanoTime()) / 1_000_000));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
