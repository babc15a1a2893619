package com.tencent.mobileqq.utils;

import android.content.Context;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;

/**
 * Stand-in for the chat app (it can't be had here): formats a time shown in a list, with fl.d on
 * a current build, or TimeFormatterUtils on an older build that has no fl. The call goes through
 * the framework stand-in, as a device's runtime would redirect it to the hooks.
 */
public final class TimeDisplay {
    private TimeDisplay() {
    }

    public static String text(int type, long time, boolean full) throws Throwable {
        Class<?> current;
        try {
            current = Class.forName("com.tencent.mobileqq.utils.fl", false, TimeDisplay.class.getClassLoader());
        } catch (ClassNotFoundException olderBuild) {
            Method format = TimeFormatterUtils.class.getMethod("formatTime", long.class, boolean.class);
            return String.valueOf(XposedBridge.invokeHooked(format, null, time, full));
        }
        Method d = current.getMethod("d", Context.class, int.class, long.class, boolean.class, boolean.class);
        return String.valueOf(XposedBridge.invokeHooked(d, null, null, type, time, full, false));
    }
}
