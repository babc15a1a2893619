package com.mr.elaris.xposedcompat;

/** Class lookup in the hooked app, handed to the framework. */
public final class XposedHelpers {
    private XposedHelpers() {
    }

    public static Class<?> findClassIfExists(String className, ClassLoader loader) {
        return de.robv.android.xposed.XposedHelpers.findClassIfExists(className, loader);
    }
}
