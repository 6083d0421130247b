// Stand-in for org.webrtc.EglBase: plain JVM, no EGL; a context is an opaque handle.
package org.webrtc;

public interface EglBase {
  interface Context {
    long NO_CONTEXT = 0;

    long getNativeEglContext();
  }

  // EGL_RED_SIZE 8, EGL_GREEN_SIZE 8, EGL_BLUE_SIZE 8, EGL_RENDERABLE_TYPE EGL_OPENGL_ES2_BIT, EGL_NONE
  int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3038};

  static EglBase create() {
    return new EglBase14Impl(null, CONFIG_PLAIN);
  }

  static EglBase create(Context sharedContext) {
    return new EglBase14Impl(sharedContext, CONFIG_PLAIN);
  }

  static EglBase create(Context sharedContext, int[] configAttributes) {
    return new EglBase14Impl(sharedContext, configAttributes);
  }

  Context getEglBaseContext();

  void release();
}
