// Stand-in for org.webrtc.MediaStreamTrack: plain JVM, no native code.
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum State { LIVE, ENDED }

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile boolean disposed;
  /**
   * The state leaves LIVE only through dispose() or end() here; the library reads it from the
   * native track on each call.
   */
  private volatile State state = State.LIVE;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    checkMediaStreamTrackExists();
    return id;
  }

  public String kind() {
    checkMediaStreamTrackExists();
    return kind;
  }

  public boolean enabled() {
    checkMediaStreamTrackExists();
    return enabled;
  }

  /** Returns true when the enabled state changed, like the native set_enabled. */
  public boolean setEnabled(boolean enable) {
    checkMediaStreamTrackExists();
    boolean changed = enabled != enable;
    enabled = enable;
    if (changed) onEnabledChanged();
    return changed;
  }

  public State state() {
    checkMediaStreamTrackExists();
    return state;
  }

  public void dispose() {
    checkMediaStreamTrackExists();
    disposed = true;
    state = State.ENDED;
  }

  public boolean isDisposed() {
    return disposed;
  }

  void onEnabledChanged() {}

  /** Stand-in: the track's media stopped (remote side gone or connection closed). */
  void end() {
    state = State.ENDED;
  }

  boolean isLiveAndEnabled() {
    return !disposed && enabled && state == State.LIVE;
  }

  String rawId() {
    return id;
  }

  void checkMediaStreamTrackExists() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
  }
}
