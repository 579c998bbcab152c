package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.galdara.R;

/**
 * Binding for the activity_starting_screen layout: the three images Glide fills on the splash
 * screen.
 */
public final class ActivityStartingScreenBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView getStartedImage;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ImageView welcomeImage;

  private ActivityStartingScreenBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView getStartedImage, @NonNull ImageView logoImage,
      @NonNull ImageView welcomeImage) {
    this.rootView = rootView;
    this.getStartedImage = getStartedImage;
    this.logoImage = logoImage;
    this.welcomeImage = welcomeImage;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartingScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartingScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_starting_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartingScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.getStartedImage;
      ImageView getStartedImage = ViewBindings.findChildViewById(rootView, id);
      if (getStartedImage == null) {
        break missingId;
      }
      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }
      id = R.id.welcomeImage;
      ImageView welcomeImage = ViewBindings.findChildViewById(rootView, id);
      if (welcomeImage == null) {
        break missingId;
      }
      return new ActivityStartingScreenBinding((LinearLayout) rootView, getStartedImage, logoImage,
          welcomeImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
