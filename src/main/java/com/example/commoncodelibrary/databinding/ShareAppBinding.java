/*
 * Wraps the fragment_share_this_app layout: an icon, three texts and a share button under a
 * ConstraintLayout root. bind looks up the five children in a fixed order and throws at the first
 * one missing. inflate builds the layout and returns the result of bind, so every field of a
 * returned binding is non-null.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;
import com.google.android.material.button.MaterialButton;

public final class ShareAppBinding {

@NonNull
private final ConstraintLayout rootView;


@NonNull
public final ImageView appIcon;

/**
 * Filled from R.id.name.
 */
@NonNull
public final TextView appName;

@NonNull
public final MaterialButton shareButton;

/**
 * Filled from R.id.shareTitle, a different view from titleText, which comes from R.id.title.
 */
@NonNull
public final TextView shareTitleText;

@NonNull
public final TextView titleText;

/**
 * Private, so only bind creates instances. The three TextView parameters can be swapped without a
 * compile error.
 */
private ShareAppBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull ImageView appIcon,
        @NonNull TextView appName,
        @NonNull MaterialButton shareButton,
        @NonNull TextView shareTitleText,
        @NonNull TextView titleText
) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appName = appName;
    this.shareButton = shareButton;
    this.shareTitleText = shareTitleText;
    this.titleText = titleText;
}


@NonNull
public static ShareAppBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of the block to the throw. Only the first
    // missing ID in lookup order, appIcon through title, is reported.
    missingId:
    {
        ImageView appIcon;
        appIcon = ViewBindings.findChildViewById(rootView, R.id.appIcon);
        if (appIcon == null) {
            id = R.id.appIcon;
            break missingId;
        }
        TextView appName;
        appName = ViewBindings.findChildViewById(rootView, R.id.name);
        if (appName == null) {
            id = R.id.name;
            break missingId;
        }
        MaterialButton shareButton;
        shareButton = ViewBindings.findChildViewById(rootView, R.id.shareButton);
        if (shareButton == null) {
            id = R.id.shareButton;
            break missingId;
        }
        TextView shareTitleText;
        shareTitleText = ViewBindings.findChildViewById(rootView, R.id.shareTitle);
        if (shareTitleText == null) {
            id = R.id.shareTitle;
            break missingId;
        }
        TextView titleText;
        titleText = ViewBindings.findChildViewById(rootView, R.id.title);
        if (titleText == null) {
            id = R.id.title;
            break missingId;
        }

        // The cast throws ClassCastException if the root is not a ConstraintLayout.
        return new ShareAppBinding((ConstraintLayout) rootView,  appIcon,  appName,  shareButton,
                shareTitleText,  titleText);
    }
    // The message ends in the entry name of the missing view, for example id/shareButton.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static ShareAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                      boolean attachToParent) {
    // parent only supplies layout params here; the root is added to it only when attachToParent is
    // true, which then requires a non-null parent.
    @NonNull View root = inflater.inflate(R.layout.fragment_share_this_app, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public ConstraintLayout getRoot() {
    return this.rootView;
}
}
