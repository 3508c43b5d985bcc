/*
 * Decides whether protected content may be shown, starting inactive and hidden. begin activates
 * it. Each observe records the frame time and then does one of three things: forces hiding on a
 * confirmed phone or multiple faces, clears the clean timer on a candidate, or starts the clean
 * timer on a clear frame. Only reveal sets hidden to false, and only when the last frame is within
 * STALE_MS and the clean run has lasted CLEAN_MS. tick and mayReveal hide again on stale or
 * backward time; stop, or an observe timestamp that goes backward, deactivates until the next
 * begin.
 */
package com.taltavex.core.camerashield;

/** Stateful fail-closed policy with a mandatory observation-then-clean gate. */
public final class ShieldPolicy {
    public static final long STALE_MS = 1000L;
    public static final long CLEAN_MS = 1200L;

    public enum Reason {
        STARTING, CHECKING_PHONE, PHONE, CHECKING_FACES, MULTIPLE_FACES,
        CLEAR, STALE, MANUAL, STOPPED, ERROR
    }

    private boolean active;
    private boolean hidden = true;
    private long lastFrame = -1L;
    private long cleanSince = -1L;
    private Reason reason = Reason.STOPPED;

    public void begin() {
        active = true;
        hidden = true;
        cleanSince = -1L;
        lastFrame = -1L;
        reason = Reason.STARTING;
    }

    public void observe(final long timestamp, final boolean phone) {
        // A single flag counts as both candidate and confirmed, so a true value hides at once.
        observe(timestamp, phone, phone);
    }

    /** A candidate alone does not cover, but it restarts the clean period. */
    public void observe(final long timestamp, final boolean phoneCandidate,
                        final boolean phoneConfirmed) {
        observe(timestamp, phoneCandidate, phoneConfirmed, false, false);
    }

    public void observe(
            final long timestamp,
            final boolean phoneCandidate,
            final boolean phoneConfirmed,
            final boolean multipleFacesCandidate,
            final boolean multipleFacesConfirmed
    ) {
        if (!active) return;
        // Equal timestamps are accepted; a backward one stops the policy with ERROR, and later
        // observe calls are ignored until begin.
        if (timestamp < 0L || (lastFrame >= 0L && timestamp < lastFrame)) {
            stop(Reason.ERROR);
            return;
        }
        // A gap over STALE_MS hides and drops the clean timer before the current frame is judged.
        if (lastFrame >= 0L && timestamp - lastFrame > STALE_MS) {
            hidden = true;
            cleanSince = -1L;
        }
        lastFrame = timestamp;
        // Confirmed phone wins over faces, and any confirmation wins over candidates; a candidate
        // restarts the clean period without hiding.
        if (phoneConfirmed) {
            hidden = true;
            cleanSince = -1L;
            reason = Reason.PHONE;
        } else if (multipleFacesConfirmed) {
            hidden = true;
            cleanSince = -1L;
            reason = Reason.MULTIPLE_FACES;
        } else if (multipleFacesCandidate) {
            cleanSince = -1L;
            // The reason changes only while hidden, so a revealed screen keeps its previous
            // reason.
            if (hidden) reason = Reason.CHECKING_FACES;
        } else if (phoneCandidate) {
            cleanSince = -1L;
            if (hidden) reason = Reason.CHECKING_PHONE;
        } else {
            // Set only on the first clean frame of a run, so later clean frames do not move the
            // start.
            if (cleanSince < 0L) cleanSince = timestamp;
            if (hidden) reason = Reason.CLEAR;
        }
    }

    public void tick(final long now) {
        // Hides on a stale frame or a clock that is behind the last frame, but leaves the policy
        // active.
        if (active && lastFrame >= 0L && (now < lastFrame || now - lastFrame > STALE_MS)) {
            hidden = true;
            cleanSince = -1L;
            reason = Reason.STALE;
        }
    }

    public boolean mayReveal(final long now) {
        tick(now);
        // Example: clean frames from 1000 ms every 100 ms, last frame at 2200 ms, now 2200 ms
        // gives 1200 ≥ CLEAN_MS, so reveal is allowed.
        return active && lastFrame >= 0L && now >= lastFrame && now - lastFrame <= STALE_MS &&
                cleanSince >= 0L && now - cleanSince >= CLEAN_MS;
    }

    public boolean reveal(final long now) {
        if (!mayReveal(now)) return false;
        hidden = false;
        return true;
    }

    /**
     * cleanSince is kept, so reveal can succeed right after a manual cover if the clean run
     * already qualifies.
     */
    public void cover() {
        hidden = true;
        reason = Reason.MANUAL;
    }

    public void stop(final Reason why) {
        active = false;
        hidden = true;
        cleanSince = -1L;
        lastFrame = -1L;
        reason = why;
    }

    public boolean hidden() { return hidden; }
    public boolean active() { return active; }
    public Reason reason() { return reason; }
}
