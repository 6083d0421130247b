package com.privator.core_av.capturer.audio

import com.privator.android_common.FieldProperty
import com.privator.core_av.capturer.audio.AudioController.State
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher

/**
 * Interface describing the audio capturer
 */
interface AudioController {

    /**
     * status of an audio controller [AudioController] [AudioController.State]
     * @return status of the controller
     */
    val state: State get() = mState

    /**
     * Get audio dispatcher used to broadcast audio frames
     * @return Broadcaster
     */
    val audioDispatcher: AudioDispatcher?

    /**
     * Set AudioController enabled status
     */
    var audioEnabled: Boolean

    /**
     * On init audio controller.
     */
    fun onInit()

    /**
     * On start audio controller.
     */
    fun onStart()

    /**
     * On stop audio controller.
     */
    fun onStop()

    /**
     * On dispose audio controller.
     */
    fun onDispose()

    /**
     * Possible Audio controller status.
     */
    enum class State {
        DISPOSED,
        INITIALIZED,
        STARTED,
        STOPPED,
    }
}

/**
 * Backs the state per instance through an extension property, since interfaces cannot hold fields;
 * every controller starts as DISPOSED.
 */
private var AudioController.mState by FieldProperty<AudioController, State> { State.DISPOSED }

/**
 * Call this method to initialize the controller and prepare all internal resources
 */
fun AudioController.init() {

    // Only a disposed controller can be initialized, so repeated init calls neither reset state
    // nor run onInit twice.
    if (state != State.DISPOSED) return

    mState = State.INITIALIZED

    onInit()
}

/**
 * Call this method to start the audio controller. This will cause a change of state (INITIALIZED/STOPPED->STARTED)
 */
fun AudioController.start() {

    val newState = State.STARTED

    // Start is ignored when disposed or already started; unlike the video controller, it is not
    // limited to INITIALIZED or STOPPED.
    if (state == State.DISPOSED || state == newState) return

    // The state is set before the hook runs, so onStart already sees STARTED.
    mState = newState

    onStart()
}

/**
 * Call this method to stop the audio controller. This will cause a change in status (STARTED->STOPPED)
 */
fun AudioController.stop() {

    // Stopping is only valid from STARTED; any other state leaves the controller untouched.
    if (state != State.STARTED) return

    mState = State.STOPPED

    onStop()
}

/**
 * Call this method to dispose the controller entirely. This will cause a change in status (*->DISPOSED)
 */
fun AudioController.dispose() {

    val newState = State.DISPOSED

    // Dispose is idempotent: a second call skips onDispose.
    if (state == newState) return

    mState = newState

    onDispose()
}
