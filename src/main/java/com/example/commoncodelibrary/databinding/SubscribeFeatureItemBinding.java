/*
 * Wraps the item_subscribe_features layout: two icons and two texts under a ScrollView root. bind
 * finds each child in a fixed order and throws naming the first one missing. inflate builds the
 * layout and then calls bind, so a returned binding always has all four fields set.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;

public final class SubscribeFeatureItemBinding {

@NonNull
private final ScrollView rootView;


@NonNull
public final ImageView featureIcon;

@NonNull
public final TextView featureSubtitle;

@NonNull
public final TextView featureTitle;

/**
 * Filled from R.id.ivPremium; featureIcon comes from R.id.ivFeatureIcon.
 */
@NonNull
public final ImageView premiumIcon;

/**
 * Private, so instances exist only after bind has found every child. The two ImageViews and the
 * two TextViews could be swapped without a compile error.
 */
private SubscribeFeatureItemBinding(
        @NonNull ScrollView rootView,
        @NonNull ImageView featureIcon,
        @NonNull ImageView premiumIcon,
        @NonNull TextView featureSubtitle,
        @NonNull TextView featureTitle
) {
    this.rootView = rootView;
    this.featureIcon = featureIcon;
    this.premiumIcon = premiumIcon;
    this.featureSubtitle = featureSubtitle;
    this.featureTitle = featureTitle;
}


@NonNull
public static SubscribeFeatureItemBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of this block to the throw. When several are
    // missing, ivFeatureIcon is checked first and tvFeatureTitle last, and only the first one
    // missing is named.
    missingId:
    {
        ImageView featureIcon;
        featureIcon = ViewBindings.findChildViewById(rootView, R.id.ivFeatureIcon);
        if (featureIcon == null) {
            id = R.id.ivFeatureIcon;
            break missingId;
        }
        ImageView premiumIcon;
        premiumIcon = ViewBindings.findChildViewById(rootView, R.id.ivPremium);
        if (premiumIcon == null) {
            id = R.id.ivPremium;
            break missingId;
        }
        TextView featureSubtitle;
        featureSubtitle = ViewBindings.findChildViewById(rootView, R.id.tvFeatureSubTitle);
        if (featureSubtitle == null) {
            id = R.id.tvFeatureSubTitle;
            break missingId;
        }
        TextView featureTitle;
        featureTitle = ViewBindings.findChildViewById(rootView, R.id.tvFeatureTitle);
        if (featureTitle == null) {
            id = R.id.tvFeatureTitle;
            break missingId;
        }

        // The cast throws ClassCastException if the root is not a ScrollView.
        return new SubscribeFeatureItemBinding((ScrollView) rootView,  featureIcon,  premiumIcon,
                featureSubtitle,  featureTitle);
    }
    // The message holds the full resource name, ending for example in id/tvFeatureSubTitle.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static SubscribeFeatureItemBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the root unattached while still using parent's layout params;
    // attaching happens below only for true, which then needs a non-null parent.
    @NonNull View root = inflater.inflate(R.layout.item_subscribe_features, parent, false);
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
