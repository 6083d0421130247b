package com.privator.core_av

/**
 * The build constants Android's build generates for a library module.
 */
object BuildConfig {
    const val LIBRARY_PACKAGE_NAME = "com.privator.core_av"
}
