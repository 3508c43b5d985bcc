/*
 * Turns per-frame phone scores and boxes into a confirmation. Each call rejects bad timestamps and
 * non-finite or out-of-range values, clamps the box to [0, 1] and decides whether the frame is a
 * strong match. The decision is stored in a five-slot ring of vote timestamps. A strong match far
 * in time or overlap from the previous strong box wipes the ring first. confirmed needs the
 * current frame to match, at least REQUIRED_MATCHES live votes within WINDOW_MS, and a span of
 * MIN_SPAN_MS from the oldest live vote. reset also forgets the last observation time, while
 * clearEvidence keeps it so that ordering checks continue.
 */
package com.taltavex.core.camerashield;

import java.util.Arrays;

/**
 * Time-bound three-of-five confirmation with a bounded spatial grace period.
 * A gap of more than 600 ms starts a new observation gate. Strong candidates
 * whose boxes overlap the previous strong box with an IoU of at least 0.2
 * keep the prior evidence.
 */
public final class PhoneDetectionFilter {
    public static final float MIN_SCORE = 0.55f;
    public static final float MIN_AREA = 0.008f;

    public static final int WINDOW_FRAMES = 5;
    public static final int REQUIRED_MATCHES = 3;
    public static final long WINDOW_MS = 800L;
    public static final long MIN_SPAN_MS = 250L;
    public static final long MAX_GAP_MS = 600L;
    public static final float MIN_IOU = 0.20f;

    /**
     * Each slot holds the timestamp of a matching frame, or -1 for a non-match, an expired vote or
     * a cleared slot.
     */
    private final long[] votes = new long[WINDOW_FRAMES];
    private long lastObservation = -1L;
    private long lastStrong = -1L;
    /**
     * Next slot to overwrite; it wraps modulo WINDOW_FRAMES, so the oldest entry is replaced
     * first.
     */
    private int cursor;
    /**
     * Box of the last strong match, kept for the overlap test; zeroed whenever evidence is
     * cleared.
     */
    private float top;
    private float left;
    private float bottom;
    private float right;

    public PhoneDetectionFilter() {
        reset();
    }

    public Decision observe(
            final long timestamp,
            final float score,
            final float candidateTop,
            final float candidateLeft,
            final float candidateBottom,
            final float candidateRight
    ) {
        // A bad timestamp clears the votes but leaves lastObservation unchanged, so the next valid
        // frame is still ordered against the last good one.
        if (timestamp < 0L || (lastObservation >= 0L && timestamp <= lastObservation)) {
            clearEvidence();
            return new Decision(false, false, 0);
        }
        if (lastObservation >= 0L && timestamp - lastObservation > MAX_GAP_MS) {
            clearEvidence();
        }
        // Recorded before the value checks, so a frame with bad values still advances the clock
        // for ordering and gap tests.
        lastObservation = timestamp;

        if (!Float.isFinite(score) || !Float.isFinite(candidateTop)
                || !Float.isFinite(candidateLeft) || !Float.isFinite(candidateBottom)
                || !Float.isFinite(candidateRight)) {
            clearEvidence();
            return new Decision(false, false, 0);
        }
        // Clamping happens before the score check; a box partly outside the frame is cut to its
        // visible part before the area test.
        final float candidateBoxTop =
                Math.max(0f, Math.min(1f, candidateTop));
        final float candidateBoxLeft =
                Math.max(0f, Math.min(1f, candidateLeft));
        final float candidateBoxBottom =
                Math.max(0f, Math.min(1f, candidateBottom));
        final float candidateBoxRight =
                Math.max(0f, Math.min(1f, candidateRight));

        if (score < 0f || score > 1f) {
            clearEvidence();
            return new Decision(false, false, 0);
        }

        // A strong match needs a score of at least MIN_SCORE and a positive area of at least
        // MIN_AREA: 0.1 × 0.1 = 0.01 passes, 0.08 × 0.09 = 0.0072 fails.
        final boolean matched = score >= MIN_SCORE
                && candidateBoxBottom > candidateBoxTop
                && candidateBoxRight > candidateBoxLeft
                && (candidateBoxBottom - candidateBoxTop)
                * (candidateBoxRight - candidateBoxLeft) >= MIN_AREA;
        if (matched) {
            // The first strong match after a clear also clears, which empties an already empty
            // ring; after that, the box it stores becomes the reference.
            if (lastStrong < 0L || timestamp - lastStrong > MAX_GAP_MS
                    || overlap(candidateBoxTop, candidateBoxLeft,
                    candidateBoxBottom, candidateBoxRight) < MIN_IOU) {
                clearEvidence();
            }
            lastStrong = timestamp;
            top = candidateBoxTop;
            left = candidateBoxLeft;
            bottom = candidateBoxBottom;
            right = candidateBoxRight;
        }
        // A non-match still takes a slot, writing -1 over the oldest vote.
        votes[cursor] = matched ? timestamp : -1L;
        cursor = (cursor + 1) % WINDOW_FRAMES;

        // Counts every live vote anywhere in the ring, not only adjacent ones. For example,
        // matches at 0, 100 and 300 ms with a miss at 200 ms give 3 at 300 ms, a span of 300 ms,
        // and a confirmation.
        int consecutive = 0;
        long firstSeenAt = timestamp;
        for (int i = 0; i < WINDOW_FRAMES; i++) {
            // Expired votes are set to -1 in place, so they stay gone on later calls.
            if (votes[i] >= 0L && timestamp - votes[i] > WINDOW_MS) {
                votes[i] = -1L;
            }
            if (votes[i] >= 0L) {
                consecutive++;
                firstSeenAt = Math.min(firstSeenAt, votes[i]);
            }
        }
        return new Decision(
                matched,
                matched && consecutive >= REQUIRED_MATCHES
                        && timestamp - firstSeenAt >= MIN_SPAN_MS,
                consecutive);
    }

    /**
     * IoU of the candidate against the stored strong box; a zero union returns 0, which counts as
     * no overlap.
     */
    private float overlap(
            final float candidateTop, final float candidateLeft,
            final float candidateBottom, final float candidateRight
    ) {
        final float intersection =
                Math.max(0f, Math.min(bottom, candidateBottom) - Math.max(top, candidateTop))
                        * Math.max(0f, Math.min(right, candidateRight)
                        - Math.max(left, candidateLeft));
        final float union = (bottom - top) * (right - left)
                + (candidateBottom - candidateTop) * (candidateRight - candidateLeft)
                - intersection;
        return union > 0f ? intersection / union : 0f;
    }

    private void clearEvidence() {
        Arrays.fill(votes, -1L);
        cursor = 0;
        lastStrong = -1L;
        top = 0f;
        left = 0f;
        bottom = 0f;
        right = 0f;
    }

    public void reset() {
        lastObservation = -1L;
        clearEvidence();
    }

    /**
     * matches is the number of live votes in the window after expiry, including the current
     * frame's vote.
     */
    public static final class Decision {
        public final boolean candidate;
        public final boolean confirmed;
        public final int matches;

        Decision(final boolean candidate, final boolean confirmed, final int matches) {
            this.candidate = candidate;
            this.confirmed = confirmed;
            this.matches = matches;
        }
    }
}
