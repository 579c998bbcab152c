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
 * Binding for the fragment_tutorial layout (the app's tutorial menu, not the library's player
 * screen).
 */
public final class TutorialBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button helpButton;

  @NonNull
  public final Button videoButton;

  private TutorialBinding(@NonNull LinearLayout rootView, @NonNull Button helpButton,
      @NonNull Button videoButton) {
    this.rootView = rootView;
    this.helpButton = helpButton;
    this.videoButton = videoButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.helpButton;
      Button helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }
      id = R.id.videoButton;
      Button videoButton = ViewBindings.findChildViewById(rootView, id);
      if (videoButton == null) {
        break missingId;
      }
      return new TutorialBinding((LinearLayout) rootView, helpButton, videoButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
