package com.bridania.bet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.time.Instant;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, for work that other threads post back to it, or
 * along the wall clock.
 */
public final class Waits {

    private Waits() {
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs the main looper along the wall clock for the given time: a show's flashes are timed
     * on the wall clock, and posted to the main looper.
     */
    public static void play(long millis) throws InterruptedException {
        // Instant.now reads the real clock, which the sandbox's System.currentTimeMillis may not.
        long last = Instant.now().toEpochMilli();
        long end = last + millis;
        while (last < end) {
            Thread.sleep(10);
            long now = Instant.now().toEpochMilli();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
