/*
 * Outcome callbacks for recording requests; on error the record id may be null.
 */
package com.privator.core_av.publisher

interface RecordingListener {

    fun onSuccess(recordId: String, isRecording: Boolean)

    fun onError(recordId: String?, isRecording: Boolean, reason: RecordingException)
}
