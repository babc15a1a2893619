package com.tencent.mobileqq.utils;

import android.content.Context;

/** Stand-in for the chat app (it can't be had here): a current build's time formatter. */
public final class fl {
    private fl() {
    }

    // The time is in milliseconds; the type and the last flag only matter to the real app.
    public static CharSequence d(Context context, int type, long time, boolean full, boolean unused) {
        return TimeFormatterUtils.formatTime(time, full);
    }
}
