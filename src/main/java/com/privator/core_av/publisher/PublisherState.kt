/*
 * Lifecycle phases a publisher exposes through its state property and
 * onLocalPublisherStateChanged.
 */
package com.privator.core_av.publisher

enum class PublisherState {
    UN_PUBLISHED,
    PUBLISHING,
    PUBLISHED,
    UN_PUBLISHING,
    DISPOSED,
    FAILED
}
