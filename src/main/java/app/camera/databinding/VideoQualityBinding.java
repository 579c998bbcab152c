package app.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.galdara.R;

/**
 * Binding for the fragment_video_quality layout.
 */
public final class VideoQualityBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView connectionText;

  @NonNull
  public final Button editQualityButton;

  @NonNull
  public final TextView qualityText;

  private VideoQualityBinding(@NonNull LinearLayout rootView, @NonNull TextView connectionText,
      @NonNull Button editQualityButton, @NonNull TextView qualityText) {
    this.rootView = rootView;
    this.connectionText = connectionText;
    this.editQualityButton = editQualityButton;
    this.qualityText = qualityText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoQualityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_video_quality, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoQualityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.connectionText;
      TextView connectionText = ViewBindings.findChildViewById(rootView, id);
      if (connectionText == null) {
        break missingId;
      }
      id = R.id.editQualityButton;
      Button editQualityButton = ViewBindings.findChildViewById(rootView, id);
      if (editQualityButton == null) {
        break missingId;
      }
      id = R.id.qualityText;
      TextView qualityText = ViewBindings.findChildViewById(rootView, id);
      if (qualityText == null) {
        break missingId;
      }
      return new VideoQualityBinding((LinearLayout) rootView, connectionText, editQualityButton,
          qualityText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
