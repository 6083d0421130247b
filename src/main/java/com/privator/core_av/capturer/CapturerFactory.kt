/*
 * Builds a capturer from an activity and optional video and audio configuration lambdas. A
 * configuration block sets those lambdas, for example from screen(), camera(), application() or
 * default(). create() then runs them on fresh Video and Audio holders, derives an id and picks a
 * PeerConnectionFactory. It makes one local media stream that the video and audio controllers
 * share. The controllers and the observer go to CapturerBuilder, and the result of its b() is cast
 * to the requested type.
 */
package com.privator.core_av.capturer

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import com.privator.core_av.capturer.internal.audio.a as AudioControllerImpl
import com.privator.core_av.capturer.internal.audio.dispatcher.a as AudioFrameDispatcher
import com.privator.core_av.capturer.internal.c as CapturerBuilder
import com.privator.core_av.capturer.internal.video.dispatcher.b as VideoFrameDispatcher
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import org.webrtc.PeerConnectionFactory
import kotlin.reflect.KClass

data class CapturerFactory(
        var context: AppCompatActivity,
        var observer: CapturerObserver<VideoController<*, *>, AudioController>? = null,
        var video: (Video.() -> Unit)?,
        var audio: (Audio.() -> Unit)?
) {
    /**
     * Every property starts as null, so the block must assign video, audio or both, or create()
     * throws.
     */
    constructor(context: AppCompatActivity, block: CapturerFactory.() -> Unit) : this(context, null, null, null) {
        block()
    }

    data class Video(
            var frameProvider: FrameProvider? = null,
            var frameDispatcher: FrameDispatcher? = null
    )

    data class Audio(
            var audioDispatcher: AudioDispatcher? = null
    )

    fun <T : Any> create(clazz: KClass<T>): T {
        /**
         * A null video lambda runs an empty block, which leaves frameProvider null, so no video
         * controller is built.
         */
        val video = (Video().also(video ?: {}))
        /**
         * This local holder always exists; whether audio is built depends on the audio property
         * instead.
         */
        val audio = (Audio().also(audio ?: {}))

        /**
         * The id comes from the frame provider's hash, or from the Audio class hash when only an
         * audio block was set; with neither there is no controller to build, and it throws.
         */
        val capturerId = (video.frameProvider?.hashCode()
                ?: this.audio?.let { Audio::class.java.hashCode() })?.toString()
                ?: throw RuntimeException("You need to specify at least one type of controller")

        /**
         * Camera and screen providers use the shared PrivatorCoreAV factory; any other case builds
         * a new PeerConnectionFactory.
         */
        val peerConnectionFactory = if (video.frameProvider is CameraFrameProvider || video.frameProvider is ScreenFrameProvider)
            (PrivatorCoreAV.instance as PrivatorCoreAV).peerConnectionFactory // in this case we use the peer connection factory to create the mediaStream and the frameProviders/dispatchers
        else PeerConnectionFactory.builder().createPeerConnectionFactory()

        /**
         * The stream name joins the stream's streamId and capturerId, so capturers with different
         * ids get different stream names.
         */
        val localStream = Stream(false).apply { mediaStream = peerConnectionFactory.createLocalMediaStream("mediaStream$streamId$capturerId") }

        /**
         * This is null when no frame provider was set.
         */
        val videoController: VideoController<*, *>? = video.frameProvider?.let { frameProvider ->
            val frameDispatcher = kotlin.runCatching {
                // A supplied dispatcher is used first; otherwise one is built on the shared
                // stream, with the flag true for screen and application providers. runCatching
                // turns any throw, including a null mediaStream, into a null dispatcher.
                video.frameDispatcher ?: VideoFrameDispatcher(capturerId, localStream.mediaStream!!, frameProvider is ScreenFrameProvider || frameProvider is ApplicationFrameProvider, peerConnectionFactory)
            }.getOrNull()

            // The dispatcher passed here may be null.
            VideoController.get(frameProvider, frameDispatcher, localStream)
        }

        /**
         * This tests the constructor's audio lambda, not the local holder, so audio is built only
         * when an audio block was set, even an empty one.
         */
        val audioController: AudioController? = audio.takeIf { this@CapturerFactory.audio != null }?.let {
            // A supplied dispatcher wins; nothing here is caught, so failures propagate to the
            // caller of create().
            val audioDispatcher = audio.audioDispatcher ?: AudioFrameDispatcher(capturerId, localStream.mediaStream!!, peerConnectionFactory)
            AudioControllerImpl(audioDispatcher, localStream)
        }

        /**
         * The cast to T is unchecked under erasure, so a wrong T surfaces only where the caller
         * uses the result.
         */
        @Suppress("UNCHECKED_CAST")
        return CapturerBuilder(
                clazz,
                context,
                localStream,
                videoController,
                audioController,
                observer
        ).b() as T
    }


    /**
     * Requests the base Capturer class.
     */
    fun create() = create(Capturer::class)

    /**
     * Screen capture is limited to Lollipop and later.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun screen(): Video.() -> Unit = { frameProvider = ScreenFrameProvider.get(context) }
    /**
     * Camera capture carries no API level annotation.
     */
    fun camera(): Video.() -> Unit = { frameProvider = CameraFrameProvider.get(context) }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun application(): Video.() -> Unit = { frameProvider = ApplicationFrameProvider.get(context) }

    /**
     * This empty block still enables audio, because create() only checks that the audio lambda is
     * non-null.
     */
    fun default(): Audio.() -> Unit = {}
}
