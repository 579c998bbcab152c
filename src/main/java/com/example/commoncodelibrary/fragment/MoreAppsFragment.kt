/*
 * Builds a fragment that lists other apps to promote, chosen by the host app's package-style
 * identifier. newInstance puts the identifier into the arguments, and onCreateView reads it back.
 * populateAppList then picks a fixed, ordered set of entries and hands it to MoreAppsAdapter in a
 * vertical RecyclerView. Each entry comes from a create*Model helper that reads its text and links
 * from resources, so every helper needs the fragment attached. Each set lists its Android entries
 * before its Windows entries, and the first entry of each group carries that group's section
 * label.
 */
package com.example.commoncodelibrary.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.commoncodelibrary.R.drawable as Drawables
import com.example.commoncodelibrary.R.string as StringResources
import com.example.commoncodelibrary.adapter.MoreAppsAdapter
import com.example.commoncodelibrary.databinding.MoreAppsBinding
import com.example.commoncodelibrary.model.MoreAppsModel

/**
 * Create it through newInstance, because onCreateView calls requireArguments, which throws if no
 * arguments Bundle was set.
 */
class MoreAppsFragment : Fragment() {

    /**
     * Assigned in onCreateView before populateAppList reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: MoreAppsBinding
    /**
     * onCreateView replaces this value before populateAppList reads it, so this initial value
     * never selects the list.
     */
    private var appName: String = "com.call_for_help"
    /**
     * Rebuilt on every populateAppList call and passed to the adapter as is.
     */
    private lateinit var moreAppsModels: MutableList<MoreAppsModel>

