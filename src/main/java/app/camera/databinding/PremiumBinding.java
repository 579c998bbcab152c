package app.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.galdara.R;

/**
 * Binding for the premium_activity layout: the two purchase buttons; the layout also holds the
 * upgradeFeaturesContainer the features fragment is placed in.
 */
public final class PremiumBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button monthlyButton;

  @NonNull
  public final Button yearlyButton;

  private PremiumBinding(@NonNull LinearLayout rootView, @NonNull Button monthlyButton,
      @NonNull Button yearlyButton) {
    this.rootView = rootView;
    this.monthlyButton = monthlyButton;
    this.yearlyButton = yearlyButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.premium_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PremiumBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.monthlyButton;
      Button monthlyButton = ViewBindings.findChildViewById(rootView, id);
      if (monthlyButton == null) {
        break missingId;
      }
      id = R.id.yearlyButton;
      Button yearlyButton = ViewBindings.findChildViewById(rootView, id);
      if (yearlyButton == null) {
        break missingId;
      }
      return new PremiumBinding((LinearLayout) rootView, monthlyButton, yearlyButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
