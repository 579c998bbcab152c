/*
 * Inflates and binds the upgrade_adapter_view layout. inflate always inflates detached, adds the
 * root to the parent only when asked, then hands the root to bind. bind looks up the required
 * tvNumber child and builds the holder. The root view also serves as rootLayout, so both fields
 * refer to the same LinearLayout.
 */
package com.example.commoncodelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.example.commoncodelibrary.R;

public final class UpgradeAdapterViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TextView tvNumber;

  private UpgradeAdapterViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rootLayout, @NonNull TextView tvNumber) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.tvNumber = tvNumber;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgradeAdapterViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view by hand keeps bind's argument the inflated root, since
    // inflate would return the parent if it attached.
    View root = inflater.inflate(R.layout.upgrade_adapter_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpgradeAdapterViewBinding bind(@NonNull View rootView) {
    // The root must be a LinearLayout; any other root type makes this cast throw
    // ClassCastException before the child lookup runs.
    LinearLayout rootLayout = (LinearLayout) rootView;

    int id;
    // Labelled block: a failed lookup breaks out to one shared throw, which reports the resource
    // name of the id that was last tried.
    missingId: {
      id = R.id.tvNumber;
      TextView tvNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvNumber == null) {
        break missingId;
      }

      return new UpgradeAdapterViewBinding((LinearLayout) rootView, rootLayout, tvNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