    companion object {
        // Stores the identifier under the "appname" key that onCreateView reads; the value must
        // exactly match a branch in populateAppList to produce a non-empty list.
        fun newInstance(appName: String): MoreAppsFragment {
            val moreAppsFragment = MoreAppsFragment()
            val bundle = Bundle()
            bundle.putString("appname", appName)
            moreAppsFragment.arguments = bundle
            return moreAppsFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Passing container with false lets the root resolve its layout params without being
        // attached here; the Fragment attaches the returned view itself.
        binding = MoreAppsBinding.inflate(layoutInflater,container,false)
        // The string template turns a missing key into the text "null", which matches no branch
        // and leaves the list empty.
        appName = "${requireArguments().getString("appname")}"
        // Runs on every view creation, so the list and adapter are recreated each time the view is
        // rebuilt.
        populateAppList()
        return binding.root
    }

    private fun populateAppList() {

        // A fresh list on each call, so entries never pile up across view recreations.
        moreAppsModels = mutableListOf<MoreAppsModel>()
        // Exact string match. galdara and facialauthenticator share one set, and
        // pctomobiletransfer and pscandroid share another. Any other value matches no branch,
        // leaving the list empty and the RecyclerView blank.
        when(appName) {
            "com.senior_safety_phone" -> moreAppsModels.addAll(getSeniorSafetyApps())
            "deskshare.com.pctomobiletransfer"-> moreAppsModels.addAll(getPcToMobileApps())
            "com.screencast" -> moreAppsModels.addAll(getScreenCastApps())
            "com.medical_reminder" -> moreAppsModels.addAll(getMedicalReminderApps())
            "com.ip_camera_monitor" -> moreAppsModels.addAll(getIpCameraApps())
            "com.galdara" -> moreAppsModels.addAll(getGaldaRaApps())
            "com.facialauthenticator" -> moreAppsModels.addAll(getGaldaRaApps())
            "com.vision_enhancer" -> moreAppsModels.addAll(getVisionEnhancerApps())
            "com.call_for_help" -> moreAppsModels.addAll(getCallForHelpApps())
            "com.pscandroid" -> moreAppsModels.addAll(getPcToMobileApps())
        }

        binding.run {
            // The layout manager is set before the adapter because a RecyclerView with no layout
            // manager lays out no items.
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = MoreAppsAdapter(requireContext(), moreAppsModels)
        }
    }

    /**
     * Leaves out the host's own Screen Cast entry. The screen recorder is the first Windows entry,
     * so it gets the Windows header.
     */
    private fun getScreenCastApps(): List<MoreAppsModel> {
        return listOf(
            createGaldaRaModel(true),
            createPcToMobileModel(),
            createIpCameraModel(),
            createCallForHelpModel(),
            createScreenRecorderModel(true),
            createAutoFtpModel(),
            createSecurityMonitorModel()
        )
    }

    /**
     * The same entries and order as getMedicalReminderApps, except that this set leads with
     * Medical Reminder where that one leads with Call for Help, so neither lists its own host app.
     */
    private fun getCallForHelpApps(): List<MoreAppsModel> {
        return listOf(
            createMedicalReminderModel(true),
            createVisionEnhancerModel(),
            createSeniorSafetyModel(),
            createSecurityMonitorModel(true),
            createScreenRecorderModel(),
            createAutoFtpModel()
        )
    }

    /**
     * Identical to getSeniorSafetyApps except for the second entry, Senior Safety here and Vision
     * Enhancer there, so neither lists its host app.
     */
    private fun getVisionEnhancerApps(): List<MoreAppsModel> {
        return listOf(
            createCallForHelpModel(true),
            createSeniorSafetyModel(),
            createMedicalReminderModel(),
            createScreenRecorderModel(true),
            createDpModel(),
            createDtModel(),
            createPspModel()
        )
    }

    /**
     * Four Android entries, then seven Windows entries. The Windows header comes from
     * createWindowsFmpModel, which always labels itself and takes no onTop flag.
     */
    private fun getPcToMobileApps(): List<MoreAppsModel> {
        return listOf(
            createIpCameraModel(true),
            createGaldaRaModel(),
            createScreenCastModel(),
            createCallForHelpModel(),
            createWindowsFmpModel(),
            createAutoFtpModel(),
            createSecurityMonitorModel(),
            createDpModel(),
            createPspModel(),
            createDtModel(),
            createScreenRecorderModel()
        )
    }

    private fun getSeniorSafetyApps(): List<MoreAppsModel> {
        return listOf(
            createCallForHelpModel(true),
            createVisionEnhancerModel(),
            createMedicalReminderModel(),
            createScreenRecorderModel(true),
            createDpModel(),
            createDtModel(),
            createPspModel()
        )
    }

    private fun getMedicalReminderApps(): List<MoreAppsModel> {
        return listOf(
            createCallForHelpModel(true),
            createVisionEnhancerModel(),
            createSeniorSafetyModel(),
            createSecurityMonitorModel(true),
            createScreenRecorderModel(),
            createAutoFtpModel()
        )
    }

    /**
     * Serves both the galdara and facialauthenticator identifiers, and leads with IP Camera
     * Monitor.
     */
    private fun getGaldaRaApps(): List<MoreAppsModel> {
        return listOf(
            createIpCameraModel(true),
            createPcToMobileModel(),
            createScreenCastModel(),
            createCallForHelpModel(),
            createSecurityMonitorModel(true),
            createAutoFtpModel(),
            createScreenRecorderModel()
        )
    }

    /**
     * Leaves out the host's own IP camera entry, and leads the Android group with the GaldaRa
     * entry.
     */
    private fun getIpCameraApps(): List<MoreAppsModel> {
        return listOf(
            createGaldaRaModel(true),
            createPcToMobileModel(),
            createScreenCastModel(),
            createCallForHelpModel(),
            createSecurityMonitorModel(true),
            createScreenRecorderModel()
        )
    }

    /**
     * Windows entries take a link from a string resource and pass 3 as the sixth argument. Android
     * entries pass a package name and 1 in those slots instead.
     */
    private fun createScreenRecorderModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getWindowsAppsLabel(onTop),
            requireContext().getString(StringResources.my_screen_recorder_pro),
            Drawables.msp,
            requireContext().getString(StringResources.professional_screen_recording_software_that_captures_your_pc_screen_and_makes_avi_wmv_webm_mp4_movies),
            resources.getString(StringResources.msrp_link),
            3, "https://www.appmaker.example/tutorials/msr/msr_tut.mp4"
        )
    }

    /**
     * Flagged onTop in the call-for-help, medical-reminder, GaldaRa and IP camera sets, where it
     * is the first Windows entry.
     */
    private fun createSecurityMonitorModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getWindowsAppsLabel(onTop),
            requireContext().getString(StringResources.security_monitor_pro),
            Drawables.smp,
            requireContext().getString(StringResources.professional_video_surveillance_software_with_support_for_multiple_ip_cameras),
            resources.getString(StringResources.smp_link),
            3, "https://www.appmaker.example/tutorials/smp/smp_tut.mp4"
        )
    }

    /**
     * Never flagged onTop by any set, so it always gets the "null" label.
     */
    private fun createAutoFtpModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getWindowsAppsLabel(onTop),
            requireContext().getString(StringResources.auto_ftp_manager),
            Drawables.afm,
            requireContext().getString(StringResources.advanced_ftp_client_to_automate_your_file_transfers),
            resources.getString(StringResources.afm_link),
            3,"https://www.appmaker.example/tutorials/afm/afm_tut.mp4"
        )
    }

    /**
     * Shares the Windows pattern of a resource link and the value 3, and has no tutorial video
     * string.
     */
    private fun createDpModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getWindowsAppsLabel(onTop),
            requireContext().getString(StringResources.dp_title),
            Drawables.dp,
            requireContext().getString(StringResources.more_apps_dp_desc),
            resources.getString(StringResources.dp_url_link),
            3,""
        )
    }

    private fun createPspModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getWindowsAppsLabel(onTop),
            requireContext().getString(StringResources.more_apps_uwp_psp_title),
            Drawables.psp,
            requireContext().getString(StringResources.more_apps_uwp_psp_desc),
            resources.getString(StringResources.psp_url_link),
            3,""
        )
    }

    private fun createDtModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getWindowsAppsLabel(onTop),
            requireContext().getString(StringResources.dt_title),
            Drawables.dt,
            requireContext().getString(StringResources.more_apps_dt_desc),
            resources.getString(StringResources.dt_url_link),3,""
        )
    }

    /**
     * Always carries the windows_apps label, so it must be the first Windows entry in any set that
     * uses it; placed later, it would add a second header row.
     */
    private fun createWindowsFmpModel(): MoreAppsModel {
        return MoreAppsModel(
            requireContext().getString(StringResources.windows_apps),
            requireContext().getString(StringResources.more_apps_uwp_fmp_title),
            Drawables.fmp,
            requireContext().getString(StringResources.more_apps_uwp_fmp_desc),
            resources.getString(StringResources.fmp_download_url),
            3,""
        )
    }

    /**
     * Android entries pass the app's package identifier, the same identifiers populateAppList
     * switches on, where Windows entries pass a link.
     */
    private fun createGaldaRaModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getAndroidAppsLabel(onTop),
            requireContext().getString(StringResources.ip_phone_camera),
            Drawables.galdara,
            requireContext().getString(StringResources.turn_your_mobile_phone_into_a_video_monitoring_system),
            "com.galdara",
            1, "https://www.appmaker.example/Tutorials/IPPC/IPPC_en.mp4"
        )
    }

    /**
     * The video file name is a string resource spliced into the path, so the resulting URL can
     * differ with the active locale's resources.
     */
    private fun createIpCameraModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getAndroidAppsLabel(onTop),
            requireContext().getString(StringResources.ip_camera_monitor),
            Drawables.ipcamera,
            requireContext().getString(StringResources.control_your_ip_camera_using_ptz_access_live_video_from_anywhere_in_the_world),
            "com.ip_camera_monitor",
            1, "https://www.appmaker.example/tutorials/IPCM/${getString(StringResources.IP_Camera_youtube_link_using_browser)}.mp4"
        )
    }

    /**
     * The video name is a resource inserted after a fixed prefix, so only the suffix varies per
     * resource configuration.
     */
    private fun createPcToMobileModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getAndroidAppsLabel(onTop),
            requireContext().getString(StringResources.pc_to_mobile_file_transfer),
            Drawables.pctomobile,
            requireContext().getString(StringResources.easiest_way_to_transfer_files_between_your_android_device_and_a_windows_pc),
            "deskshare.com.pctomobiletransfer",
            1, "https://www.appmaker.example/tutorials/pctm/pctm-${resources.getString(StringResources.pctm_video_link)}.mp4"
        )
    }

    /**
     * Reads the video resource through requireActivity rather than requireContext; both throw if
     * the fragment is detached.
     */
    private fun createScreenCastModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getAndroidAppsLabel(onTop),
            requireContext().getString(StringResources.screen_cast),
            Drawables.screen_cast,
            requireContext().getString(StringResources.screen_cast_message),
            "com.screencast",
            1, "https://www.appmaker.example/tutorials/sc/${requireActivity().getString(StringResources.screen_cast_youtube_link_using_browser)}.mp4"
        )
    }

    /**
     * The tutorial path ends in a resource-supplied video identifier followed by the .mp4
     * extension.
     */
    private fun createMedicalReminderModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getAndroidAppsLabel(onTop),
            requireContext().getString(StringResources.medical_reminder),
            Drawables.medical_reminder_06,
            requireContext().getString(StringResources.simple_all_in_one_easy_to_use_medicine_and_appointment_tracker),
            "com.medical_reminder",
            1, "https://www.appmaker.example/tutorials/mr/${resources.getString(StringResources.youtube_video_id_mr)}.mp4"
        )
    }

    private fun createVisionEnhancerModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getAndroidAppsLabel(onTop),
            requireContext().getString(StringResources.vision_enhancer),
            Drawables.ve48, requireContext().getString(StringResources.turn_your_android_device_into_a_magnifying_glass),
            "com.vision_enhancer",
            1, ""
        )
    }

    /**
     * Flagged nowhere in the shown sets, so it always appears below a header row.
     */
    private fun createSeniorSafetyModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getAndroidAppsLabel(onTop),
            requireContext().getString(StringResources.senior_safety_phone),
            Drawables.ic_senior_safety1,
            requireContext().getString(StringResources.install_senior_safety_phone_on_an_elderly_person_s_phone_and_help_improve_lives),
            "com.senior_safety_phone",
            1, "https://www.appmaker.example/tutorials/SSP/${resources.getString(StringResources.ssp_link)}.mp4"
        )
    }

    /**
     * Used as the Android header entry in the vision-enhancer, senior-safety and medical-reminder
     * sets.
     */
    private fun createCallForHelpModel(onTop: Boolean = false): MoreAppsModel {
        return MoreAppsModel(
            getAndroidAppsLabel(onTop),
            requireContext().getString(StringResources.call_for_help),
            Drawables.call_for_help,
            requireContext().getString(StringResources.call_for_help_more_apps_content),
            "com.call_for_help",
            1, "https://www.appmaker.example/tutorials/cfh/CallForHelp.mp4"
        )
    }

    /**
     * Returns the localized header only for the flagged row. Every other row gets the literal
     * four-character string "null", not a null reference, because this function returns a non-null
     * String.
     */
    private fun getAndroidAppsLabel(onTop: Boolean): String {
        return when (onTop) {
            true -> requireContext().getString(StringResources.android_apps)
            else -> "null"
        }
    }

    /**
     * Same rule as getAndroidAppsLabel, using the Windows header text.
     */
    private fun getWindowsAppsLabel(onTop: Boolean): String {
        return when (onTop) {
            true -> requireContext().getString(StringResources.windows_apps)
            else -> "null"
        }
    }
}
