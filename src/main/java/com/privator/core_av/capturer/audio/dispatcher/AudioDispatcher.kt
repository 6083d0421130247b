package com.privator.core_av.capturer.audio.dispatcher

/**
 * A audio data broadcaster interface
 */
interface AudioDispatcher {

    /**
     * Enum state of the dispatcher.
     * It can be one of the following:
     * <ul>
     * <li><code>UNINITIALIZED</code>:The {@link AudioDispatcher} is not initialized yet.</li>
     * <li><code>INITIALIZED</code>:The {@link AudioDispatcher} is initialized and ready to start.</li>
     * <li><code>STARTED</code>:The {@link AudioDispatcher} is started and broadcasting audio frames.</li>
     * <li><code>STOPPED</code>:The {@link AudioDispatcher} is stopped.</li>
     * <li><code>DISPOSED</code>:The {@link AudioDispatcher} is disposed. All resources are released.</li>
     * </ul>
     */
    enum class State {
        /**
         * Declared in lifecycle order, from not yet initialized through to released.
         */
        UNINITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED
    }

    /**
     * Returns the state of the dispatcher.
     * @return [State] Current audio dispatcher state
     */
    val state: State

    /**
     * Initialize capturing mechanism. This should be called before
     * the start
     *
     */
    fun init()

    /**
     * Start audio dispatcher.
     */
    fun start()

    /**
     * Stop the audio dispatcher without releasing the resources
     */
    fun stop()

    /**
     * Dispose audio dispatcher and release all used resources
     */
    fun dispose()

}
