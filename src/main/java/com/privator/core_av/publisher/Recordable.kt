/*
 * Recording capability: the current id and flags, with start and stop reporting their outcomes to
 * a RecordingListener.
 */
package com.privator.core_av.publisher

interface Recordable {

    val recordingId: String?

    val isRecording: Boolean

    val canRecord: Boolean

    val canStartRecorder: Boolean

    fun startRecording(listener: RecordingListener)

    fun stopRecording(listener: RecordingListener)
}
