/*
 * Wraps the fragment_upgrade_c_view layout: a ViewPager2, a RecyclerView and next and previous
 * image buttons under a ConstraintLayout root. bind finds the four children in a fixed order and
 * throws naming the first one missing. inflate builds the layout and returns bind's result, so
 * every field of a returned binding is non-null.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.example.commoncodelibrary.R;

public final class UpgradeViewBinding {

@NonNull
private final ConstraintLayout rootView;


@NonNull
public final ImageButton nextButton;

/**
 * Filled from R.id.rvPageNumber.
 */
@NonNull
public final RecyclerView pageNumberList;

@NonNull
public final ImageButton prevButton;

@NonNull
public final ViewPager2 viewPager;

/**
 * Private, so only bind creates instances. The two ImageButton parameters share a type, so
 * swapping next and previous would still compile.
 */
private UpgradeViewBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull ImageButton nextButton,
        @NonNull ImageButton prevButton,
        @NonNull RecyclerView pageNumberList,
        @NonNull ViewPager2 viewPager
) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.prevButton = prevButton;
    this.pageNumberList = pageNumberList;
    this.viewPager = viewPager;
}


@NonNull
public static UpgradeViewBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup stores its ID and breaks out of the block to the throw. btnNext is checked
    // first and viewPager last, and only the first missing ID is reported.
    missingId:
    {
        ImageButton nextButton;
        nextButton = ViewBindings.findChildViewById(rootView, R.id.btnNext);
        if (nextButton == null) {
            id = R.id.btnNext;
            break missingId;
        }
        ImageButton prevButton;
        prevButton = ViewBindings.findChildViewById(rootView, R.id.btnPrev);
        if (prevButton == null) {
            id = R.id.btnPrev;
            break missingId;
        }
        RecyclerView pageNumberList;
        pageNumberList = ViewBindings.findChildViewById(rootView, R.id.rvPageNumber);
        if (pageNumberList == null) {
            id = R.id.rvPageNumber;
            break missingId;
        }
        ViewPager2 viewPager;
        viewPager = ViewBindings.findChildViewById(rootView, R.id.viewPager);
        if (viewPager == null) {
            id = R.id.viewPager;
            break missingId;
        }

        // The cast throws ClassCastException if the root is not a ConstraintLayout.
        return new UpgradeViewBinding((ConstraintLayout) rootView,  nextButton,  prevButton,
                pageNumberList,  viewPager);
    }
    // getResourceName expands the int, so a missing pager produces a message ending in
    // id/viewPager.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
}

@NonNull
public static UpgradeViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                         boolean attachToParent) {
    // Passing parent with false gives the root parent's layout params without attaching it. It is
    // attached below only for true, which needs a non-null parent.
    @NonNull View root = inflater.inflate(R.layout.fragment_upgrade_c_view, parent, false);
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
