/*
 * Presents a feedback screen where the user picks a star rating, types up to 500 characters and
 * may add an email, then posts the result through the FeedbackApi Retrofit service. Launch values
 * travel through the arguments bundle built by newInstance and are copied into fields in
 * onCreateView, which then wires the privacy link and the views. The send button is debounced,
 * disabled while a request runs, and re-enabled on every outcome. Once a response arrives, a
 * rating of five leads into the Play in-app review flow with a rate-us dialog as fallback, while a
 * lower or missing rating pops the back stack.
 */
package com.example.commoncodelibrary.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.commoncodelibrary.R.color as ResourceIds
import com.example.commoncodelibrary.R.string as StringResources
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.databinding.FeedbackBinding
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.model.FeedbackPojo
import com.example.commoncodelibrary.services.FeedbackApi
import com.example.commoncodelibrary.services.ServiceFactory.INSTANCE as ServiceFactory
import com.example.commoncodelibrary.utils.AppHelper
import com.example.commoncodelibrary.utils.NetworkUtils
import com.example.commoncodelibrary.utils.TextWatcherUtils.INSTANCE as TextWatcherUtils
import com.example.commoncodelibrary.utils.TextWatcherUtils.SimpleTextWatcher
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection
import java.util.Locale
import java.util.regex.Pattern

class FeedbackFragment : Fragment() {
    private var appId = 0;
    private var appBuildNo = 0
    private lateinit var reviewManager: ReviewManager
    private var alertBuilder: AlertDialog.Builder? = null
    private var rateUsDialog: CustomDialog? = null
    private var appVersion = ""
    private var subscriptionDetails = ""
    private var playStoreUri=""
    /**
     * Elapsed-realtime milliseconds of the last accepted send tap; starting at zero lets the first
     * tap pass isDebounced.
     */
    private var lastClickTime: Long = 0
    /**
     * Assigned in onCreateView; touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: FeedbackBinding
    companion object{

        /**
         * Keys are case-sensitive and must match the ones onCreateView reads, so "appbuildNo" and
         * "subscriptiondetails" have to stay spelled identically in both places.
         */
        fun newInstance(appId: Int, appVersion : String, appBuildNo : Int,
                        subscriptionDetails : String, playstoreUri : String): FeedbackFragment
        {
            val feedbackFragment = FeedbackFragment()
            val bundle = Bundle()
            bundle.putInt("appId", appId)
            bundle.putString("appVersion",appVersion)
            bundle.putInt("appbuildNo",appBuildNo)
            bundle.putString("subscriptiondetails",subscriptionDetails)
            bundle.putString("playstoreUri",playstoreUri)
            feedbackFragment.arguments = bundle
            return feedbackFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FeedbackBinding.inflate(layoutInflater, container, false)
        // Missing arguments leave the ints at 0 and the strings empty via orEmpty, so later code
        // never sees null here.
        arguments?.let {
            appId = it.getInt("appId")
            appVersion = it.getString("appVersion").orEmpty()
            appBuildNo = it.getInt("appbuildNo")
            subscriptionDetails = it.getString("subscriptiondetails").orEmpty()
            playStoreUri = it.getString("playstoreUri").orEmpty()
        }
        // The binding is inflated first because setupPrivacyLink and setupViews both reach into
        // its views, and the review manager must exist before a submit can reach requestReview.
        alertBuilder = AlertDialog.Builder(requireContext())
        reviewManager = ReviewManagerFactory.create(requireContext())
        setupPrivacyLink()
        setupViews()
        return binding.root
    }

