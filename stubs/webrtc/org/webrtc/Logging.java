// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** Native log output; the stand-in writes no native log, it only keeps the chosen severity. */
public class Logging {
  public enum Severity {
    LS_VERBOSE,
    LS_INFO,
    LS_WARNING,
    LS_ERROR,
    LS_NONE
  }

  private static volatile Severity severity = Severity.LS_NONE;

  private Logging() {}

  public static void enableLogToDebugOutput(Severity severity) {
    Logging.severity = severity;
  }
}
