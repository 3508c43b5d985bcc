package com.taltavex.core.camerashield;

/**
 * Head bounding box in normalized crop coordinates (0..1, origin at the
 * top-left corner) with an attached detection score.
 */
public final class FaceBox {
  /** Score mínimo, já na escala do sigmoid (0..1). */
  public static final float MIN_SCORE = 0.75f;
  /** Área mínima como fração da área do crop. */
  public static final float MIN_AREA = 0.006f;

  /**
   * Edges are fractions of the crop. top and left are the smaller coordinates.
   */
  public final float score;
  public final float top;
  public final float left;
  public final float bottom;
  public final float right;

  public FaceBox(float score, float top, float left, float bottom, float right) {
    this.score = score;
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  /**
   * NaN, inverted or out-of-crop boxes fail. The area rule is stricter than the side rule:
   * 0.05×0.05 = 0.0025 < 0.006, so a box 0.05 tall needs a width of at least 0.12.
   */
  public boolean credible() {
    return Float.isFinite(score) && Float.isFinite(top) && Float.isFinite(left)
        && Float.isFinite(bottom) && Float.isFinite(right)
        && score >= MIN_SCORE && score <= 1f
        && top >= 0f && left >= 0f && bottom <= 1f && right <= 1f
        && bottom - top >= 0.05f && right - left >= 0.05f
        && area() >= MIN_AREA;
  }

  public float area() {
    return Math.max(0f, bottom - top) * Math.max(0f, right - left);
  }

  public float intersection(FaceBox other) {
    float h = Math.max(0f, Math.min(bottom, other.bottom) - Math.max(top, other.top));
    float w = Math.max(0f, Math.min(right, other.right) - Math.max(left, other.left));
    return h * w;
  }

  public float iou(FaceBox other) {
    float inter = intersection(other);
    float union = area() + other.area() - inter;
    // Two zero-area boxes yield 0 instead of NaN.
    return union > 0f ? inter / union : 0f;
  }

  /**
   * True when both boxes are the same head: the smaller box lies mostly inside
   * the other (over 80% of its area) or the overlap is significant (IoU > 0.30).
   */
  boolean duplicate(FaceBox other) {
    // Containment catches a small box inside a large one that IoU misses. A 0.1×0.1 box inside a
    // 0.4×0.4 box has IoU 0.0625 but containment 1.
    float smaller = Math.min(area(), other.area());
    float containment = smaller > 0f ? intersection(other) / smaller : 0f;
    return iou(other) > 0.30f || containment > 0.80f;
  }
}
