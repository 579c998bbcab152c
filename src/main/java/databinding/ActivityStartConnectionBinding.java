package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.galdara.R;

/**
 * Binding for the activity_start_connection layout. The second connection button, the premium
 * separator and the subtitle may be absent from a layout variant, so they are nullable.
 */
public final class ActivityStartConnectionBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView bannerImage;

  @NonNull
  public final ImageView nightImage;

  @NonNull
  public final Button firstConnectionButton;

  @NonNull
  public final Button thirdConnectionButton;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final ImageView premiumBanner;

  @NonNull
  public final TextView premiumLabel;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView descriptionText;

  @Nullable
  public final Button secondConnectionButton;

  @Nullable
  public final View premiumSeparator;

  @Nullable
  public final TextView subtitleText;

  private ActivityStartConnectionBinding(@NonNull ScrollView rootView,
      @NonNull ImageView bannerImage, @NonNull ImageView nightImage,
      @NonNull Button firstConnectionButton, @NonNull Button thirdConnectionButton,
      @NonNull Button continueButton, @NonNull ImageView premiumBanner,
      @NonNull TextView premiumLabel, @NonNull TextView titleText,
      @NonNull TextView descriptionText, @Nullable Button secondConnectionButton,
      @Nullable View premiumSeparator, @Nullable TextView subtitleText) {
    this.rootView = rootView;
    this.bannerImage = bannerImage;
    this.nightImage = nightImage;
    this.firstConnectionButton = firstConnectionButton;
    this.thirdConnectionButton = thirdConnectionButton;
    this.continueButton = continueButton;
    this.premiumBanner = premiumBanner;
    this.premiumLabel = premiumLabel;
    this.titleText = titleText;
    this.descriptionText = descriptionText;
    this.secondConnectionButton = secondConnectionButton;
    this.premiumSeparator = premiumSeparator;
    this.subtitleText = subtitleText;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_start_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartConnectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bannerImage;
      ImageView bannerImage = ViewBindings.findChildViewById(rootView, id);
      if (bannerImage == null) {
        break missingId;
      }
      id = R.id.nightImage;
      ImageView nightImage = ViewBindings.findChildViewById(rootView, id);
      if (nightImage == null) {
        break missingId;
      }
      id = R.id.firstConnectionButton;
      Button firstConnectionButton = ViewBindings.findChildViewById(rootView, id);
      if (firstConnectionButton == null) {
        break missingId;
      }
      id = R.id.thirdConnectionButton;
      Button thirdConnectionButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdConnectionButton == null) {
        break missingId;
      }
      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }
      id = R.id.premiumBanner;
      ImageView premiumBanner = ViewBindings.findChildViewById(rootView, id);
      if (premiumBanner == null) {
        break missingId;
      }
      id = R.id.premiumLabel;
      TextView premiumLabel = ViewBindings.findChildViewById(rootView, id);
      if (premiumLabel == null) {
        break missingId;
      }
      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }
      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }
      Button secondConnectionButton =
          ViewBindings.findChildViewById(rootView, R.id.secondConnectionButton);
      View premiumSeparator =
          ViewBindings.findChildViewById(rootView, R.id.premiumSeparator);
      TextView subtitleText =
          ViewBindings.findChildViewById(rootView, R.id.subtitleText);
      return new ActivityStartConnectionBinding((ScrollView) rootView, bannerImage, nightImage,
          firstConnectionButton, thirdConnectionButton, continueButton, premiumBanner, premiumLabel,
          titleText, descriptionText, secondConnectionButton, premiumSeparator, subtitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
