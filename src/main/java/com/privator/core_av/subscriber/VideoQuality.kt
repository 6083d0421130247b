/*
 * Marker type shared by both quality enums; it declares no members.
 */
package com.privator.core_av.subscriber

interface VideoQuality
