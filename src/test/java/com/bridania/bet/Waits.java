package com.bridania.bet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        playUntil(condition, 10000);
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

    /** Runs the main looper along the wall clock until the condition holds, for at most the given time. */
    public static void playUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        for (long waited = 0; !condition.getAsBoolean(); waited += 10) {
            if (waited > maxMillis) {
                throw new AssertionError("timed out");
            }
            play(10);
        }
    }
}
