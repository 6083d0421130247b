// Stand-in for org.webrtc.SessionDescription: plain JVM, no native code.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
  public enum Type {
    /**
     * The real enum also has PRANSWER.
     */
    OFFER, ANSWER;

    public String canonicalForm() {
      return name().toLowerCase(Locale.US);
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
