package com.tencent.mobileqq.activity.recent;

import com.tencent.mobileqq.utils.TimeDisplay;

/** Stand-in for the chat app (it can't be had here): the time of a row in the conversation list. */
public final class RecentTime {
    private RecentTime() {
    }

    public static String text(long time) throws Throwable {
        return TimeDisplay.text(3, time, false);
    }
}
