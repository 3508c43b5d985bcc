/*
 * Detects phones with a TensorFlow Lite detection model that takes UINT8 RGB input. The
 * constructor loads the model and the label list from assets. It checks the input layout, the
 * output count and the shape of the first output, and finds the class index whose label line is
 * "cell phone". Outputs 1 to 3 are bound by position to the classes, scores and count arrays.
 * detect resizes the bitmap to the model's input size, writes one byte per channel, runs inference
 * and scans the reported detections for that class. It returns the best-scoring box and whether
 * any box reached THRESHOLD. Buffers and output arrays are allocated once and reused by every
 * call.
 */
package com.taltavex.core.camerashield;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

/** On-device phone detector for the camera shield. */
public final class PhoneDetector implements AutoCloseable {
    public static final float THRESHOLD = 0.55f;
    public static final float MIN_AREA = 0.008f;

    private final Interpreter interpreter;
    /**
     * One byte per channel: width × height × 3 bytes for a batch of one.
     */
    private final ByteBuffer input;
    private final int width;
    private final int height;
    /**
     * Detection slots per output, taken from the first output's second dimension and limited to
     * 1..1000 by the constructor.
     */
    private final int count;
    private final int phoneIndex;

    private final float[][][] boxes;
    private final float[][] classes;
    private final float[][] scores;
    /**
     * Receives output 3; its first value is read as the number of valid detections.
     */
    private final float[] number = new float[1];
    private final Map<Integer, Object> outputs = new HashMap<>();

    public PhoneDetector(final Context context) throws IOException {
        final Interpreter.Options options = new Interpreter.Options().setNumThreads(2);
        final byte[] model;
        try (InputStream stream = context.getAssets().open("camera-shield/phone-detector.tflite");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[16_384];
            int count;
            while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count);
            model = out.toByteArray();
        }
        final ByteBuffer modelBuffer =
                ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
        modelBuffer.put(model).rewind();
        interpreter = new Interpreter(modelBuffer, options);

        // Expected as [1, height, width, 3], so index 1 is height and index 2 is width.
        final int[] inputShape = interpreter.getInputTensor(0).shape();
        // Each rejection closes the interpreter before throwing, so a failed constructor does not
        // keep native resources.
        if (interpreter.getInputTensor(0).dataType() != org.tensorflow.lite.DataType.UINT8 ||
                inputShape.length != 4 || inputShape[0] != 1 || inputShape[3] != 3 ||
                interpreter.getOutputTensorCount() != 4) {
            interpreter.close();
            throw new IOException("Unsupported detector layout");
        }
        height = inputShape[1];
        width = inputShape[2];
        final int[] boxShape = interpreter.getOutputTensor(0).shape();
        // The 1..1000 limit bounds the sizes of the output arrays allocated below.
        if (boxShape.length != 3 || boxShape[0] != 1 || boxShape[1] < 1 ||
                boxShape[1] > 1_000 || boxShape[2] != 4) {
            interpreter.close();
            throw new IOException("Invalid output layout");
        }
        count = boxShape[1];
        if (interpreter.getOutputTensor(0).dataType() !=
                org.tensorflow.lite.DataType.FLOAT32) {
            interpreter.close();
            throw new IOException("Invalid output layout");
        }
        input = ByteBuffer.allocateDirect(width * height * 3).order(ByteOrder.nativeOrder());
        boxes = new float[1][count][4];
        classes = new float[1][count];
        scores = new float[1][count];
        outputs.put(0, boxes);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, number);

        final List<String> labels;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("camera-shield/labels.txt"), "UTF-8"))) {
            labels = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) labels.add(line.trim());
        } catch (final IOException | RuntimeException error) {
            interpreter.close();
            throw error;
        }
        phoneIndex = labels.indexOf("cell phone");
        if (phoneIndex < 0) {
            interpreter.close();
            throw new IOException("Missing phone label");
        }
    }

    public static final class Result {
        public final boolean phone;
        public final float score;
        public final long inferenceMs;
        public final float top;
        public final float left;
        public final float bottom;
        public final float right;

        Result(final boolean phone, final float score, final long inferenceMs, final float top,
               final float left, final float bottom, final float right) {
            this.phone = phone;
            this.score = score;
            this.inferenceMs = inferenceMs;
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
        }
    }

    public Result detect(final Bitmap bitmap) {
        final long started = SystemClock.elapsedRealtime();
        // createScaledBitmap can return the source bitmap when it already has the target size, so
        // recycling below is skipped in that case to leave the caller's bitmap intact.
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        final int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        input.rewind();
        for (final int pixel : pixels) {
            // The byte cast keeps the low 8 bits of each shift, giving red, green and blue in that
            // order; alpha is dropped.
            input.put((byte) (pixel >> 16));
            input.put((byte) (pixel >> 8));
            input.put((byte) pixel);
        }
        input.rewind();
        if (scaled != bitmap) scaled.recycle();
        interpreter.runForMultipleInputsOutputs(new Object[]{input}, outputs);

        boolean phone = false;
        float best = 0f;
        float bestTop = 0f;
        float bestLeft = 0f;
        float bestBottom = 0f;
        float bestRight = 0f;
        // The reported count is cast to int, raised to 0 and capped at count: 12.0 with 10 slots
        // scans 10, -3 scans none, and NaN casts to 0.
        for (int i = 0; i < Math.min(count, Math.max(0, (int) number[0])); i++) {
            if (!Float.isFinite(classes[0][i])) continue;
            // Class ids arrive as floats and are rounded, so 2.9999 still matches index 3.
            if (Math.round(classes[0][i]) != phoneIndex) continue;
            final float score = scores[0][i];
            final float[] box = boxes[0][i];
            if (!Float.isFinite(box[0]) || !Float.isFinite(box[1]) ||
                    !Float.isFinite(box[2]) || !Float.isFinite(box[3])) continue;
            // Boxes are [top, left, bottom, right]. The area uses coordinates clamped to [0, 1],
            // but the stored best box keeps the raw values.
            final float boxHeight = Math.max(0f, Math.min(1f, box[2]) - Math.max(0f, box[0]));
            final float boxWidth = Math.max(0f, Math.min(1f, box[3]) - Math.max(0f, box[1]));
            if (!Float.isFinite(score) || boxHeight * boxWidth < MIN_AREA) continue;
            // best starts at 0, so a box scoring 0 or less is never chosen; with no qualifying box
            // the Result has score 0 and an all-zero box.
            if (score > best) {
                best = score;
                bestTop = box[0];
                bestLeft = box[1];
                bestBottom = box[2];
                bestRight = box[3];
            }
            if (score >= THRESHOLD) phone = true;
        }
        // inferenceMs also covers scaling and pixel conversion, since started is taken before
        // them.
        return new Result(phone, best, SystemClock.elapsedRealtime() - started,
                bestTop, bestLeft, bestBottom, bestRight);
    }

    @Override public void close() { interpreter.close(); }
}
