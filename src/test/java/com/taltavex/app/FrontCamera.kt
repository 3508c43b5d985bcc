package com.taltavex.app

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The device's part for the camera shield, a stand-in for a phone's front camera: Robolectric's camera2
 * has cameras but no frames. A front camera with one 640x480 YUV stream, and (registered in
 * robolectric.properties) a capture session whose repeating request posts a frame into each of its
 * target surfaces every 100 ms of the main looper's clock until the session closes, and the planes of
 * such a frame: an even grey picture.
 */
internal fun addFrontCamera(context: Context) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).build(),
        )
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
}

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class FrameCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Volatile private var closed = false

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        listener: CameraCaptureSession.CaptureCallback?,
        handler: Handler?,
    ): Int {
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                if (closed) return
                request.targets.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
                main.postDelayed(this, 100)
            }
        })
        return 1
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage")
class FrameImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var image: Image

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val (width, height) = image.width to image.height
        return arrayOf(plane(width, height), plane(width / 2, height / 2), plane(width / 2, height / 2))
    }

    private fun plane(width: Int, height: Int) = object : Image.Plane() {
        private val buffer = ByteBuffer.wrap(ByteArray(width * height) { 128.toByte() })
        override fun getRowStride() = width
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }
}
