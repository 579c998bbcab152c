/*
 * Wraps the more_apps_list layout, whose root is a ConstraintLayout holding an image, three texts,
 * two buttons, a Barrier and a nested ConstraintLayout. bind searches for each of the eight
 * children in a fixed order and throws with the resource name of the first one it cannot find, so
 * it returns either a fully bound instance or nothing. inflate builds the layout, optionally
 * attaches it to a parent, and then runs bind on it. getRoot hands back the outer layout for use
 * as a list item or content view.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;
import com.google.android.material.button.MaterialButton;

public final class MoreAppsListBinding {

@NonNull
private final ConstraintLayout rootView;


/**
 * A ConstraintLayout helper view. It is bound like any other child, so the layout must give it the
 * ID barrier or bind throws.
 */
@NonNull
public final Barrier barrier;

@NonNull
public final MaterialButton detailsButton;

/**
 * Found by R.id.lLayout among the root's children, so it is a view below the root, not the
 * ConstraintLayout returned by getRoot.
 */
@NonNull
public final ConstraintLayout productLayout;

@NonNull
public final TextView productDescText;

@NonNull
public final ImageView productImage;

@NonNull
public final TextView productNameText;

@NonNull
public final TextView productTitleText;

@NonNull
public final MaterialButton watchButton;

/**
 * Private, so only bind creates instances, after each child has been found. Pairs of the same type
 * (two MaterialButtons, two ConstraintLayouts, three TextViews) would still compile if swapped, so
 * the argument order in bind must match this list.
 */
private MoreAppsListBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull Barrier barrier,
        @NonNull MaterialButton detailsButton,
        @NonNull MaterialButton watchButton,
        @NonNull ImageView productImage,
        @NonNull ConstraintLayout productLayout,
        @NonNull TextView productDescText,
        @NonNull TextView productNameText,
        @NonNull TextView productTitleText
) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.detailsButton = detailsButton;
    this.watchButton = watchButton;
    this.productImage = productImage;
    this.productLayout = productLayout;
    this.productDescText = productDescText;
    this.productNameText = productNameText;
    this.productTitleText = productTitleText;
}


@NonNull
public static MoreAppsListBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of the labeled block, so the constructor call
    // is skipped and the throw after the block runs. The lookup order sets which ID is reported
    // when several are missing: barrier comes first and tvProductTitle last.
    missingId:
    {
        Barrier barrier;
        barrier = ViewBindings.findChildViewById(rootView, R.id.barrier);
        if (barrier == null) {
            id = R.id.barrier;
            break missingId;
        }
        MaterialButton detailsButton;
        detailsButton = ViewBindings.findChildViewById(rootView, R.id.btnDetails);
        if (detailsButton == null) {
            id = R.id.btnDetails;
            break missingId;
        }
        MaterialButton watchButton;
        watchButton = ViewBindings.findChildViewById(rootView, R.id.btnWatch);
        if (watchButton == null) {
            id = R.id.btnWatch;
            break missingId;
        }
        ImageView productImage;
        productImage = ViewBindings.findChildViewById(rootView, R.id.iVProductImage);
        if (productImage == null) {
            id = R.id.iVProductImage;
            break missingId;
        }
        ConstraintLayout productLayout;
        productLayout = ViewBindings.findChildViewById(rootView, R.id.lLayout);
        if (productLayout == null) {
            id = R.id.lLayout;
            break missingId;
        }
        TextView productDescText;
        productDescText = ViewBindings.findChildViewById(rootView, R.id.tvProductDesc);
        if (productDescText == null) {
            id = R.id.tvProductDesc;
            break missingId;
        }
        TextView productNameText;
        productNameText = ViewBindings.findChildViewById(rootView, R.id.tvProductName);
        if (productNameText == null) {
            id = R.id.tvProductName;
            break missingId;
        }
        TextView productTitleText;
        productTitleText = ViewBindings.findChildViewById(rootView, R.id.tvProductTitle);
        if (productTitleText == null) {
            id = R.id.tvProductTitle;
            break missingId;
        }

        // The cast throws ClassCastException if the root is not a ConstraintLayout.
        return new MoreAppsListBinding((ConstraintLayout) rootView,  barrier,  detailsButton,
                watchButton,  productImage,  productLayout,  productDescText,  productNameText,
                productTitleText);
    }
    // getResourceName turns the int into package:type/entry form, for example a message ending in
    // id/btnWatch when the watch button is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static MoreAppsListBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while using false lets the root take parent's layout params without being
    // attached. The manual addView runs only for true and then needs a non-null parent.
    @NonNull View root = inflater.inflate(R.layout.more_apps_list, parent, false);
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
