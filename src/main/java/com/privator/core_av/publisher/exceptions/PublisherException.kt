/*
 * Publisher failure with an optional message; as a direct Throwable subclass it escapes catch
 * blocks for Exception.
 */
package com.privator.core_av.publisher.exceptions

class PublisherException(message: String?) : Throwable(message)
