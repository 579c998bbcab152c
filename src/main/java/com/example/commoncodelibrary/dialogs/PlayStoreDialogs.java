/*
 * Shows Play Store and purchase prompts through a singleton that keeps two static slots.
 * customDialog holds CustomDialog-based prompts, and alertDialog holds layouts inflated into an
 * AlertDialog. Every public show method first calls dismissAllDialogs, so a new prompt replaces
 * whatever either slot is showing. CustomDialog prompts use nested ButtonListener classes, which
 * dismiss through the static slot and, on confirm, open Play Store settings, the store app or its
 * details page. AlertDialog prompts wire their buttons to static handlers that dismiss through
 * alertDialog before acting.
 */
package com.example.commoncodelibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.commoncodelibrary.R;
import com.example.commoncodelibrary.billing.BillingRestorer;
import com.example.commoncodelibrary.utils.AppHelper;
import com.example.commoncodelibrary.utils.SettingsNavigator;
import com.google.android.material.button.MaterialButton;

public final class PlayStoreDialogs {
  /**
   * Assigned in the static block near the end of the class.
   */
  public static final PlayStoreDialogs instance;

  /**
   * Handlers dereference this slot without a null check, so they must only run after a show method
   * has assigned it.
   */
  private static AlertDialog alertDialog;

  /**
   * The listener classes dismiss through this slot, which holds the most recent CustomDialog.
   */
  private static CustomDialog customDialog;

  private PlayStoreDialogs() {
  }

  // Launches the Play Store when it is enabled, otherwise asks the user to enable it.
  private final void openPlayStoreOrPrompt(Context context) {
    // When the store is installed but no launch intent is returned, the method returns without
    // launching or prompting.
    if (AppHelper.INSTANCE.isPlayStoreInstalled(context)) {
      Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
      if (launchIntent != null) {
        context.startActivity(launchIntent);
      }
      return;
    }
    // Replaces any open prompt with the disabled-store dialog.
    showPlayStoreDisabledDialog(context);
  }

  // Falls back to the Play Store's app details settings when it cannot be launched.
  private final void openPlayStoreDetailsPage(Context context) {
    try {

      context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.android.vending"));
    } catch (Exception e) {

      Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
      // The package: URI selects whose details screen the settings action opens.
      intent.setData(Uri.parse("package:com.android.vending"));
      context.startActivity(intent);
    }

  }

  /**
   * The connection-error dialog assigns alertDialog before wiring this handler, so the slot is set
   * when the click arrives.
   */
  private static final void onCheckSettingsClicked(Activity context, View view) {
    final AlertDialog dialog = alertDialog;
    dialog.dismiss();
    SettingsNavigator.INSTANCE.openInternetSettings(context);
  }

  private static final void onRetryClicked(RetryListener retryListener, View view) {
    final AlertDialog dialog = alertDialog;
    dialog.dismiss();
    retryListener.onRetry();
  }

  private static final void onPurchaseCanceledOkClicked(View view) {
    final AlertDialog dialog = alertDialog;
    dialog.dismiss();
  }

  /**
   * Each slot is checked on its own, and isShowing skips dialogs already closed. Both slots keep
   * their old references afterwards.
   */
  public final void dismissAllDialogs() {
    if (customDialog != null) {
      if(customDialog.isShowing()) {
        customDialog.dismiss();
      }
    }
    if (alertDialog!= null) {
      if(alertDialog.isShowing()) {
        alertDialog.dismiss();
      }
    }

  }

  public final void showPlayStoreDisabledDialog(Context context) {
    dismissAllDialogs();

    String title = context.getString(R.string.google_play_store_is_disabled);
    String message = context.getString(R.string.to_proceed_with_the_purchase_please_enable_the_google_play_store);
    String positiveText = context.getString(R.string.enable_now);
    String negativeText = context.getString(R.string.cancel);
    // Confirm opens Play Store settings through EnablePlayStoreListener; cancel only closes the
    // dialog.
    customDialog = new CustomDialog(context, title, message, positiveText, negativeText, new EnablePlayStoreListener(context));
    customDialog.show();
  }

