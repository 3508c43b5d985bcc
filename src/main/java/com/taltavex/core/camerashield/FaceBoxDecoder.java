package com.taltavex.core.camerashield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Camada pura da saída bruta do detector de rostos para head boxes:
 * regeneração das 896 âncoras (strides 8/16, duas e seis âncoras por
 * célula), sigmoid dos scores, decodificação das saídas do regressor,
 * desfazer o contain-fit da imagem de entrada e filtragem por
 * `FaceBox.credible`, seguida da supressão de duplicatas.
 */
public final class FaceBoxDecoder {
  /** Lado da entrada do modelo em pixels. */
  public static final int SIZE = 128;

  /** Contagem total das âncoras de stride 8 e stride 16. */
  public static final int BOXES = (SIZE / 8) * (SIZE / 8) * 2 + (SIZE / 16) * (SIZE / 16) * 6;

  /**
   * Built once at class load, in model output order: stride 8 first, row by row, each center
   * repeated per anchor in its cell.
   */
  private static final float[][] ANCHORS = anchors();

  private FaceBoxDecoder() {}

  /** Com entrada 128×128 esses dois níveis produzem 896 âncoras. */
  private static float[][] anchors() {
    float[][] all = new float[BOXES][2];
    int index = 0;
    int[] strides = {8, 16};
    int[] perCell = {2, 6};
    for (int layer = 0; layer < 2; layer++) {
      int cells = SIZE / strides[layer];
      for (int y = 0; y < cells; y++) {
        for (int x = 0; x < cells; x++) {
          for (int n = 0; n < perCell[layer]; n++) {
            // For example, the first stride-8 cell (16 cells per side) has its center at 0.03125.
            all[index][0] = (x + 0.5f) / cells;
            all[index][1] = (y + 0.5f) / cells;
            index++;
          }
        }
      }
    }
    if (index != BOXES) throw new IllegalStateException("Anchor layout changed");
    return all;
  }

  /**
   * Decodifica as saídas do regressor [896][16] e os scores em logit [896]
   * no espaço do conteúdo do crop. `contentLeft/Top/Width/Height` é o
   * retângulo de conteúdo do contain-fit dentro da imagem 128×128. Scores
   * abaixo de `MIN_SCORE` são descartados antes da decodificação, e cada
   * aresta é clampada a 0..1.
   */
  public static List<FaceBox> decode(float[][] boxes, float[] scores,
      float contentLeft, float contentTop, float contentWidth, float contentHeight) {
    // A NaN fails `> 0`, which is why the width and height tests are negated.
    if (boxes.length != BOXES || scores.length != BOXES
        || !(contentWidth > 0f) || !(contentHeight > 0f)
        || !Float.isFinite(contentWidth) || !Float.isFinite(contentHeight)
        || !Float.isFinite(contentLeft) || !Float.isFinite(contentTop)) {
      throw new IllegalArgumentException("Invalid face output layout");
    }
    ArrayList<FaceBox> faces = new ArrayList<>();
    for (int i = 0; i < BOXES; i++) {
      float[] t = boxes[i];
      // Every row's length is checked, even rows later skipped by score.
      if (t.length != 16) throw new IllegalArgumentException("Invalid face coordinates");
      if (!Float.isFinite(scores[i])) continue;
      // The clamp bounds the exp input. MIN_SCORE 0.75 equals a logit of ln 3 ≈ 1.10.
      float logit = Math.max(-100f, Math.min(100f, scores[i]));
      float score = (float) (1.0 / (1.0 + Math.exp(-logit)));
      // Rejeita por score antes de ler o bloco de coordenadas.
      if (score < FaceBox.MIN_SCORE) continue;
      if (!Float.isFinite(t[0]) || !Float.isFinite(t[1]) || !Float.isFinite(t[2])
          || !Float.isFinite(t[3]) || t[2] <= 0f || t[3] <= 0f) continue;
      // Offsets are in input pixels, so t[0]=16 shifts the center by 0.125. Only the first four of
      // the 16 values are used.
      float cx = t[0] / SIZE + ANCHORS[i][0];
      float cy = t[1] / SIZE + ANCHORS[i][1];
      float w = t[2] / SIZE;
      float h = t[3] / SIZE;
      // Retira o contain-fit (inverso do mapeamento pad-resize).
      cx = (cx - contentLeft) / contentWidth;
      cy = (cy - contentTop) / contentHeight;
      w = w / contentWidth;
      h = h / contentHeight;
      FaceBox face = new FaceBox(score,
          clamp(cy - h / 2f), clamp(cx - w / 2f),
          clamp(cy + h / 2f), clamp(cx + w / 2f));
      // Descarta caixas que perderam mais da metade da área bruta no clamp.
      if (face.credible() && face.area() / (w * h) >= 0.50f) {
        faces.add(face);
      }
    }
    return suppress(faces);
  }

  private static float clamp(float value) {
    return Math.max(0f, Math.min(1f, value));
  }

  /**
   * Supressão não-máxima com média das coordenadas ponderada pelo score,
   * em ordem decrescente de score; no máximo 10 rostos.
   */
  public static List<FaceBox> suppress(List<FaceBox> faces) {
    // The method is public, so input is re-vetted and null entries are skipped.
    ArrayList<FaceBox> candidates = new ArrayList<>();
    for (FaceBox face : faces) {
      if (face != null && face.credible()) candidates.add(face);
    }
    candidates.sort((a, b) -> Float.compare(b.score, a.score));
    ArrayList<FaceBox> kept = new ArrayList<>();
    // Candidates still left after ten faces are discarded.
    while (!candidates.isEmpty() && kept.size() < 10) {
      FaceBox anchor = candidates.remove(0);
      float totalScore = anchor.score;
      float top = anchor.top * totalScore;
      float left = anchor.left * totalScore;
      float bottom = anchor.bottom * totalScore;
      float right = anchor.right * totalScore;
      Iterator<FaceBox> iterator = candidates.iterator();
      while (iterator.hasNext()) {
        FaceBox face = iterator.next();
        if (!anchor.duplicate(face)) continue;
        totalScore += face.score;
        top += face.top * face.score;
        left += face.left * face.score;
        bottom += face.bottom * face.score;
        right += face.right * face.score;
        iterator.remove();
      }
      // The score stays the anchor's, but edges are a score-weighted mean. For example, 0.9 at top
      // 0.2 plus 0.8 at top 0.3 gives (0.18+0.24)/1.7 ≈ 0.247.
      kept.add(new FaceBox(anchor.score,
          top / totalScore, left / totalScore, bottom / totalScore, right / totalScore));
    }
    return Collections.unmodifiableList(kept);
  }
}
