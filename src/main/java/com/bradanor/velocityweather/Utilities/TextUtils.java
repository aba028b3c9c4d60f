package com.bradanor.velocityweather.Utilities;

import androidx.annotation.Nullable;

public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }
}
