/*
 * Runs a TensorFlow Lite face model on one bitmap at a time. The constructor loads the model from
 * assets and checks that it has one square RGB float input and two float outputs, then binds each
 * output to a preallocated array by its shape. detect letterboxes the frame into a black SIZE×SIZE
 * square, normalizes each channel to [-1, 1] and runs inference. It then passes the box rows, the
 * flattened scores and the content rectangle, as fractions of the square, to
 * FaceBoxDecoder.decode. Every detect call writes into the same input buffer and output arrays.
 */
package com.taltavex.core.camerashield;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

/** On-device face detection for the camera shield. */
public final class FaceDetector implements AutoCloseable {
    private final Interpreter interpreter;
    /**
     * Holds one SIZE×SIZE RGB image as floats (batch of one), in native byte order, and is
     * refilled on each detect call.
     */
    private final ByteBuffer input =
            ByteBuffer.allocateDirect(FaceBoxDecoder.SIZE * FaceBoxDecoder.SIZE * 3 * Float.BYTES).order(ByteOrder.nativeOrder());
    /**
     * Receives the output tensor whose shape is [1, BOXES, 16]; outputs maps that tensor's index
     * to this array.
     */
    private final float[][][] boxes = new float[1][FaceBoxDecoder.BOXES][16];
    private final float[][][] scores = new float[1][FaceBoxDecoder.BOXES][1];
    /**
     * Flat copy of the single score column, rebuilt after each inference because decode takes a
     * one-dimensional array.
     */
    private final float[] logits = new float[FaceBoxDecoder.BOXES];
    /**
     * Maps output tensor index to the target array; it is filled by matching shapes, so the model
     * may list its two outputs in either order.
     */
    private final Map<Integer, Object> outputs = new HashMap<>();

    public FaceDetector(final Context context) throws IOException {
        final Interpreter.Options options = new Interpreter.Options().setNumThreads(2);
        final byte[] model;
        // Reads the whole model into memory in 16 KB chunks until read returns -1.
        try (InputStream stream = context.getAssets().open("camera-shield/face-detector.tflite");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[16_384];
            int count;
            while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count);
            model = out.toByteArray();
        }
        final ByteBuffer modelBuffer =
                ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
        // Rewinding after put resets the position to 0, so the interpreter sees the model from its
        // first byte.
        modelBuffer.put(model).rewind();
        interpreter = new Interpreter(modelBuffer, options);
        try {
            // Any mismatch here, or in the output loop, falls into the catch below, which closes
            // the native interpreter before rethrowing.
            if (interpreter.getInputTensorCount() != 1 ||
                    interpreter.getOutputTensorCount() != 2 ||
                    interpreter.getInputTensor(0).dataType() != org.tensorflow.lite.DataType.FLOAT32 ||
                    !Arrays.equals(interpreter.getInputTensor(0).shape(), new int[]{1, FaceBoxDecoder.SIZE, FaceBoxDecoder.SIZE, 3}))
                throw new IOException("Unsupported face input layout");
            boolean hasBoxes = false, hasScores = false;
            // Two outputs with the same shape set only one flag, so that model is rejected by the
            // missing-outputs check that follows.
            for (int i = 0; i < 2; i++) {
                final Tensor output = interpreter.getOutputTensor(i);
                if (output.dataType() != org.tensorflow.lite.DataType.FLOAT32)
                    throw new IOException("Unsupported face output type");
                if (Arrays.equals(output.shape(), new int[]{1, FaceBoxDecoder.BOXES, 16})) {
                    outputs.put(i, boxes);
                    hasBoxes = true;
                } else if (Arrays.equals(output.shape(), new int[]{1, FaceBoxDecoder.BOXES, 1})) {
                    outputs.put(i, scores);
                    hasScores = true;
                } else {
                    throw new IOException("Unsupported face output layout");
                }
            }
            if (!hasBoxes || !hasScores) throw new IOException("Missing face outputs");
        } catch (final IOException | RuntimeException error) {
            interpreter.close();
            throw error;
        }
    }

    public List<FaceBox> detect(final Bitmap frame) {
        // Fits the longer side to SIZE. For a 640×480 frame and a SIZE of S, scale is S/640, the
        // scaled size is S × 0.75S, left is 0 and top is 0.125S.
        final float scale = (float) FaceBoxDecoder.SIZE / Math.max(frame.getWidth(), frame.getHeight());
        final float scaledWidth = frame.getWidth() * scale;
        final float scaledHeight = frame.getHeight() * scale;
        final float left = (FaceBoxDecoder.SIZE - scaledWidth) / 2f;
        final float top = (FaceBoxDecoder.SIZE - scaledHeight) / 2f;
        final Bitmap padded = Bitmap.createBitmap(FaceBoxDecoder.SIZE, FaceBoxDecoder.SIZE, Bitmap.Config.ARGB_8888);
        try {
            final Canvas canvas = new Canvas(padded);
            // Fills the padding bands with black, which the normalization below turns into -1 on
            // every channel.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, null, new RectF(left, top, left + scaledWidth,
                    top + scaledHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
            final int[] pixels = new int[FaceBoxDecoder.SIZE * FaceBoxDecoder.SIZE];
            padded.getPixels(pixels, 0, FaceBoxDecoder.SIZE, 0, 0, FaceBoxDecoder.SIZE, FaceBoxDecoder.SIZE);
            input.rewind();
            for (final int pixel : pixels) {
                // Writes R, G and B in that order and drops alpha: 0 becomes -1, 255 becomes 1,
                // and 127.5 would be 0.
                input.putFloat((((pixel >> 16) & 255) / 127.5f) - 1f);
                input.putFloat((((pixel >> 8) & 255) / 127.5f) - 1f);
                input.putFloat(((pixel & 255) / 127.5f) - 1f);
            }
            // The puts leave the position at the end, so the buffer is rewound again before the
            // interpreter reads it.
            input.rewind();
            interpreter.runForMultipleInputsOutputs(new Object[]{input}, outputs);
            for (int i = 0; i < FaceBoxDecoder.BOXES; i++) logits[i] = scores[0][i][0];
            // Passes the content rectangle as fractions of the square; in the 640×480 example
            // these are 0, 0.125, 1 and 0.75.
            return FaceBoxDecoder.decode(boxes[0], logits, left / FaceBoxDecoder.SIZE, top / FaceBoxDecoder.SIZE,
                    scaledWidth / FaceBoxDecoder.SIZE, scaledHeight / FaceBoxDecoder.SIZE);
        } finally {
            // Recycling in finally frees the temporary bitmap even when drawing or inference
            // throws.
            padded.recycle();
        }
    }

    @Override public void close() { interpreter.close(); }
}
