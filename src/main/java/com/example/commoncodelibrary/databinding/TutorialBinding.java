/*
 * Wraps the activity_tutorial layout: a media3 PlayerView, a back image and an error text under a
 * ConstraintLayout root. bind looks up the three children in a fixed order and throws at the first
 * one missing. Both inflate overloads end in bind, and the one-argument form delegates with no
 * parent.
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
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;

public final class TutorialBinding {

@NonNull
private final ConstraintLayout rootView;


@NonNull
public final ImageView backButton;

/**
 * Filled from R.id.exoplayerView.
 */
@NonNull
public final PlayerView playerView;

@NonNull
public final TextView errorText;

private TutorialBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull PlayerView playerView,
        @NonNull ImageView backButton,
        @NonNull TextView errorText
) {
    this.rootView = rootView;
    this.playerView = playerView;
    this.backButton = backButton;
    this.errorText = errorText;
}


@NonNull
public static TutorialBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of the block to the throw. exoplayerView is
    // checked first, so it is the one named if every child is missing.
    missingId:
    {
        PlayerView playerView;
        playerView = ViewBindings.findChildViewById(rootView, R.id.exoplayerView);
        if (playerView == null) {
            id = R.id.exoplayerView;
            break missingId;
        }
        ImageView backButton;
        backButton = ViewBindings.findChildViewById(rootView, R.id.ivBack);
        if (backButton == null) {
            id = R.id.ivBack;
            break missingId;
        }
        TextView errorText;
        errorText = ViewBindings.findChildViewById(rootView, R.id.tvErrorMsg);
        if (errorText == null) {
            id = R.id.tvErrorMsg;
            break missingId;
        }

        // The cast throws ClassCastException if the root is not a ConstraintLayout.
        return new TutorialBinding((ConstraintLayout) rootView,  playerView,  backButton, errorText);
    }
    // The message holds the full resource name, ending for example in id/tvErrorMsg.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static TutorialBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root is neither attached nor given parent layout params,
    // and the null parent is never dereferenced.
    return inflate(inflater, null, false);
}


@NonNull
public static TutorialBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                      boolean attachToParent) {
    // The view is added to parent only for true, which then requires a non-null parent.
    @NonNull View root = inflater.inflate(R.layout.activity_tutorial, parent, false);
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
