// Stand-in for org.webrtc.MediaStream: plain JVM, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new LinkedList<>();
  public final List<VideoTrack> videoTracks = new LinkedList<>();
  private final String id;
  private volatile boolean disposed;

  MediaStream(String id) {
    this.id = id;
  }

  public boolean addTrack(AudioTrack track) {
    checkMediaStreamExists();
    synchronized (this) {
      // A null track gives false here, whereas the library's addTrack dereferences the track and
      // so throws.
      if (track == null || contains(audioTracks, track.rawId())) return false;
      return audioTracks.add(track);
    }
  }

  public boolean addTrack(VideoTrack track) {
    checkMediaStreamExists();
    synchronized (this) {
      if (track == null || contains(videoTracks, track.rawId())) return false;
      return videoTracks.add(track);
    }
  }

  public boolean removeTrack(AudioTrack track) {
    checkMediaStreamExists();
    synchronized (this) {
      return audioTracks.remove(track);
    }
  }

  public boolean removeTrack(VideoTrack track) {
    checkMediaStreamExists();
    synchronized (this) {
      return videoTracks.remove(track);
    }
  }

  public void dispose() {
    checkMediaStreamExists();
    for (AudioTrack track : new ArrayList<>(audioTracks)) {
      removeTrack(track);
      if (!track.isDisposed()) track.dispose();
    }
    for (VideoTrack track : new ArrayList<>(videoTracks)) {
      removeTrack(track);
      if (!track.isDisposed()) track.dispose();
    }
    disposed = true;
  }

  public String getId() {
    checkMediaStreamExists();
    return id;
  }

  @Override
  public String toString() {
    // Reads the id field directly, so this still works after dispose(); the library's toString
    // goes through getId() and throws then.
    return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }

  String rawId() {
    return id;
  }

  boolean isDisposed() {
    return disposed;
  }

  /** Snapshot of the tracks of one kind. */
  synchronized List<MediaStreamTrack> tracks(String kind) {
    return new ArrayList<>(MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? audioTracks : videoTracks);
  }

  void checkMediaStreamExists() {
    if (disposed) throw new IllegalStateException("MediaStream has been disposed.");
  }

  private static boolean contains(List<? extends MediaStreamTrack> tracks, String trackId) {
    for (MediaStreamTrack track : tracks) {
      if (track.rawId().equals(trackId)) return true;
    }
    return false;
  }
}
