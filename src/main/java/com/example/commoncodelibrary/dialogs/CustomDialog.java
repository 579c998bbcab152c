/*
 * Shows a dialog with no window title and a transparent window, built from the custom_dialog
 * layout. Title, message and the two buttons are filled in only when their text is non-empty.
 * Texts are stored by the constructor and applied in onCreate. Each wired button dismisses the
 * dialog first and then reports to the ButtonListener: btnYes calls onConfirm and btnNo calls
 * onCancel.
 */
package com.example.commoncodelibrary.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.example.commoncodelibrary.R;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import kotlin.text.CharsKt;

public final class CustomDialog extends AppCompatDialog implements DialogInterface.OnDismissListener  {
    private final String title;
    private final String message;
    private final String positiveText;
    private final String negativeText;
    private final ButtonListener listener;
    /**
     * A button whose text is null or empty gets no click listener, so its callback never fires
     * from that button.
     */
    public interface ButtonListener {
        void onConfirm();
        void onCancel();
    }
    public CustomDialog(Context appContext, String title, String message, String positiveText, String negativeText, ButtonListener listener) {
        super(appContext);

        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.listener = listener;
    }

    /**
     * Dismisses before notifying; listener is dereferenced without a check, so it must be non-null
     * whenever a button can be clicked.
     */
    private static final void onConfirmClicked(CustomDialog customDialog, View view) {
        customDialog.dismiss();
        customDialog.listener.onConfirm();
    }

    private static final void onCancelClicked(CustomDialog customDialog, View view) {
        customDialog.dismiss();
        customDialog.listener.onCancel();
    }


    @Override
    protected void onCreate(Bundle bundle) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);

        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // Make background transparent
        }

        setContentView(R.layout.custom_dialog);

        final String messageText = this.message;
        // The message is shown start-aligned only when it is non-null and non-empty; otherwise
        // tvMessage keeps its layout defaults.
        if (messageText != null && messageText.length() != 0) {
            TextView tvMessage = findViewById(R.id.tvMessage);
            if (tvMessage != null) {
                tvMessage.setText(this.message);
                tvMessage.setGravity(Gravity.START);
                tvMessage.setVisibility(View.VISIBLE);

            }
        }


        final String titleText = this.title;
        // A title equal to the text "null" is treated like a missing one and left out.
        if (titleText != null && titleText.length() != 0 && !this.title.equals("null")) {
                TextView textView = findViewById(R.id.tvTitle);
                if (textView != null) {
                    String title = this.title;
                    // Capitalize the first character of the title
                    if (title.length() > 0) {
                        StringBuilder builder = new StringBuilder();
                        char firstChar = title.charAt(0);
                        String capitalizedFirstChar;
                        // Only a lowercase first character is title-cased, using the default
                        // locale. For example, "update ready" becomes "Update ready", while "1
                        // update" stays as it is.
                        if (Character.isLowerCase(firstChar)) {
                            Locale locale = Locale.getDefault();
                            capitalizedFirstChar = CharsKt.titlecase(firstChar, locale);
                        } else {
                            capitalizedFirstChar = String.valueOf(firstChar);
                        }

                        builder.append(capitalizedFirstChar);

                        // For a one-character title substring(1) is empty, so "a" becomes "A".
                        String substring = title.substring(1);
                        builder.append(substring);

                        title = builder.toString();
                    }
                    textView.setText(title);
                    textView.setVisibility(View.VISIBLE);
                    textView.setGravity(Gravity.START);
                }

        }

        final String positiveBtnText = this.positiveText;
        if (positiveBtnText != null && positiveBtnText.length() != 0) {
            MaterialButton button = findViewById(R.id.btnYes);
            if (button != null) {
                button.setText(this.positiveText);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener((clickedView) -> onConfirmClicked(this, clickedView));
            }
        }

        final String negativeBtnText = this.negativeText;
        if (negativeBtnText != null && negativeBtnText.length() != 0) {
            MaterialButton button = findViewById(R.id.btnNo);
            if (button != null) {
                button.setText(this.negativeText);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener((clickedView) -> onCancelClicked(this, clickedView));
            }
        }

// Listen for dismissal
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismiss();
    }
}
