package com.privator.core_av.capturer.video.provider.screen

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.capturer.internal.video.provider.screen.ScreenFrameProviderImpl
import com.privator.core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference

/** Represents an interface that provide a way to capture the screen and transform it into a bunch of frames ready to be sent to the stream.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal interface ScreenFrameProvider : FrameProvider {

    companion object {

        /**
         * Held weakly so this holder never keeps a finished provider or its activity alive; once
         * collected, get creates a new one.
         */
        private var currentProvider: WeakReference<ScreenFrameProvider>? = null

        /** Allows to obtain a screen frame provider on platforms that support it starting from Lollipop.
         * A provider that is still started is reused, otherwise a new one is created.
         * @param context an android [AppCompatActivity] to capture frames from
         * @return a [ScreenFrameProvider]*/
        @Suppress("NewApi")
        internal fun get(context: AppCompatActivity): ScreenFrameProvider {
            val screenFrameProvider = currentProvider?.get()
            // A provider that exists but is not in the STARTED state is replaced rather than
            // reused.
            if (screenFrameProvider != null && screenFrameProvider.state == FrameProvider.State.STARTED) return screenFrameProvider
            val provider = ScreenFrameProviderImpl(context)
            // Only the newest provider is tracked; an earlier one that is still referenced
            // elsewhere is no longer returned.
            currentProvider = WeakReference(provider)
            return provider
        }
    }
}
