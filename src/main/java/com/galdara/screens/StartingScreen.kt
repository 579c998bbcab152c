/*
 * Shows a splash screen in forced light mode with back navigation disabled, then opens
 * StartConnectionActivity after two seconds and finishes. Alongside the delay, a second coroutine
 * runs a one-time preference migration guarded by the for_version_7_0 flag. Both coroutines run in
 * lifecycleScope, so they are cancelled if the activity is destroyed first.
 */
package com.galdara.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.example.commoncodelibrary.utils.AppHelper
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.galdara.R
import app.ads.AppState.INSTANCE as AppState
import databinding.ActivityStartingScreenBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StartingScreen : AppCompatActivity() {
    lateinit var binding: ActivityStartingScreenBinding
    private val backCallback = BackPressCallback()


    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode and orientation are set before super.onCreate, so the activity is created
        // with them already in effect.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        requestedOrientation = AppHelper.getScreenOrientation(this)
        super.onCreate(savedInstanceState)
        binding = ActivityStartingScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, backCallback)

        Glide.with(this).load(R.drawable.ic_full_logo).into(binding.logoImage)
        Glide.with(this).load(R.drawable.ic_welcome).into(binding.welcomeImage)
        Glide.with(this).load(R.drawable.ic_get_started).into(binding.getStartedImage)

        lifecycleScope.launch {
            try {
                val prefs = AppState.prefs
                // The flag defaults to true, so only a launch where it is absent or true migrates.
                // It is written false before the migration, which means the migration is tried at
                // most once even if it throws.
                if (prefs.getBoolean("for_version_7_0", true)
                ) {
                    prefs.putBoolean("for_version_7_0", false)

                    withContext(DispatcherProvider.ioDispatcher) {
                 migratePreferences(this@StartingScreen)
                    }
                }
            } catch (e: IllegalStateException) {
                Log.d("TAG", "e: " + e.message)
            }
        }

        lifecycleScope.launch {
            delay(2000)
            val intent = Intent(this@StartingScreen, StartConnectionActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    private fun migratePreferences(context: Context) {
        AppHelper.migrateSharedPreferences(context,
            "GaldaRa",
            "GaldaRaSecured",
            "galdara")
    }

    // Back navigation is disabled on this screen
    private class BackPressCallback : OnBackPressedCallback(true) {
        /**
         * An enabled callback with an empty body consumes the press, so the default finish never
         * happens.
         */
        override fun handleOnBackPressed() {
        }
    }
}
