/*
 * Wraps the intro_view layout, whose root is a LinearLayout, with two icon and text pairs plus a
 * title text. bind looks up all five children in a fixed order and throws on the first one
 * missing. inflate builds the layout and then calls bind, so either entry point returns a binding
 * with every field non-null.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;

public final class IntroViewBinding {

@NonNull
private final LinearLayout rootView;


@NonNull
public final ImageView freeIcon;

@NonNull
public final TextView freeText;

@NonNull
public final ImageView premiumIcon;

@NonNull
public final TextView premiumText;

@NonNull
public final TextView titleText;

/**
 * Private, so instances come only from bind after every lookup has succeeded. Both icons share the
 * ImageView type and three arguments share TextView, so swapping two of them would still compile.
 */
private IntroViewBinding(@NonNull LinearLayout rootView, @NonNull ImageView freeIcon,
                         @NonNull ImageView premiumIcon, @NonNull TextView freeText,
                         @NonNull TextView premiumText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.freeIcon = freeIcon;
    this.premiumIcon = premiumIcon;
    this.freeText = freeText;
    this.premiumText = premiumText;
    this.titleText = titleText;
}


@NonNull
public static IntroViewBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of this block to the throw. Only the first
    // missing ID is reported: introIsFree first, tvIntroTitle last.
    missingId:
    {
        ImageView freeIcon;
        freeIcon = ViewBindings.findChildViewById(rootView, R.id.introIsFree);
        if (freeIcon == null) {
            id = R.id.introIsFree;
            break missingId;
        }
        ImageView premiumIcon;
        premiumIcon = ViewBindings.findChildViewById(rootView, R.id.introIsPremium);
        if (premiumIcon == null) {
            id = R.id.introIsPremium;
            break missingId;
        }
        TextView freeText;
        freeText = ViewBindings.findChildViewById(rootView, R.id.tvIntroIsFree);
        if (freeText == null) {
            id = R.id.tvIntroIsFree;
            break missingId;
        }
        TextView premiumText;
        premiumText = ViewBindings.findChildViewById(rootView, R.id.tvIntroIsPremium);
        if (premiumText == null) {
            id = R.id.tvIntroIsPremium;
            break missingId;
        }
        TextView titleText;
        titleText = ViewBindings.findChildViewById(rootView, R.id.tvIntroTitle);
        if (titleText == null) {
            id = R.id.tvIntroTitle;
            break missingId;
        }

        // The cast throws ClassCastException if the root is not a LinearLayout.
        return new IntroViewBinding((LinearLayout) rootView, freeIcon, premiumIcon, freeText,
                premiumText, titleText);
    }
    // The message carries the full resource name, for example one ending in id/tvIntroTitle when
    // the title is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static IntroViewBinding inflate(@NonNull LayoutInflater inflater,
                                       @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params, but the root is attached only when attachToParent is true,
    // which then requires a non-null parent.
    @NonNull View root = inflater.inflate(R.layout.intro_view, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public LinearLayout getRoot() {
    return this.rootView;
}
}
