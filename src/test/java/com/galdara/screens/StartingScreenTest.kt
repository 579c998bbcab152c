package com.galdara.screens

import android.content.Context
import android.os.Looper
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.ads.AppState.INSTANCE as AppState
import com.example.commoncodelibrary.utils.AppHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartingScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plain get() = app.getSharedPreferences("GaldaRa", Context.MODE_PRIVATE)

    private fun encryptedFloat(key: String): Float {
        val masterKey = MasterKey.Builder(app, "galdara").setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(app, "GaldaRaSecured", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).getFloat(key, -1f)
    }

    @Test
    fun splashMovesPlainPrefsIgnoresBackAndOpensStartScreenAfterTwoSeconds() {
        plain.edit().putString("password", "4321").putInt("connectiontype", 2).commit()
        val activity = Robolectric.buildActivity(StartingScreen::class.java).setup().get()
        // the move runs on a background dispatcher
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (plain.all.isEmpty()) break
            Thread.sleep(20)
        }
        assertEquals("4321", AppState.prefs.getString("password", ""))
        assertEquals(2, AppState.prefs.getInt("connectiontype", 1))
        assertFalse(AppState.prefs.getBoolean("for_version_7_0", true))
        assertFalse("values stay out of the log", ShadowLog.getLogs().any { it.msg.contains("4321") })

        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(StartConnectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun migrationMovesStringIntBooleanLongFloatAndLeavesOtherTypes() {
        plain.edit().putString("s", "text").putInt("i", 7).putBoolean("b", true).putLong("l", 9L)
            .putFloat("f", 1.5f).putStringSet("set", setOf("x")).commit()
        AppHelper.migrateSharedPreferences(app, "GaldaRa", "GaldaRaSecured", "galdara")

        assertEquals(setOf("set"), plain.all.keys)
        assertEquals("text", AppState.prefs.getString("s", ""))
        assertEquals(7, AppState.prefs.getInt("i", 0))
        assertTrue(AppState.prefs.getBoolean("b", false))
        assertEquals(9L, AppState.prefs.getLong("l", 0L))
        assertEquals(1.5f, encryptedFloat("f"))
    }

    @Test
    fun migrationOfAnEmptyFileChangesNothing() {
        AppHelper.migrateSharedPreferences(app, "GaldaRa", "GaldaRaSecured", "galdara")
        assertTrue(plain.all.isEmpty())
        assertEquals("none", AppState.prefs.getString("password", "none"))
    }
}
