/*
 * Gives every Robolectric test a fresh server and click state, launches MainActivity, and reads
 * the screen. Api answers arrive through main-thread posts from worker threads, so tests make
 * progress only by pumping the looper in waitFor. The controller is kept so stopServer can destroy
 * the activity before stopping the server.
 */
package com.brivalio.v.show

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StubServer
import unnamed.ClickUtils
import java.time.Duration

/** Runs each test against a fresh server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun startServer() {
        // The reflection below works with a null receiver because an object's property is a static
        // JVM field.
        server = StubServer().start()
        // Each test is a fresh start: the last click time starts over, as the clock does.
        ClickUtils::class.java.getDeclaredField("last").apply { isAccessible = true }.setLong(null, -1000L)
    }

    /** Destroys the activity too, so its EventBus subscribers go with it. */
    @After
    fun stopServer() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    /** Runs the main thread, 10 ms of its clock a step, until cond holds. */
    fun waitFor(what: String, cond: () -> Boolean) {
        repeat(1000) {
            // Advancing the paused looper runs due posts. The real sleep gives Api's worker
            // threads time to finish. The loop stops after at most 1000 steps, about 10 s of
            // looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            Thread.sleep(2)
        }
        fail("timed out waiting for $what")
    }

    /** Starts the app and waits for both panels to list the server's amounts. */
    fun launch(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).also { controller = it }.setup().get()
        waitFor("the withdraw page") { texts(activity.window.decorView).any { it.contains("元") } }
        return activity
    }

    /** The popups shown over the activity's content, of type T. */
    inline fun <reified T> popups(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content).let { c -> (0 until c.childCount).map(c::getChildAt).filterIsInstance<T>() }

    /** Every shown text under view, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // A hidden group is skipped whole, so texts under a GONE parent never appear.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
