package com.privator.core_av.networking.models

/**
 * muteStream stays null unless set, and lives outside the constructor, so it is left out of
 * equals, hashCode and copy.
 */
data class PubSubOptions(
        /**
         * By default a publisher send audio. To change it: silence or send only video in a one-transmission
         */
        var withAudio: Boolean = true,
        /**
         * By default a publisher send video. To change it: silence or send only audio in a one-transmission
         */
        var withVideo: Boolean = true) {
    /**
     * It contains flag to send in silence mode some media stream.
     */
    var muteStream: MuteStreamOption? = null
}
