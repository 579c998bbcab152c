/*
 * Lets the user view and change a video quality value for each connection kind, Wi-Fi or mobile
 * data, and stores them under separate prefs keys. connectionType is read from prefs when the view
 * is created and can be switched in the connection dialog (1 for Wi-Fi, 3 for mobile), but that
 * choice is kept only in memory. updateQualityText re-reads the stored quality for the current
 * type into videoQuality and the labels. The quality dialog's seek bar changes videoQuality live:
 * save stores it, reset stores the default, and any dismissal re-reads the stored value, which
 * discards unsaved slider moves. Creating the view also empties the IpCameraHttpServer client
 * list.
 */
package app.camera.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ads.AppState.INSTANCE as AppState
import app.camera.databinding.VideoQualityBinding
import com.galdara.R
import com.galdara.screens.IpCameraHttpServer
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

class VideoQualityFragment : Fragment() {
    /**
     * Captured in onCreateView and used to build both dialogs.
     */
    private var activityContext: Context? = null
    /**
     * 3 means mobile data and any other value is treated as Wi-Fi.
     */
    private var connectionType: Int = 0
    lateinit var binding: VideoQualityBinding
    private var qualityDialog: AlertDialog? = null
    private var connectionDialog: AlertDialog? = null
    /**
     * The in-memory quality, overwritten by updateQualityText and by the seek bar; it matches the
     * stored value only after a reload or a save.
     */
    var videoQuality = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = VideoQualityBinding.inflate(layoutInflater, container, false)
        activityContext = activity
        connectionType = AppState.prefs.getInt("connectiontype", 1)
        //Show the current quality based on connection
        updateQualityText()
        if (IpCameraHttpServer.clientList != null) {
            IpCameraHttpServer.clientList?.clear()
        }
        setupClickListeners()
        return binding.root
    }

    private fun setupClickListeners() {
        // Use function references instead of traditional lambdas
        binding.editQualityButton.setOnClickListener(::onEditQualityClick)
        binding.connectionText.setOnClickListener(::onConnectionClick)
    }

    private fun onEditQualityClick(view: View) {
        showQualityDialog()
    }

    private fun onConnectionClick(view: View) {
        showConnectionDialog()
    }

    /**
     * For example, with connectionType 3 and nothing stored, the label shows the mobile-data text
     * and the quality reads the mobile key with 50, the same value reset writes.
     */
    private fun updateQualityText() {
        // Any type other than 3 (mobile data) is shown as Wi-Fi
        val isWifi = connectionType != 3

        // Update connection text
        binding.connectionText.text = if (isWifi) {
            if (AppState.isTablet()) getString(R.string.connected) else getString(R.string.connection)
        } else {
            getString(R.string.mobile_data)
        }

        // Update quality text
        videoQuality = if (isWifi) {
            AppState.prefs.getInt(
                "video_quality_wifi",
                80
            )
        } else {
            AppState.prefs.getInt(
                "video_quality_mobile",
                50
            )
        }
        binding.qualityText.text = videoQuality.toString()
    }

    private fun showConnectionDialog() {
        // A new dialog is built on each click, and setCancelable(false) means only the two buttons
        // close it.
        val builder = AlertDialog.Builder(activityContext)
        val dialogLayout = View.inflate(activityContext, R.layout.layout_select_connection, null)
        connectionDialog = builder.create()
        connectionDialog?.apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setView(dialogLayout)
            setCancelable(false)
        }

        val wifiButton = dialogLayout.findViewById<TextView>(R.id.wifi_text)
        val mobileButton = dialogLayout.findViewById<TextView>(R.id.mobile_text)

        wifiButton.text = if (AppState.isTablet()) getString(R.string.connected)
        else getString(R.string.connection)

        wifiButton.setOnClickListener(::onWifiSelected)
        mobileButton.setOnClickListener(::onMobileSelected)

        connectionDialog?.show()
    }

    private fun onWifiSelected(view: View) {
        // Changes only the in-memory type; the prefs key read in onCreateView is not written, so
        // the choice resets when the view is recreated.
        connectionType = 1
        updateQualityText()
        connectionDialog?.dismiss()
    }

    private fun onMobileSelected(view: View) {
        connectionType = 3
        updateQualityText()
        connectionDialog?.dismiss()
    }


    private fun showQualityDialog() {
        val builder = AlertDialog.Builder(activityContext)
        val dialogLayout = View.inflate(activityContext, R.layout.layout_set_quality, null)
        qualityDialog = builder.create()
        qualityDialog?.apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setView(dialogLayout)
            setCancelable(false)
        }

        val qualitySeekBar: IndicatorSeekBar = dialogLayout.findViewById(R.id.quality_seekbar)
        val saveButton = dialogLayout.findViewById<TextView>(R.id.save_text)
        val cancelButton = dialogLayout.findViewById<TextView>(R.id.cancel_btn)
        val resetButton = dialogLayout.findViewById<TextView>(R.id.reset_text)

        // Initialize with current videoQuality
        qualitySeekBar.setProgress(videoQuality.toFloat())

        qualitySeekBar.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {}
            override fun onSeeking(seekParams: SeekParams) {
                // Moving the slider updates videoQuality at once, but nothing is persisted until
                // save.
                videoQuality = seekParams.progress
            }
        })

        cancelButton.setOnClickListener(::onQualityCancel)
        // The dismiss listener runs after save, reset and cancel alike, so each of them ends with
        // the stored value reloaded.
        qualityDialog?.setOnDismissListener(::onQualityDismiss)
        saveButton.setOnClickListener(::onQualitySave)
        resetButton.setOnClickListener(::onQualityReset)

        qualityDialog?.show()
    }

    private fun onQualityCancel(view: View) {
        // Cancel already dismisses the dialog; the dismiss listener then reloads the stored value,
        // discarding slider changes.
        qualityDialog?.cancel()
        qualityDialog?.dismiss()
        updateQualityText()
    }

    private fun onQualityDismiss(dialog: DialogInterface) {
        updateQualityText()
    }

    /**
     * The value is written under the key for the current type, then dismiss triggers a reload of
     * what was just saved, so the label and videoQuality agree.
     */
    private fun onQualitySave(view: View) {
        // As shown on screen, only type 3 (mobile data) writes the mobile key.
        if (connectionType != 3) {
            AppState.prefs.putInt("video_quality_wifi", videoQuality)
        } else {
            AppState.prefs.putInt("video_quality_mobile", videoQuality)
        }
        qualityDialog?.dismiss()
        binding.qualityText.text = videoQuality.toString()
    }

    /**
     * Writes 80 for Wi-Fi or 50 for mobile; updateQualityText then reloads that value into
     * videoQuality, so a slider position of 65 becomes 80 on a Wi-Fi reset.
     */
    private fun onQualityReset(view: View) {
        if (connectionType != 3) {
            AppState.prefs.putInt("video_quality_wifi", 80)
            binding.qualityText.text = "80"
        } else {
            AppState.prefs.putInt("video_quality_mobile", 50)
            binding.qualityText.text = "50"
        }
        updateQualityText()
        qualityDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing both dialogs keeps their windows from outliving the fragment.
        connectionDialog?.dismiss()
        qualityDialog?.dismiss()
    }
}
