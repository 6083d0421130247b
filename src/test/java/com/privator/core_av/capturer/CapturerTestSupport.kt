package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.TestActivity
import com.privator.core_av.idleUntil
import com.privator.core_av.initCore
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.util.Collections

/** Records capturer callbacks as "event state" lines. */
class RecordingCapturerObserver : CapturerObserver {
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    override fun onCapturerStarted(capturer: Capturer, stream: Stream) { events += "started ${capturer.state}" }
    override fun onCapturerResumed(capturer: Capturer) { events += "resumed ${capturer.state}" }
    override fun onCapturerPaused(capturer: Capturer) { events += "paused ${capturer.state}" }
    override fun onCapturerError(capturer: Capturer, error: CapturerException) { events += "error ${error.javaClass.simpleName} ${error.message}" }
}

/**
 * The core, an observer on the capturer registry, and the host activities of a test; destroying
 * the activities after the test drops their capturers from the registry.
 */
abstract class CapturerTestBase {
    private val controllers = mutableListOf<ActivityController<TestActivity>>()
    protected val observer = RecordingCapturerObserver()

    @Before
    fun setUpCore() {
        initCore()
        Capturer.addCapturerObserver(observer)
    }

    @After
    fun destroyActivities() {
        Capturer.removeCapturerObserver(observer)
        destroyAll()
        idleUntil("registry empty") { Capturer.getCapturers().isEmpty() }
    }

    protected fun newActivity(): TestActivity = Robolectric.buildActivity(TestActivity::class.java).setup().also { controllers += it }.get()

    protected fun destroyAll() {
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
    }

    /** Gets the capturer for [options] on a new activity, starts it and waits until it started. */
    protected fun started(options: CapturerOptions): Capturer {
        val capturer = Capturer.get(newActivity(), options)
        observer.events.clear()
        capturer.start()
        idleUntil("started") { "started STARTED" in observer.events }
        return capturer
    }
}
