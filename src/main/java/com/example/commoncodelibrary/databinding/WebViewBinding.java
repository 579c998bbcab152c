/*
 * Wraps the activity_web_view layout: a WebView, a toolbar row with a back image and a title, and
 * a loading row under a ConstraintLayout root. bind looks up the five children in a fixed order
 * and throws naming the first one missing. Both inflate overloads end in bind, and the
 * one-argument form passes no parent.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;

public final class WebViewBinding {

@NonNull
private final ConstraintLayout rootView;


@NonNull
public final ImageView backButton;

/**
 * Filled from R.id.loading.
 */
@NonNull
public final LinearLayout loadingLayout;

/**
 * Filled from R.id.tvTitleName.
 */
@NonNull
public final TextView titleText;

/**
 * Filled from R.id.llToolbar, a different LinearLayout from loadingLayout.
 */
@NonNull
public final LinearLayout toolbar;

@NonNull
public final WebView webView;

/**
 * Private, so instances come only from bind. The two LinearLayout parameters could be swapped
 * without a compile error.
 */
private WebViewBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull ImageView backButton,
        @NonNull LinearLayout toolbar,
        @NonNull LinearLayout loadingLayout,
        @NonNull TextView titleText,
        @NonNull WebView webView
) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.toolbar = toolbar;
    this.loadingLayout = loadingLayout;
    this.titleText = titleText;
    this.webView = webView;
}


@NonNull
public static WebViewBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of the block to the throw. ivBack is also
    // looked up by TutorialBinding, but each bind searches only under its own root, so the shared
    // ID does not clash.
    missingId:
    {
        ImageView backButton;
        backButton = ViewBindings.findChildViewById(rootView, R.id.ivBack);
        if (backButton == null) {
            id = R.id.ivBack;
            break missingId;
        }
        LinearLayout toolbar;
        toolbar = ViewBindings.findChildViewById(rootView, R.id.llToolbar);
        if (toolbar == null) {
            id = R.id.llToolbar;
            break missingId;
        }
        LinearLayout loadingLayout;
        loadingLayout = ViewBindings.findChildViewById(rootView, R.id.loading);
        if (loadingLayout == null) {
            id = R.id.loading;
            break missingId;
        }
        TextView titleText;
        titleText = ViewBindings.findChildViewById(rootView, R.id.tvTitleName);
        if (titleText == null) {
            id = R.id.tvTitleName;
            break missingId;
        }
        WebView webView;
        webView = ViewBindings.findChildViewById(rootView, R.id.webView);
        if (webView == null) {
            id = R.id.webView;
            break missingId;
        }

        // The cast throws ClassCastException if the root is not a ConstraintLayout.
        return new WebViewBinding((ConstraintLayout) rootView,  backButton,  toolbar, loadingLayout,
                titleText,  webView);
    }
    // The message ends in the entry name of the missing view, for example id/webView.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static WebViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means no parent layout params and no attach, so the null is never
    // dereferenced.
    return inflate(inflater, null, false);
}


@NonNull
public static WebViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                     boolean attachToParent) {
    // The root is added to parent only when attachToParent is true, which then requires a non-null
    // parent.
    @NonNull View root = inflater.inflate(R.layout.activity_web_view, parent, false);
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
