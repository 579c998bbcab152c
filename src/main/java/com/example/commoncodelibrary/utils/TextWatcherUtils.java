/*
 * Lets callers watch an EditText by overriding only onChanged: addTextWatcher wraps the
 * SimpleTextWatcher in a TextWatcherDelegate and registers it.
 */
package com.example.commoncodelibrary.utils;

import android.text.Editable;
import android.widget.EditText;

public final class TextWatcherUtils {
    public final static TextWatcherUtils INSTANCE = new TextWatcherUtils();

    private TextWatcherUtils() {
    }

    /**
     * Each call registers a new delegate, so adding one watcher twice delivers every change twice.
     */
    public void addTextWatcher(EditText text, TextWatcherUtils.SimpleTextWatcher customTextWatcher) {
        text.addTextChangedListener(new TextWatcherDelegate(customTextWatcher));
    }

    public abstract static class SimpleTextWatcher {
        public void beforeChanged(CharSequence s, int start, int count, int after) {
        }

        public abstract void onChanged(CharSequence s, int start, int before, int count);

        public void afterChanged(Editable s) {
        }
    }
}
