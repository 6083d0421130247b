package com.privator.core_av.example

import android.content.Intent
import android.os.Looper
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.stubs.licode.LicodeServer
import com.privator.core_av.subscriber.SubscriberState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Android host's part for the example, under Robolectric: starts the Licode stand-in,
 * runs two [ExampleActivity] instances as two participants in one room, drives the main looper
 * until each has published, subscribed and seen frames of the other, prints what each saw, makes
 * both leave, and stops. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class TwoParticipants {

    @Test
    fun run() {
        val server = LicodeServer().start()
        val people = listOf("alice", "bob").associateWith { name ->
            val intent = Intent().putExtra(ExampleActivity.EXTRA_TOKEN, server.createToken("example"))
                .putExtra(ExampleActivity.EXTRA_NAME, name)
            Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        }
        try {
            drive("both publish, subscribe and see the other") {
                people.values.all {
                    it.publisher?.state == PublisherState.PUBLISHED && it.subscriber?.state == SubscriberState.SUBSCRIBED &&
                        synchronized(it.seen) { it.seen.any { line -> line.startsWith("remote view frame") } }
                }
            }
            people.values.forEach { it.leave() }
            drive("both leave") { people.values.all { "left room" in it.seen } }
        } finally {
            server.stop()
            people.forEach { (name, activity) ->
                println("== $name: publisher ${activity.publisher?.state}, subscriber ${activity.subscriber?.state}")
                activity.seen.toList().distinct().forEach { println("   $it") }
            }
        }
    }

    private fun drive(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
