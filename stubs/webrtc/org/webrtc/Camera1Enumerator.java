// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

import android.hardware.Camera;

/** The cameras the old camera API reports, named "Camera <index>, Facing <front|back>". */
@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {}

  @Override
  public String[] getDeviceNames() {
    int count = Camera.getNumberOfCameras();
    String[] names = new String[count];
    for (int index = 0; index < count; index++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(index, info);
      String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
      names[index] = "Camera " + index + ", Facing " + facing;
    }
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return deviceName.endsWith(", Facing front");
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return deviceName.endsWith(", Facing back");
  }

  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(this, deviceName);
  }
}
