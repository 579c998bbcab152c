/*
 * Adapts Android's TextWatcher to a SimpleTextWatcher, forwarding each of the three callbacks with
 * its arguments in the same order.
 */
package com.example.commoncodelibrary.utils;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextWatcherDelegate implements TextWatcher {
    final TextWatcherUtils.SimpleTextWatcher watcher;

    /**
     * Package-private, so code outside this package gets a delegate through
     * TextWatcherUtils.addTextWatcher.
     */
    TextWatcherDelegate(TextWatcherUtils.SimpleTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.watcher.beforeChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.watcher.onChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.watcher.afterChanged(s);
    }
}
