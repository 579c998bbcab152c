package app.camera.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.ads.AppState.INSTANCE as AppState
import com.example.commoncodelibrary.activities.TutorialActivity
import com.galdara.R
import com.galdara.stubs.AndroidKeyStoreProvider
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/** Jobs 9 and 12: the video quality screen and the tutorial buttons with their player screen. */
@RunWith(RobolectricTestRunner::class)
class VideoQualityTutorialTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreProvider.install()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = AppState.prefs

    private fun <F : Fragment> host(f: F): Pair<AppCompatActivity, F> {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return a to f
    }

    private fun <T> waitFor(done: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            done()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun wifiInternet() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Opens the quality dialog, drags the bar to [value] (if given) and presses [button]. */
    private fun quality(f: VideoQualityFragment, value: Int?, button: Int) {
        f.binding.editQualityButton.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        value?.let { dialog.findViewById<IndicatorSeekBar>(R.id.quality_seekbar).progress = it }
        dialog.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connection(f: VideoQualityFragment, choice: Int) {
        f.binding.connectionText.performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(choice).performClick()
    }

    @Test
    fun qualityIsSavedAndResetUnderTheShownConnection() {
        prefs.putInt("connectiontype", 2) // hotspot counts as Wi-Fi, as the relay service reads it
        val f = host(VideoQualityFragment()).second
        val shown = { f.binding.qualityText.text.toString() }
        assertEquals("80", shown())
        quality(f, 65, R.id.save_text)
        assertEquals(65, prefs.getInt("video_quality_wifi", 0))
        assertEquals(-1, prefs.getInt("video_quality_mobile", -1))
        assertEquals("65", shown())
        quality(f, 10, R.id.cancel_btn)
        assertEquals("65", shown())

        connection(f, R.id.mobile_text)
        assertEquals(f.getString(R.string.mobile_data), f.binding.connectionText.text.toString())
        assertEquals("50", shown())
        quality(f, 30, R.id.save_text)
        assertEquals(30, prefs.getInt("video_quality_mobile", 0))
        quality(f, null, R.id.reset_text)
        assertEquals(50, prefs.getInt("video_quality_mobile", 0))
        assertEquals("50", shown())

        connection(f, R.id.wifi_text)
        assertEquals("65", shown())
        quality(f, null, R.id.reset_text)
        assertEquals(80, prefs.getInt("video_quality_wifi", 0))
        assertEquals("80", shown())
    }

    @Test
    fun tutorialButtonsOpenThePlayerWithTheirVideo() {
        val (a, f) = host(TutorialFragment())
        f.binding.helpButton.performClick()
        assertEquals(a.getString(R.string.help_text), shadowOf(a).nextStartedActivity.getStringExtra("VIDEO_ID"))
        f.binding.videoButton.performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, intent.component?.className)

        wifiInternet()
        intent.putExtra("VIDEO_ID", Uri.fromFile(File(app.cacheDir, "v.mp4")).toString())
        val screen = Robolectric.buildActivity(TutorialActivity::class.java, intent).setup().get()
        val player = waitFor { screen.binding.playerView.player }
        assertEquals(intent.getStringExtra("VIDEO_ID"), player.currentMediaItem!!.localConfiguration!!.uri.toString())

        // Network lost: paused; back: playing again.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        waitFor { (!player.playWhenReady).takeIf { it } }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        waitFor { player.playWhenReady.takeIf { it } }
    }

    @Test
    fun tutorialShowsTheErrorTextWhenTheVideoCannotLoad() {
        val noVideo = File.createTempFile("tutorial", ".mp4").apply { writeText("not a video"); deleteOnExit() }
        val intent = Intent(app, TutorialActivity::class.java).putExtra("VIDEO_ID", Uri.fromFile(noVideo).toString())
        val offline = Robolectric.buildActivity(TutorialActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.please_turn_on_network), offline.binding.errorText.text.toString())

        wifiInternet()
        val screen = Robolectric.buildActivity(TutorialActivity::class.java, intent).setup().get()
        val error = app.getString(R.string.error_localing_video)
        waitFor { screen.binding.errorText.takeIf { it.visibility == View.VISIBLE && it.text.toString() == error } }
        assertEquals(View.GONE, screen.binding.playerView.visibility)
    }
}
