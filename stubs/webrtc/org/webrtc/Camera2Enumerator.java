// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.ArrayList;
import java.util.List;

/** The cameras the camera2 API reports, with their lens facing. */
public class Camera2Enumerator implements CameraEnumerator {
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /** True when every camera is above the LEGACY hardware level, as the native engine requires. */
  public static boolean isSupported(Context context) {
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    if (manager == null) {
      return false;
    }
    try {
      for (String id : manager.getCameraIdList()) {
        Integer level =
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
          return false;
        }
      }
      return true;
    } catch (CameraAccessException | RuntimeException e) {
      return false;
    }
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (CameraAccessException | RuntimeException e) {
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
  }

  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(this, deviceName);
  }

  private int facing(String deviceName) {
    try {
      Integer facing =
          cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing == null ? -1 : facing;
    } catch (CameraAccessException | RuntimeException e) {
      return -1;
    }
  }
}
