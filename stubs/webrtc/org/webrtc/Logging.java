// Stand-in for org.webrtc.Logging: plain JVM, no native code; lines go only to the injected Loggable.
package org.webrtc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * With no Loggable injected every message is dropped, where the real class falls back to native or
 * its own logger; the native logging setup methods are absent.
 */
public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Loggable loggable;
  private static volatile Severity loggableSeverity = Severity.LS_NONE;

  public Logging() {}

  static void injectLoggable(Loggable injected, Severity severity) {
    if (injected != null) {
      loggableSeverity = severity == null ? Severity.LS_NONE : severity;
      loggable = injected;
    }
  }

  static void deleteInjectedLoggable() {
    loggable = null;
  }

  public static void log(Severity severity, String tag, String message) {
    if (tag == null || message == null) {
      throw new IllegalArgumentException("Logging tag or message may not be null.");
    }
    Loggable target = loggable;
    if (target == null || severity.ordinal() < loggableSeverity.ordinal()) return;
    target.onLogMessage(message, severity, tag);
  }

  public static void d(String tag, String message) {
    log(Severity.LS_INFO, tag, message);
  }

  public static void e(String tag, String message) {
    log(Severity.LS_ERROR, tag, message);
  }

  public static void w(String tag, String message) {
    log(Severity.LS_WARNING, tag, message);
  }

  public static void e(String tag, String message, Throwable e) {
    log(Severity.LS_ERROR, tag, message + "\n" + stackTrace(e));
  }

  public static void w(String tag, String message, Throwable e) {
    log(Severity.LS_WARNING, tag, message + "\n" + stackTrace(e));
  }

  public static void v(String tag, String message) {
    log(Severity.LS_VERBOSE, tag, message);
  }

  private static String stackTrace(Throwable e) {
    if (e == null) return "";
    StringWriter out = new StringWriter();
    e.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
