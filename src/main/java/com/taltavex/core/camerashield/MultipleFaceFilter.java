/*
 * Confirms that at least two faces stay in view. Each call passes the raw faces through
 * FaceBoxDecoder.suppress, tries to match a pair of them to the pair kept from the previous frame
 * by IoU, and counts matched frames in a run. A Decision is confirmed once the run reaches three
 * frames that span at least SPAN_MS. Fewer than two faces, or a timestamp that is negative or does
 * not increase, resets the track.
 */
package com.taltavex.core.camerashield;

import java.util.List;

/** Geometric, time-bound confirmation for two faces. */
public final class MultipleFaceFilter {
    private static final long MATCH_MS = 600L;
    private static final long SPAN_MS = 250L;
    private static final float MIN_IOU = 0.20f;

    /**
     * The pair chosen in the last accepted frame; both are null after reset, and they are only
     * read when lastSeenAt is set.
     */
    private FaceBox firstTrack;
    private FaceBox secondTrack;
    private long firstSeenAt = -1L;
    private long lastSeenAt = -1L;
    private int consecutive;

    public Decision observe(final long observedAt, final List<FaceBox> rawFaces) {
        final List<FaceBox> faces = FaceBoxDecoder.suppress(rawFaces);
        if (faces.size() < 2) {
            reset();
            return new Decision(false, false, faces.size());
        }
        // A timestamp that is negative or not after the last one still reports a candidate, but it
        // resets the track, so confirmation starts over.
        if (observedAt < 0L || (lastSeenAt >= 0L && observedAt <= lastSeenAt)) {
            reset();
            return new Decision(true, false, faces.size());
        }
        FaceBox currentFirst = null;
        FaceBox currentSecond = null;
        if (lastSeenAt >= 0L && observedAt - lastSeenAt <= MATCH_MS) {
            // Searches ordered pairs (i, j) with i ≠ j. The first pair in list order whose faces
            // overlap the first and second tracks by at least MIN_IOU wins.
            for (int i = 0; i < faces.size() && currentFirst == null; i++) {
                for (int j = 0; j < faces.size(); j++) {
                    if (i == j) continue;
                    if (firstTrack.iou(faces.get(i)) >= MIN_IOU
                            && secondTrack.iou(faces.get(j)) >= MIN_IOU) {
                        currentFirst = faces.get(i);
                        currentSecond = faces.get(j);
                        break;
                    }
                }
            }
        }
        // With no matching pair, a new run starts from the first two faces in the suppressed list.
        if (currentFirst == null) {
            firstSeenAt = observedAt;
            consecutive = 1;
            currentFirst = faces.get(0);
            currentSecond = faces.get(1);
        } else {
            // Capped at 3 so the counter cannot grow without bound. Frames at 0, 150 and 300 ms
            // confirm (span 300 ≥ 250). Frames at 0, 100 and 200 ms do not confirm until a frame
            // at 250 ms or later.
            consecutive = Math.min(3, consecutive + 1);
        }
        firstTrack = currentFirst;
        secondTrack = currentSecond;
        lastSeenAt = observedAt;
        return new Decision(true,
                consecutive >= 3 && observedAt - firstSeenAt >= SPAN_MS,
                faces.size());
    }

    public void reset() {
        firstTrack = null;
        secondTrack = null;
        firstSeenAt = -1L;
        lastSeenAt = -1L;
        consecutive = 0;
    }

    /**
     * candidate means at least two faces remained after suppression, and count is that suppressed
     * number.
     */
    public static final class Decision {
        public final boolean candidate;
        public final boolean confirmed;
        public final int count;

        Decision(final boolean candidate, final boolean confirmed, final int count) {
            this.candidate = candidate;
            this.confirmed = confirmed;
            this.count = count;
        }
    }
}
