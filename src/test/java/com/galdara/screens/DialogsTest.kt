package com.galdara.screens

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.os.Build
import app.camera.ui.StreamFragment
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.utils.PermissionHelper2
import com.galdara.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): NavigationDrawer {
        // granted, so the stream screen leaves no permission request pending
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val nd = Robolectric.buildActivity(NavigationDrawer::class.java,
            Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", 1)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return nd
    }

    private fun click(id: Int) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rationaleGrantAsksForTheMissingCameraPermissionsAgain() {
        val nd = launch()
        nd.onShowRationale(Manifest.permission.CAMERA)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        click(R.id.btnAllow)
        assertFalse(dialog.isShowing)
        assertEquals(listOf(Manifest.permission.FOREGROUND_SERVICE_CAMERA),
            shadowOf(nd).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun permanentlyDeniedSettingsButtonOpensTheAppDetails() {
        val nd = launch()
        nd.onPermissionDenied(Manifest.permission.CAMERA)
        click(R.id.btnOpenSettings)
        val intent = shadowOf(nd).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.data?.schemeSpecificPart)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun olderSystemsSkipNewerPermissionsAndAnInterruptedRequestGrantsNothing() {
        val nd = launch()
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            assertTrue(PermissionHelper2.INSTANCE.hasPermission(nd, Manifest.permission.POST_NOTIFICATIONS))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        nd.onRequestPermissionsResult(1001, arrayOf(), IntArray(0))
        assertTrue(StreamFragment.checkedLiveData!!.value != true)
    }

    @Test
    fun customDialogButtonsCloseItAndReportTheChoice() {
        val nd = launch()
        val chosen = mutableListOf<String>()
        val listener = object : CustomDialog.ButtonListener {
            override fun onConfirm() { chosen += "confirm" }
            override fun onCancel() { chosen += "cancel" }
        }
        for ((button, choice) in listOf(R.id.btnYes to "confirm", R.id.btnNo to "cancel")) {
            val dialog = CustomDialog(nd, "exit", "Stop streaming?", "Exit", "Stay", listener)
            dialog.show()
            assertEquals("Exit", dialog.findViewById<android.widget.TextView>(R.id.btnYes)!!.text.toString())
            dialog.findViewById<View>(button)!!.performClick()
            assertFalse(dialog.isShowing)
            assertEquals(choice, chosen.last())
        }
    }
}