  public final void showPlayStoreDisabledWithAppName(Context context) {
    dismissAllDialogs();

    String title = context.getString(R.string.google_play_store_is_disabled);
    // The app_name string is appended after a single space at the end of the message.
    String message = context.getString(R.string.our_application_requires_the_google_play_store_to_be_enabled_for_all_features_to_function_correctly) + " " + context.getString(R.string.app_name);
    String positiveText = context.getString(R.string.enable_now);
    String negativeText = context.getString(R.string.cancel);
    // Unlike the plain disabled prompt, confirming here also sets the billing restore flag before
    // opening settings.
    customDialog = new CustomDialog(context, title, message, positiveText, negativeText, new PlayStoreDisabledWithAppListener(context));
    customDialog.show();
  }

  public final void showConnectionErrorDialog(Activity context, RetryListener retryClickListener) {
    dismissAllDialogs();

    // The slot is assigned first, so both button handlers below dismiss this dialog.
    alertDialog = new AlertDialog.Builder(context).create();
    final View dialogView = context.getLayoutInflater().inflate(R.layout.custom_dialog_with_stack_full_width_buttons, null);
    final AlertDialog dialog = alertDialog;
    dialog.setView(dialogView);
    final AlertDialog dialog1 = alertDialog;
    Window window = dialog1.getWindow();
    if (window != null) {
      // 0x00000000 is fully transparent ARGB, the same value as Color.TRANSPARENT.
      window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    final TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
    final TextView tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
    final MaterialButton btnYes = (MaterialButton) dialogView.findViewById(R.id.btnYes);
    final MaterialButton btnNo = (MaterialButton) dialogView.findViewById(R.id.btnNo);
    tvTitle.setText(context.getString(R.string.connection_error));
    tvMessage.setText(context.getString(R.string.unable_to_access_the_internet_please_check));
    // Yes opens internet settings and No triggers the retry callback; both dismiss first.
    btnYes.setText(context.getString(R.string.check_settings));
    btnNo.setText(context.getString(R.string.retry));
    btnYes.setOnClickListener((clickedView) -> {
      onCheckSettingsClicked(context, clickedView);
    });
    btnNo.setOnClickListener((clickedView) -> {
      onRetryClicked(retryClickListener, clickedView);
    });
    final AlertDialog dialog2 = alertDialog;
    dialog2.show();
  }

  public final void showPlayServicesUnavailableDialog(Context context) {
    dismissAllDialogs();

    String message = context.getString(R.string.play_store_services_is_currently_unavailable);
    String positiveText = context.getString(R.string.try_again);
    String negativeText = context.getString(R.string.cancel);
    // An empty title makes CustomDialog skip the title view, so only the message and buttons show.
    customDialog = new CustomDialog(context, "", message, positiveText, negativeText, new PlayServicesListener(context));
    customDialog.show();
  }

  public final void showGoogleSignInDialog(Context context) {
    dismissAllDialogs();

    String message = context.getString(R.string.upgrade_page_google_account_message);
    String positiveText = context.getString(R.string.common_signin_button_text);
    String negativeText = context.getString(R.string.cancel);
    // Confirm goes through GoogleSignInListener to openPlayStoreOrPrompt.
    customDialog = new CustomDialog(context, "", message, positiveText, negativeText, new GoogleSignInListener(context));
    customDialog.show();
  }

  public final void showPurchaseCanceledDialog(Activity context) {
    dismissAllDialogs();

    alertDialog = (new AlertDialog.Builder(context)).create();
    final View dialogView = context.getLayoutInflater().inflate(R.layout.purchase_cancel_dialog, null);
    final AlertDialog dialog = alertDialog;
    dialog.setView(dialogView);
    final AlertDialog dialog1 = alertDialog;
    Window window = dialog1.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    final TextView textView = (TextView) dialogView.findViewById(R.id.textView3);
    final MaterialButton btnSettings = (MaterialButton) dialogView.findViewById(R.id.openSettings);
    final MaterialButton btnCancel = (MaterialButton) dialogView.findViewById(R.id.btnCancel);
    textView.setText(context.getString(R.string.you_have_canceled_the_purchase));
    btnSettings.setText(context.getString(R.string.dialog_auth_ok));
    // Raw visibility constants: 0 is View.VISIBLE and 8 is View.GONE, so only the text and the OK
    // button show.
    textView.setVisibility(0);
    btnSettings.setVisibility(0);
    btnCancel.setVisibility(8);
    // OK only closes the dialog; no callback is reported.
    btnSettings.setOnClickListener((clickedView) -> {
      onPurchaseCanceledOkClicked(clickedView);
    });
    final AlertDialog dialog2 = alertDialog;
    dialog2.show();
  }

  static {
    // Runs when the class is loaded, so instance is set before any caller can read it.
    PlayStoreDialogs playStoreDialogs = new PlayStoreDialogs();
    instance = playStoreDialogs;
  }

  static final class PlayStoreDisabledWithAppListener implements CustomDialog.ButtonListener {
    final Context context;

    PlayStoreDisabledWithAppListener(Context context) {
      this.context = context;
    }

    public void onCancel() {
      CustomDialog customDialog = PlayStoreDialogs.customDialog;
      customDialog.dismiss();
    }

    public void onConfirm() {
      // The restore flag is set only on confirm, before the dialog closes and settings open.
      BillingRestorer.INSTANCE.setRestored(true);


      CustomDialog customDialog = PlayStoreDialogs.customDialog;
      customDialog.dismiss();
      SettingsNavigator.INSTANCE.openPlayStoreSettings(this.context);
    }
  }

  /**
   * Listener for showPlayStoreDisabledDialog; confirm opens Play Store settings with the stored
   * context.
   */
  static final class EnablePlayStoreListener implements CustomDialog.ButtonListener {
    final Context context;

    EnablePlayStoreListener(Context context) {
      this.context = context;
    }

    public void onCancel() {
      CustomDialog dialog = PlayStoreDialogs.customDialog;
      dialog.dismiss();
    }

    public void onConfirm() {
      CustomDialog dialog = PlayStoreDialogs.customDialog;
      dialog.dismiss();
      SettingsNavigator.INSTANCE.openPlayStoreSettings(context);
    }
  }

  /**
   * Called by the connection-error dialog's Retry button after that dialog is dismissed.
   */
  public static interface RetryListener {
    void onRetry();
  }

  /**
   * Confirm calls openPlayStoreDetailsPage, which tries the store's launch intent and falls back
   * to its app details screen.
   */
  private static final class PlayServicesListener implements CustomDialog.ButtonListener {
    final Context context;

    PlayServicesListener(Context context) {
      this.context = context;
    }

    public void onCancel() {
      CustomDialog dialog = PlayStoreDialogs.customDialog;
      dialog.dismiss();
    }

    public void onConfirm() {
      CustomDialog dialog = PlayStoreDialogs.customDialog;
      dialog.dismiss();
      PlayStoreDialogs.instance.openPlayStoreDetailsPage(this.context);
    }
  }

  /**
   * Confirm launches the store when it is installed. Otherwise it shows the disabled-store prompt,
   * which first dismisses all dialogs.
   */
  public static final class GoogleSignInListener implements CustomDialog.ButtonListener {
    final Context context;

    GoogleSignInListener(Context context) {
      this.context = context;
    }

    public void onCancel() {
      CustomDialog dialog = PlayStoreDialogs.customDialog;
      dialog.dismiss();
    }

    public void onConfirm() {
      CustomDialog dialog = PlayStoreDialogs.customDialog;
      dialog.dismiss();
      PlayStoreDialogs.instance.openPlayStoreOrPrompt(context);
    }
  }
}
