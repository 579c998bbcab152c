/*
 * Wraps the fragment_about_us layout so callers reach its views through typed fields instead of
 * repeated lookups. inflate builds the layout and passes it to bind, or bind can be called on a
 * view inflated elsewhere. bind checks each required child in a fixed order and throws on the
 * first one it cannot find, so it never returns a partly filled binding. In a returned binding all
 * five child fields are non-null and the root is a ScrollView.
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
import com.google.android.material.button.MaterialButton;

public final class AboutUsBinding {

@NonNull
private final ScrollView rootView;


@NonNull
public final ImageView appIcon;

@NonNull
public final MaterialButton facebookButton;

@NonNull
public final TextView nameText;

@NonNull
public final MaterialButton privacyPolicyButton;

@NonNull
public final TextView versionText;

/**
 * Private, so instances come only from bind, which has already checked every argument for null.
 */
private AboutUsBinding(
        @NonNull ScrollView rootView,
        @NonNull MaterialButton facebookButton,
        @NonNull MaterialButton privacyPolicyButton,
        @NonNull ImageView appIcon,
        @NonNull TextView nameText,
        @NonNull TextView versionText
) {
    this.rootView = rootView;
    this.facebookButton = facebookButton;
    this.privacyPolicyButton = privacyPolicyButton;
    this.appIcon = appIcon;
    this.nameText = nameText;
    this.versionText = versionText;
}


@NonNull
public static AboutUsBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of this labeled block, which skips the return
    // and reaches the throw. Only the first missing ID in lookup order is reported, even if
    // several are absent.
    missingId:
    {
        MaterialButton facebookButton;
        facebookButton = ViewBindings.findChildViewById(rootView, R.id.btnFollowUsOnFacebookCCL);
        if (facebookButton == null) {
            id = R.id.btnFollowUsOnFacebookCCL;
            break missingId;
        }
        MaterialButton privacyPolicyButton;
        privacyPolicyButton = ViewBindings.findChildViewById(rootView, R.id.btnPrivacyPolicyCCL);
        if (privacyPolicyButton == null) {
            id = R.id.btnPrivacyPolicyCCL;
            break missingId;
        }
        ImageView appIcon;
        appIcon = ViewBindings.findChildViewById(rootView, R.id.ivAppIconCCL);
        if (appIcon == null) {
            id = R.id.ivAppIconCCL;
            break missingId;
        }
        TextView nameText;
        nameText = ViewBindings.findChildViewById(rootView, R.id.tvName);
        if (nameText == null) {
            id = R.id.tvName;
            break missingId;
        }
        TextView versionText;
        versionText = ViewBindings.findChildViewById(rootView, R.id.tvVersion);
        if (versionText == null) {
            id = R.id.tvVersion;
            break missingId;
        }

        // The cast throws ClassCastException when the root is not a ScrollView, for example when
        // bind is given the root of a different layout.
        return new AboutUsBinding((ScrollView) rootView,  facebookButton,  privacyPolicyButton,
                appIcon,  nameText,  versionText);
    }
    // getResourceName gives the package:type/entry form of the int ID, so a layout without
    // btnFollowUsOnFacebookCCL produces a message ending in id/btnFollowUsOnFacebookCCL.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static AboutUsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                     boolean attachToParent) {
    // Passing parent while inflating with false lets the root take layout params from parent
    // without being added to it. When attachToParent is true the view is added below, so parent
    // must then be non-null.
    @NonNull View root = inflater.inflate(R.layout.fragment_about_us, parent, false);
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
