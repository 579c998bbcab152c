package com.example.commoncodelibrary.dialogs;

/** The cancel button of PermissionDialogs.showSecondDeniedDialog. */
public interface SettingsCancelListener {
    void onCancel();
}
