/*
 * Runs on-device detection on frames from the front camera, with no preview, and reports the
 * results to a main-thread listener. The constructor starts a worker thread and posts prepare,
 * which builds both detectors, picks a small YUV stream, feeds it into an ImageReader and opens
 * the camera. Each frame then goes to analyze on the worker: it is throttled, converted to a
 * bitmap, rotated, run through the phone and face detectors, and passed through the two
 * confirmation filters. close() may come from the main thread at any time, so the volatile active
 * and pendingOpen flags decide who releases the camera and when the worker may quit.
 */
package com.taltavex.core.camerashield;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/** Camera2 analysis only. This never creates or stores a preview surface. */
public final class CameraShieldAnalyzer implements AutoCloseable {
  /**
   * Both callbacks run on the main looper. onFrame's last two arguments receive the face filter's
   * candidate and confirmed flags, in that order.
   */
  public interface Listener { void onFailure(); void onFrame(long monotonicMs, boolean candidate, boolean confirmed, boolean eligibleFace, boolean duplicateFace); }

  /**
   * At 30 fps (frames about 33 ms apart), only about every fifth frame passes this gap.
   */
  private static final long MIN_INTERVAL_MS = 160;
  /**
   * 921,600 pixels. prepare throws rather than analyze a larger stream.
   */
  private static final int MAX_ANALYSIS_PIXELS = 1280 * 720;
  private final Context context;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final HandlerThread worker = new HandlerThread("raven-camera-shield");
  private final Handler handler;
  private final Listener listener;
  private final int displayDegrees;
  /**
   * Written by prepare before the reader listener is installed, so analyze only sees final values.
   */
  private int sensorOrientation;
  private boolean realtimeTimestamps;
  /**
   * These three are volatile because close() reads them from the main thread while the worker
   * writes them.
   */
  private volatile CameraDevice camera;
  private volatile CameraCaptureSession capture;
  private volatile ImageReader reader;
  private PhoneDetector detector;
  private FaceDetector faces;
  // Touched only on the worker thread.
  private final PhoneDetectionFilter confirmation = new PhoneDetectionFilter();
  private final MultipleFaceFilter faceConfirmation = new MultipleFaceFilter();
  private long lastAnalyzed;
  private volatile boolean active = true;
  /**
   * True from just before openCamera until a device callback fires. While it is set, finishWorker
   * keeps the worker alive so that callback can still run.
   */
  private volatile boolean pendingOpen;

  /**
   * Returns at once. All camera and detector setup happens later on the worker thread.
   */
  public CameraShieldAnalyzer(Context appContext, int displayRotationDegrees, Listener listener) {
    this.context = appContext.getApplicationContext();
    this.listener = listener;
    this.displayDegrees = displayRotationDegrees;
    worker.start();
    handler = new Handler(worker.getLooper());
    handler.post(this::prepare);
  }

