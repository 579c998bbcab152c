/*
 * Wraps the fragment_feedback layout: thirteen required child views, among them two text inputs, a
 * check box, a rating bar, a progress bar and the send button, are bound to typed fields under a
 * ScrollView root. inflate builds the layout and hands it to bind, and bind can also be used alone
 * on a view inflated elsewhere. bind looks up every child in a fixed order and throws at the first
 * one missing, so a returned binding always has every field non-null. Several fields are named
 * differently from the view ID they come from, so use bind to trace a field back to the layout.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;
import com.google.android.material.button.MaterialButton;

public final class FeedbackBinding {

@NonNull
private final ScrollView rootView;


@NonNull
public final CheckBox emailRequiredCheckBox;

/**
 * Filled from R.id.etEmailID; the constructor takes it as emailEdit.
 */
@NonNull
public final EditText etEmailID;

@NonNull
public final TextView emailErrorText;

@NonNull
public final LinearLayout emailLayout;

/**
 * Filled from R.id.etFeedback; the constructor takes it as feedbackEdit.
 */
@NonNull
public final EditText etFeedback;

@NonNull
public final TextView rateAppText;

/**
 * Filled from R.id.rate.
 */
@NonNull
public final RatingBar ratingBar;

/**
 * Filled from R.id.llResponseCheckBox, a different LinearLayout from emailLayout, which comes from
 * R.id.llEmail.
 */
@NonNull
public final LinearLayout responseCheckBoxLayout;

@NonNull
public final MaterialButton sendButton;

@NonNull
public final TextView shareFeedbackText;

/**
 * Filled from R.id.pbProgress.
 */
@NonNull
public final ProgressBar progressBar;

/**
 * Filled from R.id.tv_privacy_policy; the constructor takes it as privacyPolicyText.
 */
@NonNull
public final TextView tvPrivacyPolicy;

/**
 * Filled from R.id.textCount.
 */
@NonNull
public final TextView countText;

/**
 * The parameter order differs from the order the fields are declared in. bind passes its locals in
 * this parameter order. Several parameters share a type: two EditTexts, two LinearLayouts and five
 * TextViews. A swapped argument would therefore still compile and silently bind the wrong view.
 */
private FeedbackBinding(
        @NonNull ScrollView rootView,
        @NonNull MaterialButton sendButton,
        @NonNull CheckBox emailRequiredCheckBox,
        @NonNull EditText emailEdit,
        @NonNull EditText feedbackEdit,
        @NonNull LinearLayout emailLayout,
        @NonNull LinearLayout responseCheckBoxLayout,
        @NonNull ProgressBar progressBar,
        @NonNull RatingBar ratingBar,
        @NonNull TextView countText,
        @NonNull TextView rateAppText,
        @NonNull TextView privacyPolicyText,
        @NonNull TextView shareFeedbackText,
        @NonNull TextView emailErrorText
) {
    this.rootView = rootView;
    this.sendButton = sendButton;
    this.emailRequiredCheckBox = emailRequiredCheckBox;
    this.etEmailID = emailEdit;
    this.etFeedback = feedbackEdit;
    this.emailLayout = emailLayout;
    this.responseCheckBoxLayout = responseCheckBoxLayout;
    this.progressBar = progressBar;
    this.ratingBar = ratingBar;
    this.countText = countText;
    this.rateAppText = rateAppText;
    this.tvPrivacyPolicy = privacyPolicyText;
    this.shareFeedbackText = shareFeedbackText;
    this.emailErrorText = emailErrorText;
}


@NonNull
public static FeedbackBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of this labeled block, skipping the constructor
    // call and reaching the throw. The order of the lookups decides which ID is reported when
    // several are missing: with both btnSendFeedback and rate absent, only btnSendFeedback is
    // named.
    missingId:
    {
        MaterialButton sendButton;
        sendButton = ViewBindings.findChildViewById(rootView, R.id.btnSendFeedback);
        if (sendButton == null) {
            id = R.id.btnSendFeedback;
            break missingId;
        }
        CheckBox emailRequiredCheckBox;
        emailRequiredCheckBox = ViewBindings.findChildViewById(rootView, R.id.cbEmailRequired);
        if (emailRequiredCheckBox == null) {
            id = R.id.cbEmailRequired;
            break missingId;
        }
        EditText emailEdit;
        emailEdit = ViewBindings.findChildViewById(rootView, R.id.etEmailID);
        if (emailEdit == null) {
            id = R.id.etEmailID;
            break missingId;
        }
        EditText feedbackEdit;
        feedbackEdit = ViewBindings.findChildViewById(rootView, R.id.etFeedback);
        if (feedbackEdit == null) {
            id = R.id.etFeedback;
            break missingId;
        }
        LinearLayout emailLayout;
        emailLayout = ViewBindings.findChildViewById(rootView, R.id.llEmail);
        if (emailLayout == null) {
            id = R.id.llEmail;
            break missingId;
        }
        LinearLayout responseCheckBoxLayout;
        responseCheckBoxLayout = ViewBindings.findChildViewById(rootView, R.id.llResponseCheckBox);
        if (responseCheckBoxLayout == null) {
            id = R.id.llResponseCheckBox;
            break missingId;
        }
        ProgressBar progressBar;
        progressBar = ViewBindings.findChildViewById(rootView, R.id.pbProgress);
        if (progressBar == null) {
            id = R.id.pbProgress;
            break missingId;
        }
        RatingBar ratingBar;
        ratingBar = ViewBindings.findChildViewById(rootView, R.id.rate);
        if (ratingBar == null) {
            id = R.id.rate;
            break missingId;
        }
        TextView countText;
        countText = ViewBindings.findChildViewById(rootView, R.id.textCount);
        if (countText == null) {
            id = R.id.textCount;
            break missingId;
        }
        TextView rateAppText;
        rateAppText = ViewBindings.findChildViewById(rootView, R.id.tvPleaseRateThisApp);
        if (rateAppText == null) {
            id = R.id.tvPleaseRateThisApp;
            break missingId;
        }
        TextView privacyPolicyText;
        privacyPolicyText = ViewBindings.findChildViewById(rootView, R.id.tv_privacy_policy);
        if (privacyPolicyText == null) {
            id = R.id.tv_privacy_policy;
            break missingId;
        }
        TextView shareFeedbackText;
        shareFeedbackText = ViewBindings.findChildViewById(rootView, R.id.tvShareFeedback);
        if (shareFeedbackText == null) {
            id = R.id.tvShareFeedback;
            break missingId;
        }
        TextView emailErrorText;
        emailErrorText = ViewBindings.findChildViewById(rootView, R.id.txtEmailIdError);
        if (emailErrorText == null) {
            id = R.id.txtEmailIdError;
            break missingId;
        }

        // The arguments follow the constructor's parameter order, not the order of the field
        // declarations. The cast throws ClassCastException if the root is not a ScrollView.
        return new FeedbackBinding((ScrollView) rootView,  sendButton,  emailRequiredCheckBox,
                emailEdit,  feedbackEdit,  emailLayout,  responseCheckBoxLayout,  progressBar,
                ratingBar,  countText,  rateAppText,  privacyPolicyText,  shareFeedbackText,
                emailErrorText);
    }
    // getResourceName expands the int ID into package:type/entry form, so a missing send button
    // produces a message ending in id/btnSendFeedback.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static FeedbackBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                      boolean attachToParent) {
    // Passing parent while using false gives the root layout params from parent without attaching
    // it. Adding the view by hand when attachToParent is true requires a non-null parent.
    @NonNull View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public ScrollView getRoot() {
    return this.rootView;
}
}
