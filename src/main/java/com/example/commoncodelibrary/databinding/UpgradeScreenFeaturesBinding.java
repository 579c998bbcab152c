/*
 * Inflates and binds the upgrade_screen_features layout, whose root is a TableLayout holding a
 * RecyclerView. That RecyclerView is looked up by the id rvIntroView and exposed as rvIntro.
 * inflate inflates without attaching, adds the root to the parent when asked, and passes it to
 * bind. bind throws a NullPointerException naming the id if the RecyclerView is absent.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;

public final class UpgradeScreenFeaturesBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final RecyclerView rvIntro;

  private UpgradeScreenFeaturesBinding(@NonNull TableLayout rootView,
      @NonNull RecyclerView rvIntro) {
    this.rootView = rootView;
    this.rvIntro = rvIntro;
  }

  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgradeScreenFeaturesBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.upgrade_screen_features, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpgradeScreenFeaturesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The field name rvIntro and the layout id rvIntroView differ, so a search by one name won't
      // find the other.
      id = R.id.rvIntroView;
      RecyclerView rvIntro = ViewBindings.findChildViewById(rootView, id);
      if (rvIntro == null) {
        break missingId;
      }

      // The root is cast only after the child is found, so a non-TableLayout root fails with
      // ClassCastException rather than the missing-id error.
      return new UpgradeScreenFeaturesBinding((TableLayout) rootView, rvIntro);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
