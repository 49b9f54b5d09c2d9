package me.fortress.fortresscore.ai;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sliding-window rate limiter + daily budget tracker for Gemini API calls.
 *
 * Two independent limits are enforced simultaneously:
 *  1. Per-minute sliding window  — protects against burst / queue spikes.
 *  2. Per-day budget             — tracks cumulative calls since last UTC midnight
 *                                  and gates ALL category calls once the daily cap is hit.
 *
 * When either limit is hit, callers receive false from tryAcquire().
 */
public class AIRateLimiter {

    // Per-minute sliding window
    private final int maxPerMinute;
    /**
     * Holds call times in epoch milliseconds, oldest first. It is only touched inside the
     * synchronized methods.
     */
    private final Deque<Long> window = new ArrayDeque<>();
    /**
     * Informational only; tryAcquire never reads this counter.
     */
    private final AtomicInteger queued = new AtomicInteger(0);

    // Per-day budget
    private final int maxPerDay;
    /**
     * Holds the start of the current UTC day. A later midnight than this value marks a day
     * rollover.
     */
    private final AtomicLong dayResetMs = new AtomicLong(todayMidnightUtcMs());
    private final AtomicLong dayCalls   = new AtomicLong(0);

    /**
     * Single-arg constructor; the daily cap defaults to 1400.
     */
    public AIRateLimiter(int maxPerMinute) {
        this(maxPerMinute, 1400);
    }

    /**
     * Full constructor — prefer this and pass config values.
     *
     * @param maxPerMinute maximum calls in any 60-second window
     * @param maxPerDay    maximum calls per UTC day
     */
    public AIRateLimiter(int maxPerMinute, int maxPerDay) {
        this.maxPerMinute = maxPerMinute;
        this.maxPerDay    = maxPerDay;
    }

    // ── Acquire ───────────────────────────────────────────────────────────────

    /**
     * Try to acquire a call slot.
     *
     * Returns true and records the call if:
     *  - daily budget is not yet exhausted, AND
     *  - the per-minute window has capacity.
     *
     * Returns false if either limit is hit. Callers should route to the offline fallback.
     */
    public synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();

        // Reset daily counter at UTC midnight
        if (todayMidnightUtcMs() > dayResetMs.get()) {
            // Rollover happens lazily, on the first call after midnight, not on a timer.
            dayResetMs.set(todayMidnightUtcMs());
            dayCalls.set(0);
        }

        // ── Daily budget check ────────────────────────────────────────────────
        if (dayCalls.get() >= maxPerDay) return false;

        // ── Per-minute sliding window check ──────────────────────────────────
        long cutoff = now - 60_000L;
        // The comparison is strict, so an entry exactly 60,000 ms old still counts. With
        // maxPerMinute 10 and the tenth call at t, the next call is allowed at t + 60,001.
        while (!window.isEmpty() && window.peekFirst() < cutoff) {
            window.pollFirst();
        }
        // A refused call records nothing in either limit, so rejections never use up daily budget.
        if (window.size() >= maxPerMinute) return false;

        // ── Record and allow ─────────────────────────────────────────────────
        window.addLast(now);
        // This is the only place dayCalls grows. It counts granted slots, not completed API calls.
        dayCalls.incrementAndGet();
        return true;
    }

    // ── Daily budget queries ──────────────────────────────────────────────────

    /** True if the daily call budget is fully exhausted until the next UTC midnight. */
    public synchronized boolean isDailyBudgetExhausted() {
        // Uses the same lazy rollover as tryAcquire, so the check stays correct after midnight
        // even if no call has been made since.
        if (todayMidnightUtcMs() > dayResetMs.get()) {
            dayResetMs.set(todayMidnightUtcMs());
            dayCalls.set(0);
        }
        return dayCalls.get() >= maxPerDay;
    }

    /** Milliseconds until the daily budget resets at UTC midnight. */
    public long getMsUntilDailyReset() {
        // At 23:00 UTC this returns about 3,600,000.
        return nextMidnightUtcMs() - System.currentTimeMillis();
    }

    /** Number of API calls that have been counted against today's budget. */
    public long getDailyCallCount() { return dayCalls.get(); }

    /** The configured daily call cap. */
    public int getMaxPerDay() { return maxPerDay; }

    /** Number of calls recorded in the last 60 seconds. */
    public synchronized int getCallsInLastMinute() {
        long now = System.currentTimeMillis();
        long cutoff = now - 60_000L;
        while (!window.isEmpty() && window.peekFirst() < cutoff) {
            window.pollFirst();
        }
        return window.size();
    }

    /** Increment the local queue counter (called when an item is enqueued). */
    public void incrementQueued() { queued.incrementAndGet(); }

    /** Decrement the local queue counter (called when an item is done or dropped). */
    public void decrementQueued() { queued.decrementAndGet(); }

    /** Approximate queue depth from the AtomicInteger counter. */
    public int getQueuedCalls() { return queued.get(); }

    /** The configured per-minute limit. */
    public int getMaxPerMinute() { return maxPerMinute; }

    // ── Private helpers ───────────────────────────────────────────────────────

    private static long todayMidnightUtcMs() {
        return LocalDate.now(ZoneOffset.UTC)
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli();
    }

    private static long nextMidnightUtcMs() {
        return LocalDate.now(ZoneOffset.UTC)
                .plusDays(1)
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli();
    }
}
