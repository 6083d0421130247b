// Stand-in for org.webrtc.PeerConnection: plain JVM, no native code, no network; observers are called on a worker thread.
//
// SDP format (CRLF line ends): v=0, then one m-section per media kind (audio first when both are new; the negotiated
// order is kept afterwards), with only the lines the library, the Licode stand-in or this class's parser read:
//   m=audio 9 UDP/TLS/RTP/SAVPF 111 103   |  m=video 9 UDP/TLS/RTP/SAVPF 96 97   (port 0 = rejected)
//   a=setup / a=mid:<0|1> / a=msid:<streamId> <trackId> (each sent track) / a=sendrecv|sendonly|recvonly|inactive
//   a=rtpmap:111 opus/48000/2, a=rtpmap:103 ISAC/16000 | a=rtpmap:96 VP8/90000, a=rtpmap:97 H264/90000
//   a=x-resolution:<w>x<h> (video, when sending: size of the local track's frames, else its adapted format, else 640x480)
//   a=ssrc:<n> cname:<cname> and a=ssrc:<n> msid:<streamId> <trackId> (each sent track)
// Offer: a section per kind with local tracks (send) or OfferToReceiveAudio/Video "true" (mandatory or optional) (recv).
// Answer: the remote offer's m-sections in order with its mids and the codecs above; direction mirrored (sendonly ->
// recvonly, recvonly -> sendonly or inactive, sendrecv stays or becomes recvonly when we send nothing of that kind).
// A remote description's sendonly/sendrecv sections announce tracks by a=msid or a=ssrc .. msid lines: they become a
// remote MediaStream per streamId (onAddStream, onAddTrack); a=x-resolution sizes its video frames (default 640x480).
// Once both descriptions are set and signalling is stable: host candidates per m-section, gathering COMPLETE, ICE
// CHECKING -> CONNECTED. getStats reports ssrc_<n>_send/_recv, bweforvideo and a googCandidatePair from that state.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
  private static final String TAG = "PeerConnection";
  /**
   * Ports here are numbers written into candidates and stats and are never bound. Each instance
   * takes 49152 plus this counter modulo 16000, so a counter of 8005 gives 57157. The library
   * gathers real sockets instead.
   */
  private static final AtomicInteger NEXT_PORT = new AtomicInteger(new Random().nextInt(8000));
  private static final String PROTO = "UDP/TLS/RTP/SAVPF";
  private static final long AUDIO_BYTES_PER_SECOND = 4000; // opus at 32 kbps
  private static final int BITS_PER_PIXEL_DIVISOR = 80;   // ~0.1 bit per pixel per frame

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  /**
   * This enum lacks the library's HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER states.
   */
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onRemoveTrack(RtpReceiver receiver) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    @Deprecated public final String uri;
    public final List<String> urls;
    public final String username;
    public final String password;
    public final String hostname;

    private IceServer(String uri, List<String> urls, String username, String password, String hostname) {
      // Only a null uri and a null password are rejected here. The library's IceServer also
      // rejects null or empty urls, null url entries, and a null username or hostname, and it
      // carries TLS settings this stub lacks.
      if (uri == null) {
        throw new IllegalArgumentException("uri == null || urls == null || urls.isEmpty()");
      }
      if (password == null) throw new IllegalArgumentException("password == null");
      this.uri = uri;
      this.urls = urls;
      this.username = username;
      this.password = password;
      this.hostname = hostname;
    }

    public static Builder builder(String uri) {
      return new Builder(Collections.singletonList(uri));
    }

    @Override
    public String toString() {
      return urls + " [" + username + ":" + password + "] [" + hostname + "]";
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";
      private String hostname = "";

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls.get(0), urls, username, password, hostname);
      }
    }
  }

  /** One parsed m-section. */
  private static final class Section {
    final String kind;
    final int port;
    final List<String> payloads;
    final List<String[]> codecs = new ArrayList<>(); // {payload type, "name/rate[/channels]"}
    final LinkedHashMap<String, String> msids = new LinkedHashMap<>(); // trackId -> streamId
    final Map<String, Long> ssrcs = new HashMap<>(); // trackId -> ssrc
    String mid;
    String direction = "sendrecv";
    int width;
    int height;

    Section(String kind, int port, List<String> payloads) {
      this.kind = kind;
      this.port = port;
      this.payloads = payloads;
    }

    boolean sends() {
      return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly"));
    }

    boolean receives() {
      return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly"));
    }

    String firstCodecName() {
      for (String pt : payloads) {
        for (String[] codec : codecs) if (codec[0].equals(pt)) return codec[1].split("/")[0];
      }
      return "";
    }
  }

  private final Observer observer;
  private final ThreadPoolExecutor worker;
  private final Random random = new Random();
  private final String iceUfrag = randomToken(4);
  private final String cname = randomToken(16);
  private final int localPort = 49152 + NEXT_PORT.getAndIncrement() % 16000;

  // Guarded by "this".
  private final List<MediaStream> localStreams = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private final Map<String, Long> ssrcs = new HashMap<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final Map<VideoTrack, Long> framesAtConnect = new HashMap<>();
  private List<Section> localSections = Collections.emptyList();
  private List<Section> remoteSections = Collections.emptyList();
  private List<String> mediaOrder = Collections.emptyList();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private IceGatheringState iceGatheringState = IceGatheringState.NEW;
  private PeerConnectionState connectionState = PeerConnectionState.NEW;
  private boolean closed;
  private boolean iceStarted;
  private long connectedAtMs;
  private long closedAtMs;

  PeerConnection(Observer observer) {
    this.observer = observer;
    // With core size 0, at most one thread and an unbounded queue, posted tasks run one at a time
    // in submission order. The daemon thread ends after one idle second. The library instead calls
    // observers from its native signaling thread.
    this.worker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
      Thread thread = new Thread(runnable, "PeerConnection-signaling-" + localPort);
      thread.setDaemon(true);
      return thread;
    });
  }

  // ---------------------------------------------------------------- public API

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      String sdp = null;
      synchronized (this) {
        // Only OfferToReceiveAudio and OfferToReceiveVideo are read here, as true in either list
        // and in any letter case. The library's offer options also read keys such as IceRestart.
        if (!closed) sdp = buildOffer(flag(constraints, "OfferToReceiveAudio"), flag(constraints, "OfferToReceiveVideo"));
      }
      if (sdp == null) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      String sdp = null;
      String error = null;
      synchronized (this) {
        if (closed) {
          error = "CreateAnswer called when PeerConnection is closed.";
        } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
          error = "PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.";
        } else {
          // The constraints argument is not read here, and the answer depends only on the stored
          // remote offer and the local tracks. The library passes the constraints on to its native
          // createAnswer.
          sdp = buildAnswer(remoteSections);
        }
      }
      if (error != null) sdpObserver.onCreateFailure(error);
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> applyDescription(sdpObserver, sdp, true));
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> applyDescription(sdpObserver, sdp, false));
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    synchronized (this) {
      // Only the candidate's shape is checked, never its reachability: it needs at least eight
      // space-separated fields after candidate:, and an sdpMid or in-range sdpMLineIndex of the
      // remote description. Accepted candidates are just stored, and the first one becomes the
      // remote side of the reported candidate pair.
      if (closed || candidate == null || candidate.sdp == null || remoteDescription == null) return false;
      String line = candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
      if (!line.startsWith("candidate:") || line.split(" ").length < 8) return false;
      boolean known = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size();
      for (Section section : remoteSections) known |= section.mid.equals(candidate.sdpMid);
      if (!known) return false;
      remoteCandidates.add(candidate);
    }
    Logging.v(TAG, "addIceCandidate: " + candidate.sdp);
    return true;
  }

  public boolean addStream(MediaStream stream) {
    stream.checkMediaStreamExists();
    boolean renegotiate;
    synchronized (this) {
      if (closed) return false;
      for (MediaStream local : localStreams) if (local.rawId().equals(stream.rawId())) return false;
      localStreams.add(stream);
      renegotiate = isNegotiated();
    }
    if (renegotiate) post(observer::onRenegotiationNeeded);
    return true;
  }

  public void removeStream(MediaStream stream) {
    stream.checkMediaStreamExists();
    boolean renegotiate;
    synchronized (this) {
      renegotiate = localStreams.remove(stream) && !closed && isNegotiated();
    }
    if (renegotiate) post(observer::onRenegotiationNeeded);
  }

  /** The legacy stats call: reports derived from this connection's tracks, timing and ICE state. */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    post(() -> {
      StatsReport[] reports;
      synchronized (this) {
        reports = buildStats(track);
      }
      statsObserver.onComplete(reports);
    });
    return true;
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  public synchronized IceConnectionState iceConnectionState() {
    return iceConnectionState;
  }

  public synchronized PeerConnectionState connectionState() {
    return connectionState;
  }

  public synchronized IceGatheringState iceGatheringState() {
    return iceGatheringState;
  }

  public void close() {
    List<MediaStream> remotes;
    synchronized (this) {
      if (closed) return;
      closed = true;
      closedAtMs = System.currentTimeMillis();
      signalingState = SignalingState.CLOSED;
      iceConnectionState = IceConnectionState.CLOSED;
      connectionState = PeerConnectionState.CLOSED;
      remotes = new ArrayList<>(remoteStreams.values());
    }
    for (MediaStream stream : remotes) {
      for (MediaStreamTrack track : stream.tracks(MediaStreamTrack.AUDIO_TRACK_KIND)) track.end();
      for (MediaStreamTrack track : stream.tracks(MediaStreamTrack.VIDEO_TRACK_KIND)) track.end();
    }
    Logging.d(TAG, "close");
    worker.execute(() -> {
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onStandardizedIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
      observer.onSignalingChange(SignalingState.CLOSED);
    });
  }

  public void dispose() {
    close();
    List<MediaStream> locals;
    synchronized (this) {
      locals = new ArrayList<>(localStreams);
      localStreams.clear();
    }
    // Streams already disposed are skipped here. The library's dispose calls dispose on every
    // local stream, which throws for one already disposed.
    for (MediaStream stream : locals) if (!stream.isDisposed()) stream.dispose();
  }

  // ---------------------------------------------------------------- negotiation

  private void applyDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
    String error = null;
    boolean changed = false;
    SignalingState newState = null;
    List<MediaStream> added = new ArrayList<>();
    List<MediaStream> removed = new ArrayList<>();
    List<Object[]> addedTracks = new ArrayList<>();
    List<MediaStreamTrack> removedTracks = new ArrayList<>();
    List<MediaStreamTrack> ended = new ArrayList<>(); // ended outside the lock: ending waits for frame threads
    synchronized (this) {
      String what = sdp == null ? "" : "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm() + " sdp: ";
      if (sdp == null || sdp.type == null) {
        error = "SessionDescription is NULL.";
      } else if (closed) {
        error = what + "Called in wrong state: closed";
      } else {
        List<Section> sections = null;
        try {
          sections = parse(sdp.description);
        } catch (IllegalArgumentException e) {
          error = what + e.getMessage();
        }
        if (error == null) {
          newState = nextState(sdp.type, local);
          if (newState == null) error = what + "Called in wrong state: " + stateName(signalingState);
        }
        if (error == null) {
          if (local) {
            localDescription = sdp;
            localSections = sections;
          } else {
            remoteDescription = sdp;
            remoteSections = sections;
            updateRemoteStreams(sections, added, removed, addedTracks, removedTracks, ended);
          }
          List<String> kinds = new ArrayList<>();
          for (Section section : sections) kinds.add(section.kind);
          mediaOrder = kinds;
          changed = newState != signalingState;
          signalingState = newState;
        }
      }
    }
    for (MediaStreamTrack track : ended) track.end();
    if (error != null) {
      Logging.e(TAG, error);
      sdpObserver.onSetFailure(error);
      return;
    }
    Logging.d(TAG, "set" + (local ? "Local" : "Remote") + "Description " + sdp.type + " -> " + newState);
    if (changed) observer.onSignalingChange(newState);
    for (MediaStreamTrack track : removedTracks) observer.onRemoveTrack(new RtpReceiver(track));
    for (MediaStream stream : removed) observer.onRemoveStream(stream);
    for (MediaStream stream : added) observer.onAddStream(stream);
    for (Object[] trackAndStream : addedTracks) {
      observer.onAddTrack(new RtpReceiver((MediaStreamTrack) trackAndStream[0]), new MediaStream[] {(MediaStream) trackAndStream[1]});
    }
    sdpObserver.onSetSuccess();
    runIceIfReady();
  }

  private SignalingState nextState(SessionDescription.Type type, boolean local) {
    SignalingState s = signalingState;
    switch (type) {
      case OFFER:
        if (local) return s == SignalingState.STABLE || s == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.HAVE_LOCAL_OFFER : null;
        return s == SignalingState.STABLE || s == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.HAVE_REMOTE_OFFER : null;
      case ANSWER:
        if (local) return s == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.STABLE : null;
        return s == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.STABLE : null;
      // Any other type, such as a provisional answer, fails here as a wrong-state error, while the
      // library accepts provisional answers.
      default:
        return null;
    }
  }

  private static String stateName(SignalingState state) {
    return state.name().toLowerCase(Locale.US).replace('_', '-');
  }

  private boolean isNegotiated() {
    return localDescription != null && remoteDescription != null && signalingState == SignalingState.STABLE;
  }

  /** Makes one remote MediaStream per announced streamId with the announced tracks; lists what is gone in ended. */
  private void updateRemoteStreams(List<Section> sections, List<MediaStream> added, List<MediaStream> removed,
      List<Object[]> addedTracks, List<MediaStreamTrack> removedTracks, List<MediaStreamTrack> ended) {
    Map<String, List<Object[]>> announced = new LinkedHashMap<>(); // streamId -> {kind, trackId, section}
    for (Section section : sections) {
      if (!section.sends()) continue;
      for (Map.Entry<String, String> msid : section.msids.entrySet()) {
        announced.computeIfAbsent(msid.getValue(), k -> new ArrayList<>()).add(new Object[] {section.kind, msid.getKey(), section});
      }
    }
    for (Iterator<Map.Entry<String, MediaStream>> it = remoteStreams.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, MediaStream> entry = it.next();
      if (announced.containsKey(entry.getKey())) continue;
      MediaStream stream = entry.getValue();
      ended.addAll(stream.tracks(MediaStreamTrack.AUDIO_TRACK_KIND));
      ended.addAll(stream.tracks(MediaStreamTrack.VIDEO_TRACK_KIND));
      it.remove();
      removed.add(stream);
    }
    for (Map.Entry<String, List<Object[]>> entry : announced.entrySet()) {
      MediaStream stream = remoteStreams.get(entry.getKey());
      boolean isNew = stream == null;
      if (isNew) {
        stream = new MediaStream(entry.getKey());
        remoteStreams.put(entry.getKey(), stream);
        added.add(stream);
      }
      Set<String> wanted = new HashSet<>();
      for (Object[] announcedTrack : entry.getValue()) {
        String kind = (String) announcedTrack[0];
        String trackId = (String) announcedTrack[1];
        Section section = (Section) announcedTrack[2];
        wanted.add(kind + "/" + trackId);
        MediaStreamTrack existing = null;
        for (MediaStreamTrack track : stream.tracks(kind)) if (track.rawId().equals(trackId)) existing = track;
        if (existing instanceof VideoTrack) {
          ((VideoTrack) existing).setRemoteSize(section.width, section.height);
        } else if (existing == null) {
          if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)) {
            VideoTrack track = VideoTrack.createRemote(trackId, section.width, section.height);
            stream.addTrack(track);
            addedTracks.add(new Object[] {track, stream});
          } else if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
            AudioTrack track = new AudioTrack(trackId, null);
            stream.addTrack(track);
            addedTracks.add(new Object[] {track, stream});
          }
        }
      }
      for (String kind : new String[] {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
        for (MediaStreamTrack track : stream.tracks(kind)) {
          if (wanted.contains(kind + "/" + track.rawId())) continue;
          if (track instanceof AudioTrack) stream.removeTrack((AudioTrack) track);
          else stream.removeTrack((VideoTrack) track);
          ended.add(track);
          removedTracks.add(track);
        }
      }
    }
  }

  // ---------------------------------------------------------------- ICE

  private void runIceIfReady() {
    List<Section> sections;
    synchronized (this) {
      if (iceStarted || closed || !isNegotiated()) return;
      iceStarted = true;
      iceGatheringState = IceGatheringState.GATHERING;
      sections = localSections;
    }
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    IceCandidate firstLocal = null;
    for (int index = 0; index < sections.size(); index++) {
      Section section = sections.get(index);
      if (section.port == 0) continue;
      IceCandidate udp = new IceCandidate(section.mid, index, "candidate:1 1 udp 2122260223 127.0.0.1 " + localPort
          + " typ host generation 0 ufrag " + iceUfrag + " network-id 1");
      IceCandidate tcp = new IceCandidate(section.mid, index, "candidate:2 1 tcp 1518280447 127.0.0.1 9"
          + " typ host tcptype active generation 0 ufrag " + iceUfrag + " network-id 1");
      if (firstLocal == null) firstLocal = udp;
      // close() can land between candidates. Checking here and in setIceStates stops the sequence,
      // so no event follows the CLOSED ones.
      if (isClosed()) return;
      observer.onIceCandidate(udp);
      observer.onIceCandidate(tcp);
    }
    if (!setIceStates(IceGatheringState.COMPLETE, IceConnectionState.CHECKING, PeerConnectionState.CONNECTING)) return;
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onStandardizedIceConnectionChange(IceConnectionState.CHECKING);
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    if (firstLocal != null) observer.onSelectedCandidatePairChanged(
        new CandidatePairChangeEvent(firstLocal, remoteCandidate(), 0, "Selected candidate pair", -1));
    if (!setIceStates(IceGatheringState.COMPLETE, IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED)) return;
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onIceConnectionReceivingChange(true);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
    Logging.d(TAG, "ICE connected on 127.0.0.1:" + localPort);
  }

  private synchronized boolean setIceStates(IceGatheringState gathering, IceConnectionState ice, PeerConnectionState pc) {
    if (closed) return false;
    iceGatheringState = gathering;
    iceConnectionState = ice;
    connectionState = pc;
    // Frames forwarded before CONNECTED are recorded per local video track, so buildStats counts
    // only frames sent afterwards. A track added later has no entry and counts from 0.
    if (ice == IceConnectionState.CONNECTED && connectedAtMs == 0) {
      connectedAtMs = System.currentTimeMillis();
      for (MediaStreamTrack track : localTracks(MediaStreamTrack.VIDEO_TRACK_KIND)) {
        framesAtConnect.put((VideoTrack) track, ((VideoTrack) track).getFramesForwarded());
      }
    }
    return true;
  }

  private synchronized boolean isClosed() {
    return closed;
  }

  private synchronized IceCandidate remoteCandidate() {
    if (!remoteCandidates.isEmpty()) return remoteCandidates.get(0);
    // When no remote candidate has been added, a made-up prflx candidate on localPort + 1 serves
    // as the remote end, for example 57158 when localPort is 57157.
    return new IceCandidate(remoteSections.isEmpty() ? "0" : remoteSections.get(0).mid, 0,
        "candidate:3 1 udp 1853824767 127.0.0.1 " + (localPort + 1) + " typ prflx generation 0");
  }

  // ---------------------------------------------------------------- SDP writing

  private String buildOffer(boolean receiveAudio, boolean receiveVideo) {
    List<String> kinds = new ArrayList<>(mediaOrder);
    for (String kind : new String[] {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
      boolean receive = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? receiveAudio : receiveVideo;
      if (!kinds.contains(kind) && (receive || !localTracks(kind).isEmpty())) kinds.add(kind);
    }
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < kinds.size(); i++) {
      String kind = kinds.get(i);
      boolean receive = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? receiveAudio : receiveVideo;
      String mid = i < localSections.size() && localSections.get(i).kind.equals(kind) ? localSections.get(i).mid
          : i < remoteSections.size() && remoteSections.get(i).kind.equals(kind) ? remoteSections.get(i).mid : String.valueOf(i);
      appendSection(body, kind, mid, defaultCodecs(kind), direction(!localTracks(kind).isEmpty(), receive), true);
    }
    return "v=0\r\n" + body;
  }

  private String buildAnswer(List<Section> offer) {
    StringBuilder body = new StringBuilder();
    for (Section remote : offer) {
      List<String[]> codecs = new ArrayList<>();
      for (String pt : remote.payloads) {
        for (String[] codec : remote.codecs) {
          if (codec[0].equals(pt) && isSupported(remote.kind, codec[1])) codecs.add(codec);
        }
      }
      // A rejected offer section, or one with no codec whose name matches opus, ISAC, VP8 or H264,
      // is answered with port 0 and inactive. The library supports a wider codec set.
      if (remote.port == 0 || codecs.isEmpty()) {
        body.append("m=").append(remote.kind).append(" 0 ").append(PROTO).append(' ')
            .append(String.join(" ", remote.payloads)).append("\r\n")
            .append("a=mid:").append(remote.mid).append("\r\na=inactive\r\n");
        continue;
      }
      boolean send = remote.receives() && !localTracks(remote.kind).isEmpty();
      appendSection(body, remote.kind, remote.mid, codecs, direction(send, remote.sends()), false);
    }
    return "v=0\r\n" + body;
  }

  private void appendSection(StringBuilder sb, String kind, String mid, List<String[]> codecs, String direction,
      boolean offer) {
    List<String> payloads = new ArrayList<>();
    for (String[] codec : codecs) payloads.add(codec[0]);
    sb.append("m=").append(kind).append(" 9 ").append(PROTO).append(' ').append(String.join(" ", payloads)).append("\r\n")
        .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
        .append("a=mid:").append(mid).append("\r\n");
    boolean sending = direction.equals("sendrecv") || direction.equals("sendonly");
    List<String[]> sent = new ArrayList<>(); // {streamId, trackId}
    MediaStreamTrack firstTrack = null;
    if (sending) {
      for (MediaStream stream : localStreams) {
        for (MediaStreamTrack track : stream.tracks(kind)) {
          if (track.isDisposed()) continue;
          sent.add(new String[] {stream.rawId(), track.rawId()});
          if (firstTrack == null) firstTrack = track;
        }
      }
    }
    for (String[] msid : sent) sb.append("a=msid:").append(msid[0]).append(' ').append(msid[1]).append("\r\n");
    sb.append("a=").append(direction).append("\r\n");
    for (String[] codec : codecs) sb.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
    if (firstTrack instanceof VideoTrack) {
      int[] size = sentSize((VideoTrack) firstTrack);
      sb.append("a=x-resolution:").append(size[0]).append('x').append(size[1]).append("\r\n");
    }
    for (String[] msid : sent) {
      long ssrc = ssrcFor(msid[1]);
      sb.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n");
      sb.append("a=ssrc:").append(ssrc).append(" msid:").append(msid[0]).append(' ').append(msid[1]).append("\r\n");
    }
  }

  private static int[] sentSize(VideoTrack track) {
    if (track.getLastFrameWidth() > 0 && track.getLastFrameHeight() > 0) {
      return new int[] {track.getLastFrameWidth(), track.getLastFrameHeight()};
    }
    int[] adapted = track.source().getAdaptedOutputFormat();
    if (adapted[0] > 0 && adapted[1] > 0) return new int[] {adapted[0], adapted[1]};
    return new int[] {640, 480};
  }

  private static List<String[]> defaultCodecs(String kind) {
    if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
      return Arrays.asList(new String[] {"111", "opus/48000/2"}, new String[] {"103", "ISAC/16000"});
    }
    return Arrays.asList(new String[] {"96", "VP8/90000"}, new String[] {"97", "H264/90000"});
  }

  private static boolean isSupported(String kind, String codec) {
    String name = codec.split("/")[0];
    for (String[] known : defaultCodecs(kind)) if (known[1].split("/")[0].equalsIgnoreCase(name)) return true;
    return false;
  }

  private static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  private static boolean flag(MediaConstraints constraints, String key) {
    return constraints != null && "true".equalsIgnoreCase(constraints.find(key));
  }

  private List<MediaStreamTrack> localTracks(String kind) {
    List<MediaStreamTrack> tracks = new ArrayList<>();
    for (MediaStream stream : localStreams) {
      for (MediaStreamTrack track : stream.tracks(kind)) if (!track.isDisposed()) tracks.add(track);
    }
    return tracks;
  }

  private long ssrcFor(String trackId) {
    // Masking with 0x7ffffffe keeps the low bit clear, so adding 1 gives an odd value from 1 to
    // 2147483647, never 0. The first call for a track id fixes its value for this connection.
    return ssrcs.computeIfAbsent(trackId, id -> 1 + (random.nextLong() & 0x7ffffffeL));
  }

  // ---------------------------------------------------------------- SDP parsing

  private static List<Section> parse(String sdp) {
    // This is much looser than the library's parser, which also requires session lines such as o=
    // and s=. Here only a leading v=0 and well-formed m= lines are checked, and unknown or
    // malformed attribute lines are skipped.
    if (sdp == null) throw new IllegalArgumentException("Invalid SDP: null");
    String[] lines = sdp.split("\r?\n");
    int first = 0;
    while (first < lines.length && lines[first].trim().isEmpty()) first++;
    if (first == lines.length || !lines[first].trim().equals("v=0")) {
      throw new IllegalArgumentException("Invalid SDP line: expected v=0");
    }
    List<Section> sections = new ArrayList<>();
    Section current = null;
    for (String raw : lines) {
      String line = raw.trim();
      if (line.startsWith("m=")) {
        String[] parts = line.substring(2).split(" +");
        if (parts.length < 4) throw new IllegalArgumentException("Invalid SDP line: " + line);
        int port;
        try {
          port = Integer.parseInt(parts[1].split("/")[0]);
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid SDP line: " + line);
        }
        current = new Section(parts[0], port, new ArrayList<>(Arrays.asList(parts).subList(3, parts.length)));
        current.mid = String.valueOf(sections.size());
        sections.add(current);
      } else if (current == null) {
        continue;
      } else if (line.startsWith("a=mid:")) {
        current.mid = line.substring(6);
      } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
        current.direction = line.substring(2);
      } else if (line.startsWith("a=rtpmap:")) {
        String[] parts = line.substring(9).split(" ", 2);
        if (parts.length == 2) current.codecs.add(new String[] {parts[0], parts[1]});
      } else if (line.startsWith("a=msid:")) {
        String[] parts = line.substring(7).split(" ");
        current.msids.put(parts.length > 1 ? parts[1] : parts[0] + "-" + current.kind, parts[0]);
      } else if (line.startsWith("a=ssrc:")) {
        String[] parts = line.substring(7).split(" ", 2);
        if (parts.length == 2 && parts[1].startsWith("msid:")) {
          String[] ids = parts[1].substring(5).split(" ");
          String trackId = ids.length > 1 ? ids[1] : ids[0] + "-" + current.kind;
          current.msids.putIfAbsent(trackId, ids[0]);
          try {
            current.ssrcs.put(trackId, Long.parseLong(parts[0]));
          } catch (NumberFormatException ignored) {
            // Not a number: the msid still counts, the ssrc is left out.
          }
        }
      } else if (line.startsWith("a=x-resolution:")) {
        String[] size = line.substring(15).split("x");
        try {
          current.width = Integer.parseInt(size[0].trim());
          current.height = Integer.parseInt(size[1].trim());
        } catch (RuntimeException ignored) {
          // Unreadable size: the default frame size stays.
        }
      }
    }
    return sections;
  }

  // ---------------------------------------------------------------- stats

  private StatsReport[] buildStats(MediaStreamTrack filter) {
    long now = System.currentTimeMillis();
    double timestamp = now;
    long end = closed ? closedAtMs : now;
    // After close, closedAtMs caps the elapsed time, so the counters stop growing. Before
    // CONNECTED the elapsed time is 0, so every rate is 0.
    double elapsed = connectedAtMs > 0 ? Math.max(0, end - connectedAtMs) / 1000.0 : 0;
    List<StatsReport> reports = new ArrayList<>();
    long bytesSent = 0;
    long bytesReceived = 0;
    long videoBytesSent = 0;
    long videoBytesReceived = 0;
    long targetBps = 0;
    for (Section section : localSections) {
      if (!section.sends()) continue;
      for (Map.Entry<String, String> msid : section.msids.entrySet()) {
        MediaStreamTrack track = null;
        for (MediaStreamTrack candidate : localTracks(section.kind)) if (candidate.rawId().equals(msid.getKey())) track = candidate;
        // Only tracks named in the last local description that are still undisposed in a local
        // stream are reported. A track added since then has no send report until renegotiation.
        if (track == null || (filter != null && filter != track)) continue;
        long ssrc = ssrcFor(msid.getKey());
        List<StatsReport.Value> values = new ArrayList<>();
        add(values, "ssrc", ssrc);
        add(values, "googTrackId", msid.getKey());
        add(values, "transportId", "Channel-0-1");
        add(values, "mediaType", section.kind);
        add(values, "googCodecName", section.firstCodecName());
        if (track instanceof VideoTrack) {
          VideoTrack video = (VideoTrack) track;
          long frames = Math.max(0, video.getFramesForwarded() - framesAtConnect.getOrDefault(video, 0L));
          int w = video.getLastFrameWidth();
          int h = video.getLastFrameHeight();
          long bytes = frames * Math.max(1, w * h / BITS_PER_PIXEL_DIVISOR);
          long fps = elapsed > 0 ? Math.round(frames / elapsed) : 0;
          add(values, "bytesSent", bytes);
          add(values, "packetsSent", bytes / 1200 + frames);
          add(values, "packetsLost", 0);
          add(values, "framesEncoded", frames);
          add(values, "googFrameWidthInput", w);
          add(values, "googFrameHeightInput", h);
          add(values, "googFrameWidthSent", w);
          add(values, "googFrameHeightSent", h);
          add(values, "googFrameRateInput", fps);
          add(values, "googFrameRateSent", fps);
          add(values, "googRtt", 1);
          bytesSent += bytes;
          videoBytesSent += bytes;
          targetBps += (long) w * h * 8 / BITS_PER_PIXEL_DIVISOR * fps;
        } else {
          // Audio bytes advance by 4000 a second only while the track is live and enabled, but
          // packetsSent counts 50 a second regardless. Over 10 s that gives 40000 bytes and 500
          // packets.
          long bytes = track.isLiveAndEnabled() ? (long) (elapsed * AUDIO_BYTES_PER_SECOND) : 0;
          add(values, "bytesSent", bytes);
          add(values, "packetsSent", (long) (elapsed * 50));
          add(values, "packetsLost", 0);
          add(values, "audioInputLevel", track.isLiveAndEnabled() ? 1200 : 0);
          add(values, "googRtt", 1);
          bytesSent += bytes;
        }
        reports.add(new StatsReport("ssrc_" + ssrc + "_send", "ssrc", timestamp, values.toArray(new StatsReport.Value[0])));
      }
    }
    for (MediaStream stream : remoteStreams.values()) {
      for (String kind : new String[] {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
        for (MediaStreamTrack track : stream.tracks(kind)) {
          if (filter != null && filter != track) continue;
          Section section = null;
          for (Section candidate : remoteSections) if (candidate.kind.equals(kind) && candidate.msids.containsKey(track.rawId())) section = candidate;
          Long remoteSsrc = section == null ? null : section.ssrcs.get(track.rawId());
          long ssrc = remoteSsrc != null ? remoteSsrc : ssrcFor(track.rawId());
          List<StatsReport.Value> values = new ArrayList<>();
          add(values, "ssrc", ssrc);
          add(values, "googTrackId", track.rawId());
          add(values, "transportId", "Channel-0-1");
          add(values, "mediaType", kind);
          add(values, "googCodecName", section == null ? "" : section.firstCodecName());
          if (track instanceof VideoTrack) {
            VideoTrack video = (VideoTrack) track;
            long frames = (long) (elapsed * VideoTrack.REMOTE_FPS);
            int w = video.remoteWidth();
            int h = video.remoteHeight();
            long bytes = frames * (w * h / BITS_PER_PIXEL_DIVISOR);
            boolean flowing = connectedAtMs > 0 && !closed;
            add(values, "bytesReceived", bytes);
            add(values, "packetsReceived", bytes / 1200 + frames);
            add(values, "packetsLost", 0);
            add(values, "framesDecoded", frames);
            add(values, "googFrameWidthReceived", w);
            add(values, "googFrameHeightReceived", h);
            add(values, "googFrameRateReceived", flowing ? VideoTrack.REMOTE_FPS : 0);
            add(values, "googFrameRateDecoded", flowing ? VideoTrack.REMOTE_FPS : 0);
            add(values, "googFrameRateOutput", flowing && video.isLiveAndEnabled() && video.getSinkCount() > 0 ? VideoTrack.REMOTE_FPS : 0);
            bytesReceived += bytes;
            videoBytesReceived += bytes;
          } else {
            long bytes = (long) (elapsed * AUDIO_BYTES_PER_SECOND);
            add(values, "bytesReceived", bytes);
            add(values, "packetsReceived", (long) (elapsed * 50));
            add(values, "packetsLost", 0);
            add(values, "audioOutputLevel", track.isLiveAndEnabled() ? 1200 : 0);
            bytesReceived += bytes;
          }
          reports.add(new StatsReport("ssrc_" + ssrc + "_recv", "ssrc", timestamp, values.toArray(new StatsReport.Value[0])));
        }
      }
    }
    if (filter == null) {
      long actualBps = elapsed > 0 ? (long) (videoBytesSent * 8 / elapsed) : 0;
      long receiveBps = elapsed > 0 ? (long) (videoBytesReceived * 8 / elapsed) : 0;
      boolean connected = iceConnectionState == IceConnectionState.CONNECTED || iceConnectionState == IceConnectionState.COMPLETED;
      List<StatsReport.Value> bwe = new ArrayList<>();
      // While connected, the available bandwidth is at least 300000, or else 1.5 times the
      // measured video rate, so 2764800 bps sent gives 4147200.
      add(bwe, "googAvailableSendBandwidth", connected ? Math.max(300000, actualBps * 3 / 2) : 0);
      add(bwe, "googAvailableReceiveBandwidth", connected ? Math.max(300000, receiveBps * 3 / 2) : 0);
      add(bwe, "googTargetEncBitrate", targetBps);
      add(bwe, "googActualEncBitrate", actualBps);
      add(bwe, "googRetransmitBitrate", 0);
      add(bwe, "googTransmitBitrate", elapsed > 0 ? (long) (bytesSent * 8 / elapsed) : 0);
      add(bwe, "googBucketDelay", 0);
      reports.add(new StatsReport("bweforvideo", "VideoBwe", timestamp, bwe.toArray(new StatsReport.Value[0])));
      if (iceStarted) {
        IceCandidate remote = remoteCandidate();
        String[] remoteParts = (remote.sdp.startsWith("a=") ? remote.sdp.substring(2) : remote.sdp).split(" ");
        List<StatsReport.Value> pair = new ArrayList<>();
        add(pair, "googActiveConnection", connected);
        add(pair, "googReadable", connected);
        add(pair, "googWritable", connected);
        add(pair, "googChannelId", "Channel-0-1");
        add(pair, "googTransportType", "udp");
        add(pair, "googLocalAddress", "127.0.0.1:" + localPort);
        // In the candidate line, index 4 is the address, 5 the port and 7 the type. Accepted
        // candidates have at least eight fields, and the fallback candidate has prflx at index 7.
        // A host type is shown as local.
        add(pair, "googRemoteAddress", remoteParts[4] + ":" + remoteParts[5]);
        add(pair, "googLocalCandidateType", "local");
        add(pair, "googRemoteCandidateType", remoteParts.length > 7 && remoteParts[7].equals("host") ? "local" : remoteParts.length > 7 ? remoteParts[7] : "local");
        add(pair, "bytesSent", bytesSent);
        add(pair, "bytesReceived", bytesReceived);
        add(pair, "packetsSent", bytesSent / 1200);
        add(pair, "googRtt", 1);
        reports.add(new StatsReport("Conn-0-1-0", "googCandidatePair", timestamp, pair.toArray(new StatsReport.Value[0])));
      }
    }
    return reports.toArray(new StatsReport[0]);
  }

  private static void add(List<StatsReport.Value> values, String name, Object value) {
    values.add(new StatsReport.Value(name, String.valueOf(value)));
  }

  // ---------------------------------------------------------------- helpers

  private void post(Runnable task) {
    worker.execute(() -> {
      try {
        // An exception from an observer or task is logged and swallowed, so the worker thread
        // keeps running later tasks.
        task.run();
      } catch (Throwable t) {
        Logging.e(TAG, "Callback failed: " + t, t);
      }
    });
  }

  private String randomToken(int length) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return sb.toString();
  }
}
