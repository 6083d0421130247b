package com.privator.core_av.capturer.video.provider.application

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.capturer.internal.video.provider.application.ApplicationFrameProviderImpl
import com.privator.core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference

/**
 * Provides frames from application capturing
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
interface ApplicationFrameProvider : FrameProvider {
    /**
     * Companion members are shared by every implementation, so at most one application provider is
     * remembered process-wide.
     */
    companion object {
        /**
         * The last current used application provider
         */
        private var currentProvider: WeakReference<ApplicationFrameProviderImpl>? = null

        /**
         * Returns a new frame provider or the current used one if still available
         *
         * @param context the current context
         * @return [ApplicationFrameProviderImpl]
         */
        internal fun get(context: AppCompatActivity): ApplicationFrameProviderImpl {
            // A cached provider is reused only while it is STARTED and not yet collected;
            // otherwise a new one is built for this activity and becomes the remembered one.
            return currentProvider?.get()?.takeIf { it.state == State.STARTED }
                ?: ApplicationFrameProviderImpl(context).apply { currentProvider = WeakReference(this) }
        }
    }

}
