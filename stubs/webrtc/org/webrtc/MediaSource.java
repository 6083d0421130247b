// Stand-in for org.webrtc.MediaSource: plain JVM, no native code; like the real one, calls after dispose() throw.
package org.webrtc;

public class MediaSource {
  public enum State { INITIALIZING, LIVE, ENDED, MUTED }

  private volatile State state = State.LIVE;
  private volatile boolean disposed;

  MediaSource() {}

  public State state() {
    checkMediaSourceExists();
    return state;
  }

  public void dispose() {
    checkMediaSourceExists();
    disposed = true;
    state = State.ENDED;
  }

  void setState(State state) {
    if (!disposed) this.state = state;
  }

  boolean isDisposed() {
    return disposed;
  }

  void checkMediaSourceExists() {
    if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
  }
}
