package com.example.commoncodelibrary.fragment

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.commoncodelibrary.R
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.activities.TutorialActivity
import com.example.commoncodelibrary.adapter.MoreAppsAdapter
import com.example.commoncodelibrary.databinding.AboutUsBinding
import com.example.commoncodelibrary.databinding.MoreAppsBinding
import com.example.commoncodelibrary.databinding.ShareAppBinding
import com.galdara.stubs.StubServer
import com.galdara.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 13–17: about, share, more apps, feedback and the in-app web page, each from its screen. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreProvider.install()
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: AppCompatActivity

    private fun <F : Fragment> show(f: F): F {
        if (!::host.isInitialized) host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, f).commitNow()
        idle(2100) // past the screens' 2 s tap filter
        return f
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun started(): Intent = shadowOf(host).nextStartedActivity

    @Test
    fun aboutShowsItsTextsAndOpensThePolicyPage() {
        val f = show(AboutFragment.newInstance("GaldaRa", "Free 7.2", R.drawable.app_icon))
        AboutUsBinding.bind(f.requireView()).run {
            assertEquals("GaldaRa", nameText.text.toString())
            assertEquals("Free 7.2", versionText.text.toString())
            privacyPolicyButton.performClick()
        }
        val page = started()
        assertEquals(ActivityWebView::class.java.name, page.component?.className)
        assertEquals(app.getString(R.string.privacy_policy_link), page.getStringExtra("links"))
        assertEquals(app.getString(R.string.privacy_policy), page.getStringExtra("title"))
    }

    @Test
    fun webViewLoadsItsLinkUnderItsTitle() {
        val intent = Intent(app, ActivityWebView::class.java)
            .putExtra("links", "https://forum.example/help").putExtra("title", "Help forum")
        val page = Robolectric.buildActivity(ActivityWebView::class.java, intent).setup().get()
        assertEquals("Help forum", page.binding.titleText.text.toString())
        assertEquals("https://forum.example/help", shadowOf(page.binding.webView).lastLoadedUrl)
        page.binding.backButton.performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun shareSendsTheStoreLinkThroughAChooser() {
        val message = "Share https://play.google.com/store/apps/details?id=com.galdara"
        val f = show(ShareFragment.newInstance("GaldaRa", "Rate us", R.drawable.app_icon, "GaldaRa", message))
        ShareAppBinding.bind(f.requireView()).shareButton.performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun moreApps(pkg: String): RecyclerView =
        MoreAppsBinding.bind(show(MoreAppsFragment.newInstance(pkg)).requireView()).recyclerView

    @Test
    fun moreAppsListsPerPackageName() {
        val counts = mapOf(
            "com.galdara" to 7, "com.facialauthenticator" to 7, "com.ip_camera_monitor" to 6,
            "deskshare.com.pctomobiletransfer" to 11, "com.pscandroid" to 11, "com.screencast" to 7,
            "com.senior_safety_phone" to 7, "com.vision_enhancer" to 7, "com.medical_reminder" to 6,
            "com.call_for_help" to 6, "com.unknown" to 0
        )
        for ((pkg, count) in counts) assertEquals(pkg, count, moreApps(pkg).adapter!!.itemCount)
    }

    @Test
    fun moreAppsTapOpensTheStoreAndTheVideo() {
        val list = moreApps("com.galdara")
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 8000)
        val row = { i: Int -> (list.findViewHolderForAdapterPosition(i) as MoreAppsAdapter.ViewHolder).binding }
        row(0).productLayout.performClick()
        assertEquals("market://details?id=com.ip_camera_monitor", started().dataString)
        row(4).detailsButton.performClick() // Security Monitor Pro, a Windows app: its download page
        assertEquals(app.getString(R.string.smp_link), started().dataString)
        assertEquals(View.VISIBLE, row(0).productNameText.visibility)
        assertEquals(View.GONE, row(1).productNameText.visibility)
        row(1).watchButton.performClick()
        val video = started()
        assertEquals(TutorialActivity::class.java.name, video.component?.className)
        assertTrue(video.getStringExtra("VIDEO_ID")!!.endsWith(".mp4"))
    }

    private fun feedback() = show(FeedbackFragment.newInstance(50, "7.2", 406, "Free", "market://details?id=com.galdara"))

    @Test
    fun feedbackCountsCharactersUpToTheLimit() {
        val b = feedback().binding
        b.etFeedback.setText("a".repeat(499))
        assertEquals("499/500", b.countText.text.toString())
        b.etFeedback.setText("a".repeat(500))
        assertEquals(app.getString(R.string.feedback_char_limit), b.countText.text.toString())
    }

    @Test
    fun emailPattern() {
        val valid = FeedbackFragment::class.java.getDeclaredMethod("isValidEmail", String::class.java)
            .apply { isAccessible = true }
        val f = FeedbackFragment()
        for (ok in listOf("user@mail.com", "first.last@sub.mail.info", "a-b_c@x-y.org"))
            assertTrue(ok, valid.invoke(f, ok) as Boolean)
        for (bad in listOf("user@mail", "user@mail.c", "user@mail.museum1", "@mail.com", " user@mail.com", "user mail@x.com"))
            assertFalse(bad, valid.invoke(f, bad) as Boolean)
    }

    @Test
    fun feedbackReachesTheServiceAndABadEmailIsRefused() {
        val server = StubServer().start()
        System.setProperty("galdara.feedback.url", server.properties.getValue("galdara.feedback.url"))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        try {
            val b = feedback().binding
            b.ratingBar.rating = 4f
            b.etFeedback.setText("The picture is sharp")
            b.emailRequiredCheckBox.isChecked = true
            b.etEmailID.setText("user@mail")
            b.sendButton.performClick()
            assertEquals(View.VISIBLE, b.emailErrorText.visibility)
            assertTrue(server.received.isEmpty())

            b.etEmailID.setText("user@mail.com")
            assertEquals(View.GONE, b.emailErrorText.visibility)
            // without a validated connection: a toast, and the button is ready for another try
            idle(2100)
            b.sendButton.performClick()
            assertEquals(app.getString(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast())
            assertTrue(b.progressBar.visibility == View.GONE && b.sendButton.isEnabled)
            ShadowToast.reset()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            idle(2100)
            b.sendButton.performClick()
            val end = System.currentTimeMillis() + 20_000
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) { idle(20); Thread.sleep(10) }
            assertEquals(app.getString(R.string.your_report_has_been_sent), ShadowToast.getTextOfLatestToast())
            val (path, body) = server.received.single()
            assertEquals("/android", path)
            for (part in listOf("\"rating\":4.0", "\"comment\":\"The picture is sharp\"", "\"appId\":50",
                    "\"buildNo\":406", "\"emailAddress\":\"user@mail.com\""))
                assertTrue(body, body.contains(part))
        } finally {
            server.stop()
        }
    }
}