    /**
     * Builds the rate-us dialog without showing it; requestReview calls this first so that
     * rateUsDialog is non-null when its task listeners decide to show it. Both buttons dismiss it
     * and then pop the back stack, and confirm first opens playStoreUri only when
     * AppHelper.isPlayStoreInstalled returns true.
     */
    private fun createRateDialog() {
        if (isAdded)
        {
            val title = ""
            val content = requireActivity()
                .getString(StringResources.help_us_out_and_rate_us_a_5_star_in_the_play_store_we_ll_sure_to_keep_the_updates_coming_in_return)
            val yesLabel = requireActivity().getString(StringResources.go_to_playstore)
            val noLabel = requireActivity().getString(StringResources.may_be_later)
            rateUsDialog = CustomDialog(requireActivity(), title, content, yesLabel, noLabel,
                object : CustomDialog.ButtonListener {
                    override fun onConfirm() {
                        rateUsDialog?.dismiss()
                        if (isAdded)
                        {
                            if (AppHelper.isPlayStoreInstalled(requireActivity()))
                            {
                                requireActivity().startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUri))
                                )
                            }
                            requireActivity().onBackPressedDispatcher.onBackPressed()
                        }
                    }
                    override fun onCancel() {
                        rateUsDialog?.dismiss()
                        if (isAdded) requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                })
        }
    }
    /**
     * Receives true only for a rating of 5 or more; any lower value, including the -1 sent when no
     * star was picked, just leaves the screen.
     */
    private fun handleRatingOutcome(isFiveStar: Boolean) {
        if (isFiveStar) {
            requestReview()
        } else {
            if (!isAdded) return
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Shows "count/500"; for example 42 characters gives "42/500" aligned to the end in black,
     * while exactly 500 replaces it with the limit message, aligned to the start in red.
     */
    private fun updateCharCounter() {
        val count = binding.etFeedback.text.length
        val text = "$count/500"
        binding.countText.text = text
        binding.countText.visibility = View.VISIBLE

        if (binding.etFeedback.text.length == 500) {
            binding.countText.text = getString(StringResources.feedback_char_limit)
            binding.countText.gravity = Gravity.START
            binding.countText.setTextColor(ContextCompat.getColor(requireContext(), ResourceIds.red))
        } else {
            binding.countText.gravity = Gravity.END
            binding.countText.setTextColor(ContextCompat.getColor(requireContext(), ResourceIds.colorBlack)
            )
        }
    }

    private fun setupViews() {

        // Indicator mode turns off the bar's own touch handling, so the touch listener below is
        // the only way the rating changes.
        binding.ratingBar.setIsIndicator(true)

        // Assigning rating from the touch listener also fires this listener, so submit becomes
        // enabled as soon as a star is picked or any text exists.
        binding.ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            val hasText = binding.etFeedback.text.isNotEmpty()
            val canSubmit = rating > 0f || hasText
            setSubmitEnabled(canSubmit)
        }

        binding.ratingBar.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {

                    // Divides the bar into equal slices per star and makes the result 1-based; for
                    // example width 500 with 5 stars gives 100 px slices, so x = 120 yields 1 + 1
                    // = 2 stars.
                    val star = (event.x /
                            (v.width.toFloat() / binding.ratingBar.numStars)).toInt() + 1

                    // Drags past the right edge clamp to numStars; x = -10 gives (-0.1).toInt() +
                    // 1 = 1, and only x at or beyond one slice left of the edge reaches 0.
                    val safe = star.coerceIn(0, binding.ratingBar.numStars)

                    binding.ratingBar.rating = safe.toFloat()

                    // Returning true consumes the gesture, so the bar never handles it itself.
                    v.performClick()
                    true
                }
                else -> false
            }
        }




        setupTextWatchers()

        // The email field and the privacy notice appear only while a reply is requested.
        binding.emailRequiredCheckBox.setOnCheckedChangeListener { _, checked ->
            val vis = if (checked) View.VISIBLE else View.GONE
            binding.emailLayout.visibility = vis
            binding.tvPrivacyPolicy.visibility = vis
        }

        bindSubmitButton()
    }

    private fun bindSubmitButton() {
        binding.sendButton.setOnClickListener {
            // isDebounced records the tap time before the isAdded check runs.
            if (isDebounced()) return@setOnClickListener
            if (!isAdded) return@setOnClickListener
            AppHelper.hideKeyboard(requireActivity())
            // -1 marks a missing rating in the payload; handleRatingOutcome treats it like any
            // rating below five.
            var rate = -1f
            if (binding.ratingBar.rating > 0) {
                rate = binding.ratingBar.rating
            }
            // Re-enabled by submitFeedback on an invalid email or by sendFeedback on every network
            // outcome.
            setSubmitEnabled(false)
            if (binding.emailRequiredCheckBox.isChecked) {
                submitFeedback(rate)
            } else {
                sendFeedback(buildFeedback(rate, ""))
            }
        }
    }

    private fun setupTextWatchers() {
        TextWatcherUtils.addTextWatcher(binding.etFeedback, object : SimpleTextWatcher() {
            override fun onChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                val input = binding.etFeedback.text.toString()
                // Only leading whitespace is removed here; "  hi " becomes "hi ", and trailing
                // spaces remain until buildFeedback trims them.
                val cleaned = input.replace(Regex("^\\s+"), "")
                if (input != cleaned) {
                    // Setting the cleaned text triggers this watcher again
                    binding.etFeedback.setText(cleaned)
                    binding.etFeedback.setSelection(cleaned.length)
                    return
                }
                // Reached only once the text has no leading whitespace, so the button, counter and
                // hint all reflect the cleaned text.
                val rating = binding.ratingBar.rating
                val canSubmit = rating > 0f || cleaned.isNotEmpty()
                setSubmitEnabled(canSubmit)
                updateCharCounter()
                updateWordHint()
            }
        })
        TextWatcherUtils.addTextWatcher(binding.etEmailID, object : SimpleTextWatcher() {
            override fun onChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                // Any edit to the email hides an earlier validation error.
                binding.emailErrorText.visibility = View.GONE
            }
        })
    }

    /**
     * Shows the response checkbox layout only when the text has at least three words; while the
     * box is checked it returns early, so the layout holding that box is not hidden under it.
     */
    private fun updateWordHint() {
        if (binding.emailRequiredCheckBox.isChecked) {
            return
        }
        val text = binding.etFeedback.text.toString().trim { it <= ' ' }
        val singleSpaced = text.replace("\\s{2,}".toRegex(), " ")
        // Runs of whitespace were collapsed first, so "a  b c" splits into three words; empty text
        // splits into one empty string and hides the layout.
        val words = singleSpaced.split("[\\s]".toRegex()).toTypedArray()
        binding.responseCheckBoxLayout.visibility = if (words.size < 3) View.GONE else View.VISIBLE
    }

    /**
     * Creates the fallback dialog, then asks Play for review info; the dialog is shown right away
     * if the task is already successful, and again by the listeners below when the request fails.
     */
    private fun requestReview() {
        createRateDialog()
        val request = reviewManager.requestReviewFlow()

        if (request.isSuccessful) {
            rateUsDialog?.show()
        }
        // A successful result hands over to onReviewInfoReady; an unsuccessful one, or a caught
        // ActivityNotFoundException that is only logged, falls through to showing the dialog,
        // while a detached fragment shows nothing.
        request.addOnCompleteListener { req: Task<ReviewInfo?> ->
            try {
                if (!isAdded) return@addOnCompleteListener
                if (req.isSuccessful) {
                    onReviewInfoReady(req)
                    return@addOnCompleteListener
                }
            } catch (e: ActivityNotFoundException) {
                Log.d("TAG", "e: " + e.message)
            }
            rateUsDialog?.show()
        }
        request.addOnFailureListener { rateUsDialog?.show() }
    }

    /**
     * getResult is reached only from a successful task. When the launched review flow completes,
     * success shows the rate dialog and failure leaves the screen.
     */
    private fun onReviewInfoReady(req: Task<ReviewInfo?>) {
        if (!isAdded) return
        val reviewInfo = req.getResult()
        val flow = reviewManager.launchReviewFlow(requireActivity(), reviewInfo!!)
        if (flow.isSuccessful) {
            rateUsDialog?.show()
        }
        flow.addOnCompleteListener { task: Task<Void?> ->
            if (task.isSuccessful) {
                rateUsDialog?.show()
            } else {
                if (!isAdded) return@addOnCompleteListener
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Hides the soft keyboard whenever the fragment leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (isAdded) {
            AppHelper.hideKeyboard(requireActivity())
        }
    }

    private val SPAN_FLAGS = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    /**
     * Resolved on every read, so requireContext must succeed whenever a link is drawn.
     */
    private val blueColor: Int
        get() = ContextCompat.getColor(requireContext(), ResourceIds.blue)

    /**
     * Makes each occurrence of textToHighlight clickable by attaching one shared LinkClickSpan;
     * the text and LinkMovementMethod are set on every match so taps reach the span, and an absent
     * phrase leaves the view untouched.
     */
    private fun linkifyText(tv: TextView, textToHighlight: String, onClickListener: View.OnClickListener?) {
        val text = tv.text.toString()
        var searchFrom = 0
        // The search is case-sensitive. searchFrom moves one character past each match, so
        // overlapping occurrences are also found.
        var matchStart = text.indexOf(textToHighlight, 0, false)
        val span: ClickableSpan = LinkClickSpan(onClickListener)
        val spannable = SpannableString(tv.text)
        while (searchFrom < text.length && matchStart != -1) {
            matchStart = text.indexOf(textToHighlight, searchFrom, false)
            if (matchStart == -1) break
            spannable.setSpan(span, matchStart, matchStart + textToHighlight.length, SPAN_FLAGS)
            tv.setText(spannable, TextView.BufferType.SPANNABLE)
            tv.movementMethod = LinkMovementMethod.getInstance()
            searchFrom = matchStart + 1
        }
    }

    /**
     * Forwards clicks to the given listener when there is one, and draws linked text blue and
     * underlined.
     */
    private inner class LinkClickSpan internal constructor(private val listener: View.OnClickListener?) :
        ClickableSpan() {
        override fun onClick(textView: View) {
            listener?.onClick(textView)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = blueColor
            ds.isUnderlineText = true
        }
    }

    /**
     * Links the privacy-policy phrase inside tvPrivacyPolicy, so it only works when that view's
     * text contains the string exactly; a tap opens the policy URL in ActivityWebView with the
     * same phrase as title.
     */
    private fun setupPrivacyLink() {

        val privacyText =
            getString(StringResources.privacy_policy)

        linkifyText(
            binding.tvPrivacyPolicy,
            privacyText,
            View.OnClickListener {
                if (!isAdded) return@OnClickListener

                val url =
                    getString(StringResources.privacy_policy_link)

                openWebPage(url, getString(StringResources.privacy_policy))
            }
        )
    }



    /**
     * Gathers the rating, the trimmed feedback text, the launch values, the device language code,
     * the OS release and a "manufacturer model" string, plus the given email, which is empty when
     * no reply was requested.
     */
    private fun buildFeedback(rate: Float, email: String): FeedbackPojo {
        return FeedbackPojo(
            rate,
            binding.etFeedback.text.toString().trim(),
            appId,
            appVersion,
            Locale.getDefault().language,
            subscriptionDetails,
            Build.VERSION.RELEASE,
            appBuildNo,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            email
        )
    }
    /**
     * Ignores taps within 2000 ms of the last accepted one; accepted at 10000 ms, a tap at 11500
     * is dropped and one at 12100 goes through. Dropped taps leave lastClickTime unchanged.
     */
    private fun isDebounced(): Boolean {
        return if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
            true
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
            false
        }
    }   private fun isValidEmail(email: String): Boolean {
        val emailPattern = Pattern.compile(
            "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
            Pattern.CASE_INSENSITIVE
        )
        return emailPattern.matcher(email).matches()
    }


    private fun submitFeedback(rate: Float) {
        // The untrimmed text is validated, so a leading or trailing space fails the check even
        // though the sent address is trimmed.
        if (isValidEmail(binding.etEmailID.text.toString())) {
            val feedback = buildFeedback(
                rate,
                binding.etEmailID.text.toString().trim()
            )

            sendFeedback(feedback)
        } else {
            setSubmitEnabled(true)
            binding.emailErrorText.visibility = View.VISIBLE
        }
    }
    /**
     * Does nothing once the fragment is detached. The tint is posted to the UI thread, but
     * isEnabled is set on the calling thread.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        if (!isAdded) return
        requireActivity().runOnUiThread {
            binding.sendButton.backgroundTintList = ContextCompat.getColorStateList(
                requireContext(),
                if (enabled) ResourceIds.feedback_btn_color
                else ResourceIds.feedback_btn_color_disabled
            )
        }
        binding.sendButton.isEnabled = enabled
    }

    /**
     * Shows the progress bar, then posts only when NetworkUtils.isWifiInternetAvailable returns
     * true; otherwise it hides the bar, re-enables submit and shows a connectivity toast.
     */
    private fun sendFeedback(feedback: FeedbackPojo) {

        binding.progressBar.visibility = View.VISIBLE

        if (NetworkUtils.isWifiInternetAvailable(requireContext())) {

            val service =
                ServiceFactory.createService(
                    FeedbackApi::class.java
                )

            service.sendFeedback(feedback)
                .enqueue(object : Callback<FeedbackPojo> {

                    override fun onResponse(
                        call: Call<FeedbackPojo>,
                        response: Response<FeedbackPojo>
                    ) {
                        // The callback can arrive after the fragment is detached, when
                        // requireActivity would throw, so it returns first.
                        if (!isAdded) return
                        requireActivity().runOnUiThread {
                            binding.progressBar.visibility = View.GONE
                            setSubmitEnabled(true)
                            // Only HTTP 200 shows the success toast, yet the rating outcome below
                            // runs for any response code.
                            if (response.code() == HttpURLConnection.HTTP_OK) {
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    getString(StringResources.your_report_has_been_sent),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // A non-null rating is compared against 5; for example 4.0 pops the
                            // back stack and 5.0 starts requestReview.
                            feedback.rating?.let { handleRatingOutcome(it >= 5f) }
                        }
                    }

                    override fun onFailure(
                        call: Call<FeedbackPojo>,
                        t: Throwable
                    ) {
                        // On failure the screen stays open with submit re-enabled, so the user can
                        // retry.
                        if (!isAdded) return
                        requireActivity().runOnUiThread {
                            binding.progressBar.visibility = View.GONE
                            setSubmitEnabled(true)
                            Toast.makeText(
                                requireActivity().applicationContext,
                                getString(StringResources.failed_to_send_report),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })

        } else {
            binding.progressBar.visibility = View.GONE
            setSubmitEnabled(true)
            Toast.makeText(
                getActivity(),
                getString(StringResources.please_check_your_internet_connection),
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    /**
     * ActivityWebView receives the URL and title under the "links" and "title" extras.
     */
    private fun openWebPage(link: String, title: String) {
        val intent = Intent(requireActivity(), ActivityWebView::class.java)
        intent.putExtra("links", link)
        intent.putExtra("title", title)
        startActivity(intent)
    }
}
