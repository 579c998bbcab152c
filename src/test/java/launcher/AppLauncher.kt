package launcher

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.ads.AppState.INSTANCE as AppState
import com.galdara.screens.NavigationDrawer
import com.galdara.screens.StartingScreen
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The host's part under Robolectric: starts the app from its launcher activity, lets the main looper run,
 * presses the buttons / drawer items named in -Dsteps (view id or menu id names, or: wifi, hotspot, qr,
 * continue, stream, back, wait), grants the permissions a user would, saves a picture of each screen to
 * target/screens and keeps the app running for -Dseconds so its web server can be reached.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val aliases = mapOf(
        "wifi" to "firstConnectionButton", "hotspot" to "secondConnectionButton",
        "qr" to "thirdConnectionButton", "continue" to "continueButton", "stream" to "streamSwitch"
    )
    private val app = RuntimeEnvironment.getApplication()
    private var current: Activity? = null
    private val opened = mutableListOf<Activity>()
    private var shot = 0
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @Test
    fun launch() {
        LauncherSupport.start()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        current = Robolectric.buildActivity(StartingScreen::class.java).setup().get()
        run(Duration.ofMillis(700))
        picture("splash")
        run(Duration.ofMillis(1800))
        for (step in System.getProperty("steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            press(aliases[step] ?: step)
            run(Duration.ofMillis(1500))
            picture(step)
        }
        println("launcher: PIN ${AppState.prefs.getString("password", "")}")
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds", "0").toLong())
        while (System.currentTimeMillis() < end) run(Duration.ofMillis(100))
        LauncherSupport.stop()
    }

    private fun press(name: String) {
        val activity = current ?: return
        println("launcher: $name on ${activity.javaClass.simpleName}")
        if (name == "wait") return
        if (name == "back") { (activity as AppCompatActivity).onBackPressedDispatcher.onBackPressed(); return }
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val view = if (id != 0) activity.findViewById<View>(id) else null
        if (view != null) { view.performClick(); return }
        val nav = activity.findViewById<NavigationView>(app.resources.getIdentifier("navView", "id", app.packageName))
        val item = nav?.menu?.findItem(id)
        if (item != null && activity is NavigationDrawer) activity.onNavigationItemSelected(item)
        else println("launcher: no view or menu item named $name")
    }

    /** Lets the app run for the given time, following the activities it starts. */
    private fun run(time: Duration) {
        val end = System.nanoTime() + time.toNanos()
        var last = System.nanoTime()
        while (last < end) {
            Thread.sleep(20)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            shadowOf(app).nextStartedService?.let { intent ->
                val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
                services[cls.name] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
                println("launcher: started ${cls.simpleName}")
            }
            shadowOf(app).nextStoppedService?.let { services.remove(it.component!!.className)?.destroy() }
            while (current?.isFinishing == true && opened.isNotEmpty()) current = opened.removeAt(opened.size - 1)
            val next: Intent? = shadowOf(app).nextStartedActivity
            if (next?.component != null) {
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                current?.let { opened.add(it) }
                current = Robolectric.buildActivity(cls, next).setup().get()
                println("launcher: opened ${cls.simpleName}")
            }
        }
    }

    private fun picture(name: String) {
        val view = current?.window?.decorView ?: return
        if (view.width == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File("target/screens").apply { mkdirs() }
        val file = File(dir, "%02d-%s-%s.png".format(++shot, current!!.javaClass.simpleName, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("launcher: picture $file")
    }
}