  @SuppressLint("MissingPermission")
  private void prepare() {
    try {
      // active is rechecked after each slow step, because close() can run on the main thread in
      // between.
      if (!active) return;
      detector = new PhoneDetector(context);
      faces = new FaceDetector(context);
      if (!active) return;
      CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      String id = null; CameraCharacteristics ch = null;
      // The first front-facing camera in list order is used.
      for (String candidate : manager.getCameraIdList()) {
        CameraCharacteristics c = manager.getCameraCharacteristics(candidate);
        if (Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(c.get(CameraCharacteristics.LENS_FACING))) { id = candidate; ch = c; break; }
      }
      if (id == null || ch == null) throw new IllegalStateException("No front camera");
      Integer orientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
      sensorOrientation = orientation == null ? 0 : orientation;
      // With a realtime source, image timestamps share the elapsedRealtime clock, so analyze can
      // use them directly as monotonic milliseconds.
      realtimeTimestamps = Integer.valueOf(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
          .equals(ch.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE));
      StreamConfigurationMap map = Objects.requireNonNull(ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
      Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
      if (sizes == null || sizes.length == 0) throw new IllegalStateException("No analysis stream");
      // Select only a deliberately small bounded stream.  The preview pipeline has
      // no surface target; this stream exists solely for detector inference.
      Size chosen = Arrays.stream(sizes)
          .filter(s -> s.getWidth() <= 640 && s.getHeight() <= 480)
          .max(Comparator.comparingLong(s -> (long) s.getWidth() * s.getHeight()))
          .orElseGet(() -> Arrays.stream(sizes)
              .min(Comparator.comparingLong(s -> (long) s.getWidth() * s.getHeight())).get());
      if ((long) chosen.getWidth() * chosen.getHeight() > MAX_ANALYSIS_PIXELS) {
        throw new IllegalStateException("Analysis stream too large");
      }
      // Up to three buffered images. analyze uses acquireLatestImage, so older frames are dropped
      // rather than queued.
      ImageReader owned = ImageReader.newInstance(chosen.getWidth(), chosen.getHeight(), ImageFormat.YUV_420_888, 3);
      reader = owned;
      owned.setOnImageAvailableListener(this::analyze, handler);
      if (!active) { owned.close(); return; }
      // Set the flag before asynchronously entering Camera2. If close() races with openCamera(),
      // this thread remains alive until onOpened or onError makes ownership explicit.
      pendingOpen = true;
      if (!active) { pendingOpen = false; return; }
      manager.openCamera(id, new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice device) {
          pendingOpen = false;
          camera = device;
          // A close that came during the open left this device to us, and pendingOpen is now
          // false, so finishWorker can quit the thread.
          if (!active) { device.close(); finishWorker(); return; }
          try {
            device.createCaptureSession(Collections.singletonList(owned.getSurface()), new CameraCaptureSession.StateCallback() {
              @Override public void onConfigured(CameraCaptureSession session) {
                capture = session;
                if (!active) { session.close(); return; }
                try {
                  // The only target is the reader surface, so nothing is ever drawn on screen.
                  CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                  request.addTarget(owned.getSurface());
                  request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                  session.setRepeatingRequest(request.build(), null, handler);
                } catch (Exception error) { fail(); }
              }
              @Override public void onConfigureFailed(CameraCaptureSession session) { session.close(); fail(); }
            }, handler);
          } catch (Exception error) { fail(); }
        }
        // Once closed, the worker is finished here because this callback was what kept it alive.
        @Override public void onDisconnected(CameraDevice device) { pendingOpen = false; device.close(); if (active) fail(); else finishWorker(); }
        @Override public void onError(CameraDevice device, int error) { pendingOpen = false; device.close(); if (active) fail(); else finishWorker(); }
      }, handler);
    } catch (Exception | LinkageError error) { pendingOpen = false; fail(); }
    finally { if (!active) disposeOnWorker(); }
  }

  private void analyze(ImageReader source) {
    Image image = null; Bitmap bitmap = null; Bitmap rotated = null;
    try {
      image = source.acquireLatestImage();
      // An image that is acquired but skipped is still closed by the finally block, which returns
      // its buffer to the reader.
      if (image == null || !active) return;
      long now = SystemClock.elapsedRealtime();
      if (now - lastAnalyzed < MIN_INTERVAL_MS) return;
      lastAnalyzed = now;
      // Nanoseconds to milliseconds, for example 5,000,000,000 ns becomes 5000 ms.
      long when = realtimeTimestamps ? image.getTimestamp() / 1_000_000L : now;
      bitmap = toBitmap(image);
      // The image is closed right after conversion, so the reader gets its buffer back before the
      // slower inference runs.
      image.close(); image = null;
      // Example: sensor 270 plus display 90 gives 360 % 360 = 0, meaning no rotation.
      Matrix matrix = new Matrix(); matrix.postRotate((sensorOrientation + displayDegrees) % 360);
      rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      PhoneDetector.Result result = detector.detect(rotated);
      // Both filters are fed in frame order on this one thread, with the same timestamp.
      PhoneDetectionFilter.Decision decision = confirmation.observe(when, result.score,
          result.top, result.left, result.bottom, result.right);
      // Face detector: same thread and lifecycle.
      MultipleFaceFilter.Decision faceDecision = faceConfirmation.observe(when, faces.detect(rotated));
      // active is checked again at delivery, so frames queued before close() are not reported.
      ui.post(() -> { if (active) listener.onFrame(when, decision.candidate, decision.confirmed,
          faceDecision.candidate, faceDecision.confirmed); });
    } catch (Exception | LinkageError error) {
      fail();
    } finally {
      if (image != null) image.close();
      // createBitmap can return its source unchanged, and this guard keeps that bitmap from being
      // recycled twice.
      if (rotated != null && rotated != bitmap) rotated.recycle();
      if (bitmap != null) bitmap.recycle();
    }
  }

  /**
   * onFailure fires at most once, because close() clears active before any later posted failure
   * runs.
   */
  private void fail() { ui.post(() -> { if (active) { listener.onFailure(); close(); } }); }

  /**
   * Calling it again does nothing. The camera is closed on the caller's thread, while the reader
   * and detectors are released later on the worker, which also uses them.
   */
  @Override public void close() {
    if (!active) return;
    active = false;
    closeCamera();
    handler.post(this::finishWorker);
  }

  /**
   * It runs on the worker, so it never disposes detectors while analyze is using them.
   */
  private void finishWorker() {
    disposeOnWorker();
    // A pending open keeps the worker alive for the camera callback.
    if (!pendingOpen) worker.quitSafely();
  }

  private void closeCamera() {
    try {
      CameraCaptureSession session = capture; if (session != null) session.close();
    } catch (Exception ignored) {}
    try {
      CameraDevice owned = camera; if (owned != null) owned.close();
    } catch (Exception ignored) {}
  }

  /**
   * Each release is guarded on its own, so one failure does not stop the rest.
   */
  private void disposeOnWorker() {
    closeCamera();
    try {
      ImageReader owned = reader; if (owned != null) owned.close();
    } catch (Exception ignored) {}
    reader = null;
    try {
      if (detector != null) detector.close();
    } catch (Exception ignored) {}
    detector = null;
    try {
      if (faces != null) faces.close();
    } catch (Exception ignored) {}
    faces = null;
  }

  /**
   * Integer BT.601 limited-range YUV-to-RGB conversion. Chroma is sampled once per 2x2 block,
   * using each plane's row and pixel strides. Example: Y=235 with U=V=128 gives (219*298+128)>>8 =
   * 255, which is white.
   */
  private static Bitmap toBitmap(Image image) {
    int w = image.getWidth(), h = image.getHeight();
    int[] pixels = new int[w * h];
    Image.Plane[] planes = image.getPlanes();
    ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
    // Reads are absolute, offset from each buffer's current position, so the buffer positions are
    // left untouched.
    int yBase = y.position(), uBase = u.position(), vBase = v.position();
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        int yy = (y.get(yBase + row * planes[0].getRowStride() + col * planes[0].getPixelStride()) & 0xff) - 16;
        int uu = (u.get(uBase + (row / 2) * planes[1].getRowStride() + (col / 2) * planes[1].getPixelStride()) & 0xff) - 128;
        int vv = (v.get(vBase + (row / 2) * planes[2].getRowStride() + (col / 2) * planes[2].getPixelStride()) & 0xff) - 128;
        int y1 = Math.max(0, yy) * 298;
        int r = (y1 + 409 * vv + 128) >> 8;
        int g = (y1 - 100 * uu - 208 * vv + 128) >> 8;
        int b = (y1 + 516 * uu + 128) >> 8;
        pixels[row * w + col] = 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
      }
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
  }

  private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }
}
