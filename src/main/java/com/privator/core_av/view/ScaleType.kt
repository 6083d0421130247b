package com.privator.core_av.view

/**
 * Ways of scaling a stream inside its view.
 */
enum class ScaleType {
    /**
     * Fit the whole stream inside the view
     */
    FIT,

    /**
     * Fill the space of the view
     */
    FILL,

    /**
     * Makes a balance between the two previous
     */
    BALANCED
}
