package com.tencent.mobileqq.aio.msglist;

import com.tencent.mobileqq.utils.TimeDisplay;

/** Stand-in for the chat app (it can't be had here): the time line of the message list. */
public final class MsgTime {
    private MsgTime() {
    }

    public static String text(int type, long time, boolean full) throws Throwable {
        return TimeDisplay.text(type, time, full);
    }
}
