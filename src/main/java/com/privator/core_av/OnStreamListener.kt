/*
 * Callback that receives a stream together with the view ready to play it.
 */
package com.privator.core_av

import com.privator.core_av.view.StreamView

interface OnStreamListener {
    fun onReadyToPlay(view: StreamView, stream: Stream)
}
