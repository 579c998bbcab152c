package com.example.commoncodelibrary.dialogs;

/** The allow and deny buttons of PermissionDialogs.showFirstDeniedDialog. */
public interface PermissionClickListener {
    void onAllow();

    void onDeny();
}
