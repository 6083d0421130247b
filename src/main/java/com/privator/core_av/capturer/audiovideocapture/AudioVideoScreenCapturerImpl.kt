/*
 * Combines one audio child and one screen-video child under AudioVideoCapturer, which owns the
 * shared stream and tracks their state. Both children write tracks into that stream and report
 * start, pause, resume and error back to this object, whose inherited callbacks count them to
 * decide when the combined capturer changes state.
 */
package com.privator.core_av.capturer.audiovideocapture

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.capturer.audiocapture.AudioCapturerImpl
import com.privator.core_av.capturer.audiocapture.AudioSourceProvider
import com.privator.core_av.capturer.source.CapturerVideoSource
import com.privator.core_av.capturer.source.screen.CapturerScreenVideoImpl
import org.webrtc.ScreenCapturerAndroid

/**
 * Implements an audio and video capturer from screen
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class AudioVideoScreenCapturerImpl(
    activity: AppCompatActivity,
    audioCapturer: AudioSourceProvider? = null,
    videoCapturer: CapturerVideoSource? = null
) : AudioVideoCapturer<AudioVideoScreenCapturerImpl>(activity), AudioVideoScreenCapturer {

    private val audioCapturer: AudioCapturerImpl
    private val screenCapturer: CapturerScreenVideoImpl

    init {
        // The superclass init has already created the stream, so the audio child adds its track
        // there instead of making its own stream.
        this.audioCapturer = AudioCapturerImpl(activity, stream = stream, audioSource = audioCapturer?.audioSource, observer = this)
        // A given video capturer that is not a ScreenCapturerAndroid reaches the child as null.
        this.screenCapturer = CapturerScreenVideoImpl(
            activity,
            stream = stream,
            videoSource = videoCapturer?.videoSource,
            videoCapturer = videoCapturer?.videoCapturer as? ScreenCapturerAndroid,
            observer = this
        )
    }

    /**
     * Audio capturer
     */
    override val childAudioCapturer: AudioCapturerImpl
        get() = audioCapturer
    /**
     * Video capturer
     */
    override val childVideoCapturer: CapturerScreenVideoImpl
        get() = screenCapturer
}
