package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (its clock moving with real time) until [done] or the time is up. */
fun waitFor(millis: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

/** Lets the app run for [millis]. */
fun idle(millis: Long) = waitFor(millis) { false }
