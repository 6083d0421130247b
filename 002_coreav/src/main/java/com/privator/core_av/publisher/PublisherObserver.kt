package com.privator.core_av.publisher

/**
 * Interface definition for a Local Publisher Observer. Implement this interface in order to receive local publisher related events
 *
 */
interface PublisherObserver {
    /**
     * Called when the local publisher has been created
     *
     * @param publisher the [Publisher]
     */
    fun onLocalPublisherAdded(publisher: Publisher)

    /**
     * Called when the local publisher state change
     *
     * @param publisher the [Publisher]
     * @param state the [PublisherState]
     */
    fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState)

    /**
     * Called when the local publisher returned an error
     *
     * @param publisher the [Publisher]
     * @param reason the error description
     */
    fun onLocalPublisherError(publisher: Publisher, reason: String)
}
