// Stand-in for org.webrtc.MediaConstraints: plain JVM, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof KeyValuePair)) return false;
      KeyValuePair that = (KeyValuePair) other;
      return java.util.Objects.equals(key, that.key) && java.util.Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
      // A null key or value counts as 0 here, whereas the library's KeyValuePair calls hashCode on
      // both and so throws on null.
      return (key == null ? 0 : key.hashCode()) + (value == null ? 0 : value.hashCode());
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  public MediaConstraints() {}

  /** Stand-in helper: the value of key, mandatory first, then optional; null if absent. */
  String find(String key) {
    for (List<KeyValuePair> list : java.util.Arrays.asList(mandatory, optional)) {
      for (KeyValuePair pair : list) {
        if (pair != null && key.equals(pair.getKey())) return pair.getValue();
      }
    }
    return null;
  }

  private static String stringify(List<KeyValuePair> list) {
    StringBuilder builder = new StringBuilder("[");
    for (KeyValuePair pair : list) {
      if (builder.length() > 1) builder.append(", ");
      builder.append(pair);
    }
    return builder.append("]").toString();
  }

  @Override
  public String toString() {
    return "mandatory: " + stringify(mandatory) + ", optional: " + stringify(optional);
  }
}
