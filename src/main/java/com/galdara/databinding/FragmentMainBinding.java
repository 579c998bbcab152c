package com.galdara.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;
import com.galdara.R;

/**
 * Binding for the fragment_main layout. The stream switch is read under three names (streamSwitch,
 * toggleStream, cameraSwitch) and the user id text under two (userIdText, tvUserId); each set of
 * names holds the same view.
 */
public final class FragmentMainBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat streamSwitch;

  @NonNull
  public final SwitchCompat toggleStream;

  @NonNull
  public final SwitchCompat cameraSwitch;

  @NonNull
  public final ImageView previewIcon;

  @NonNull
  public final TextView codeText;

  @NonNull
  public final TextView userIdText;

  @NonNull
  public final TextView tvUserId;

  @NonNull
  public final LinearLayout conSettings;

  @NonNull
  public final TextView ipAddressText;

  @NonNull
  public final Button switchCameraButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView streamingView;

  @NonNull
  public final TextView idleView;

  private FragmentMainBinding(@NonNull LinearLayout rootView, @NonNull SwitchCompat streamSwitch,
      @NonNull SwitchCompat toggleStream, @NonNull SwitchCompat cameraSwitch,
      @NonNull ImageView previewIcon, @NonNull TextView codeText, @NonNull TextView userIdText,
      @NonNull TextView tvUserId, @NonNull LinearLayout conSettings,
      @NonNull TextView ipAddressText, @NonNull Button switchCameraButton,
      @NonNull TextView statusText, @NonNull TextView messageText, @NonNull TextView streamingView,
      @NonNull TextView idleView) {
    this.rootView = rootView;
    this.streamSwitch = streamSwitch;
    this.toggleStream = toggleStream;
    this.cameraSwitch = cameraSwitch;
    this.previewIcon = previewIcon;
    this.codeText = codeText;
    this.userIdText = userIdText;
    this.tvUserId = tvUserId;
    this.conSettings = conSettings;
    this.ipAddressText = ipAddressText;
    this.switchCameraButton = switchCameraButton;
    this.statusText = statusText;
    this.messageText = messageText;
    this.streamingView = streamingView;
    this.idleView = idleView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.streamSwitch;
      SwitchCompat streamSwitch = ViewBindings.findChildViewById(rootView, id);
      if (streamSwitch == null) {
        break missingId;
      }
      id = R.id.previewIcon;
      ImageView previewIcon = ViewBindings.findChildViewById(rootView, id);
      if (previewIcon == null) {
        break missingId;
      }
      id = R.id.codeText;
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }
      id = R.id.userIdText;
      TextView userIdText = ViewBindings.findChildViewById(rootView, id);
      if (userIdText == null) {
        break missingId;
      }
      id = R.id.conSettings;
      LinearLayout conSettings = ViewBindings.findChildViewById(rootView, id);
      if (conSettings == null) {
        break missingId;
      }
      id = R.id.ipAddressText;
      TextView ipAddressText = ViewBindings.findChildViewById(rootView, id);
      if (ipAddressText == null) {
        break missingId;
      }
      id = R.id.switchCameraButton;
      Button switchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraButton == null) {
        break missingId;
      }
      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }
      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }
      id = R.id.streamingView;
      TextView streamingView = ViewBindings.findChildViewById(rootView, id);
      if (streamingView == null) {
        break missingId;
      }
      id = R.id.idleView;
      TextView idleView = ViewBindings.findChildViewById(rootView, id);
      if (idleView == null) {
        break missingId;
      }
      return new FragmentMainBinding((LinearLayout) rootView, streamSwitch, streamSwitch,
          streamSwitch, previewIcon, codeText, userIdText, userIdText, conSettings, ipAddressText,
          switchCameraButton, statusText, messageText, streamingView, idleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
