package com.privator.core_av.capturer.source.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment

/**
 * Asks the user for the screen capture consent (the system's MediaProjection dialog) and answers
 * its [Listener] with the granted result, or with a denial. It shows no window of its own.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class CapturerScreenDialog : DialogFragment() {

    /**
     * Receives the answer to the screen capture consent request.
     */
    interface Listener {

        /**
         * Called when the user grants the screen capture.
         *
         * @param intent the result data, to build the MediaProjection from
         */
        fun onPermissionGranted(intent: Intent)

        /**
         * Called when the user refuses the screen capture.
         */
        fun onPermissionDenied()
    }

    private var listener: Listener? = null

    /**
     * Set the [Listener] told of the answer; null stops telling.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = false
        // A recreated fragment's request is still pending, so it is made only once.
        if (savedInstanceState == null) {
            val manager = requireContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_SCREEN_CAPTURE) return super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) listener?.onPermissionGranted(data)
        else listener?.onPermissionDenied()
    }

    private companion object {
        const val REQUEST_SCREEN_CAPTURE = 1001
    }
}
