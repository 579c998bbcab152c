/*
 * Shows the two permission-denial dialogs through a singleton. The singleton keeps the AlertDialog
 * it last built in a static field and dismisses it before building another. Each show method
 * builds the dialog on the given Activity, inflates its layout, and makes each text view and
 * button visible only when its text is non-empty. Button handlers dismiss the current dialog and
 * then act. The first dialog reports Allow or Deny to its listener. The second opens app details
 * or reports cancel.
 */
package com.example.commoncodelibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.commoncodelibrary.R;
import com.example.commoncodelibrary.utils.SettingsNavigator;
import com.google.android.material.button.MaterialButton;

public final class PermissionDialogs {
  public static final PermissionDialogs instance = new PermissionDialogs();

  /**
   * Every handler dismisses through this field, so a click closes the most recently built dialog.
   */
  private static AlertDialog alertDialog;

  private PermissionDialogs() {
  }

  /**
   * Does nothing when no dialog has been built yet or the current one is already hidden.
   */
  public final void dismissCurrentDialog() {
    final AlertDialog dialog = alertDialog;
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }


  /**
   * Dismisses first, then calls onAllow on the listener captured when the dialog was built.
   */
  private static final void onAllowClicked(PermissionClickListener clickListener, View view) {
    final AlertDialog dialog = alertDialog;
    if (dialog != null) {
      dialog.dismiss();
    }
    clickListener.onAllow();
  }

  private static final void onDenyClicked(PermissionClickListener clickListener, View view) {
    final AlertDialog dialog = alertDialog;
    if (dialog != null) {
      dialog.dismiss();
    }
    clickListener.onDeny();
  }

  /**
   * Opens this app's details screen via SettingsNavigator, using the Activity captured when the
   * dialog was built; no callback is reported.
   */
  private static final void onOpenSettingsClicked(Activity context, View view) {
    final AlertDialog dialog = alertDialog;
    if (dialog != null) {
      dialog.dismiss();
    }
    SettingsNavigator.INSTANCE.openAppDetails(context);
  }

  private static final void onSecondCancelClicked(SettingsCancelListener clickListener, View view) {
    final AlertDialog dialog = alertDialog;
    if (dialog != null) {
      dialog.dismiss();
    }
    clickListener.onCancel();
  }

  public final void showFirstDeniedDialog(Activity context, String message, String firstDeniedTitle, String cancelText, String oktext, PermissionClickListener clickListener) {
    dismissCurrentDialog();

    // The static field is replaced before the buttons are wired, so their handlers dismiss this
    // new dialog.
    alertDialog = new AlertDialog.Builder(context).create();
    // Inflating with a null parent ignores the root's layout params; setView then gives the view
    // its container inside the dialog.
    final View dialogView = context.getLayoutInflater().inflate(R.layout.permission_first_denied_dialog, null);
    final AlertDialog dialog = alertDialog;
    if (dialog != null) {
      dialog.setView(dialogView);
    }
    final AlertDialog dialog1 = alertDialog;
    if (dialog1!= null) {
      Window window = dialog1.getWindow();
      if (window!= null) {
        // Clearing the window background leaves only the inflated layout drawn.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }
    }
    final TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
    final TextView tvSub = dialogView.findViewById(R.id.tvSub);
    final MaterialButton btnAllow = dialogView.findViewById(R.id.btnAllow);
    final MaterialButton btnDeny = dialogView.findViewById(R.id.btnDeny);

    // The message parameter goes into tvTitle and firstDeniedTitle into tvSub. A null or empty
    // value sets GONE, so the view takes no space.
    tvTitle.setText(message);
    tvTitle.setVisibility(
            message!=null && message.length()!=0 ? View.VISIBLE : View.GONE
    );

    tvSub.setText(firstDeniedTitle);
    tvSub.setVisibility(
            firstDeniedTitle!= null && firstDeniedTitle.length()!= 0 ? View.VISIBLE : View.GONE
    );
    // A button hidden for empty text still gets its click listener, but it can't be tapped while
    // GONE.
    btnAllow.setText(oktext);
    btnAllow.setVisibility(oktext!=null && oktext.length()!=0 ? View.VISIBLE : View.GONE);
    btnAllow.setOnClickListener((clickedView) -> onAllowClicked(clickListener, clickedView));

    btnDeny.setText(cancelText);
    btnDeny.setVisibility(cancelText!=null && cancelText.length()!=0 ? View.VISIBLE : View.GONE);
    btnDeny.setOnClickListener((clickedView) -> onDenyClicked(clickListener, clickedView));

    AlertDialog showDialog = PermissionDialogs.alertDialog;
    if (showDialog!=null) {
      showDialog.show();
    }

  }

  /**
   * Same flow as the first dialog, plus a steps text and an open-settings button instead of Allow.
   * The listener only hears about cancel, because the settings button goes straight to app
   * details.
   */
  public final void showSecondDeniedDialog(Activity context, String message, String secondDeniedTitle, String steps, String settings, String cancelText, SettingsCancelListener clickListener) {
    dismissCurrentDialog();

    alertDialog = new AlertDialog.Builder(context).create();
    final View dialogView = context.getLayoutInflater().inflate(R.layout.permission_second_denied_dialog, null);
    final AlertDialog dialog = alertDialog;
    if (dialog!= null) {
      dialog.setView(dialogView);
    }
    final AlertDialog dialog1 = alertDialog;
    if (dialog1!= null) {
      Window window = dialog1.getWindow();
      if (window!= null) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }
    }
    final TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
    final TextView tvSub = dialogView.findViewById(R.id.tvSub);
    // tvSteps is shown only when steps is non-empty, like the other texts.
    TextView tvSteps = dialogView.findViewById(R.id.tvSteps);
    final MaterialButton btnOpenSettings = dialogView.findViewById(R.id.btnOpenSettings);
    final MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancel);

    tvTitle.setText(message);
    tvTitle.setVisibility(
            message!=null && message.length()!=0 ? View.VISIBLE : View.GONE
    );
    tvSub.setText(secondDeniedTitle);
    tvSub.setVisibility(
            secondDeniedTitle!= null && secondDeniedTitle.length()!=0 ? View.VISIBLE : View.GONE
    );
    tvSteps.setText(steps);
    tvSteps.setVisibility(
            steps!= null && steps.length()!= 0 ? View.VISIBLE : View.GONE
    );
    btnOpenSettings.setText(settings);
    btnOpenSettings.setVisibility(
            settings!= null && settings.length()!= 0 ? View.VISIBLE : View.GONE
    );
    btnOpenSettings.setOnClickListener((clickedView) -> onOpenSettingsClicked(context, clickedView));

    btnCancel.setText(cancelText);
    btnCancel.setVisibility(
            cancelText!=null && cancelText.length()!=0 ? View.VISIBLE : View.GONE
    );
    // Cancel dismisses through the static field and then calls the SettingsCancelListener.
    btnCancel.setOnClickListener((clickedView) -> onSecondCancelClicked(clickListener, clickedView));
    AlertDialog showDialog = PermissionDialogs.alertDialog;
    if (showDialog!=null) {
      showDialog.show();
    }


  }

}
