package com.mr.elaris;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The class the framework loads (named in assets/xposed_init). It installs the chat time hooks
 * when the chat app's package loads, and gives the hooks the module's settings and log.
 */
public final class HookEntry implements IXposedHookLoadPackage {
    private static final String HOST_PACKAGE = "com.tencent.mobileqq";
    private static XSharedPreferences sPrefs;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!HOST_PACKAGE.equals(lpparam.packageName)) return;
        ChatFullTimeHooks.install(lpparam.classLoader, "load " + lpparam.packageName);
    }

    // The settings screen's file is read again once it changed, so a switch counts on the next call.
    static synchronized boolean runtimeBool(String key) {
        if (sPrefs == null) {
            sPrefs = new XSharedPreferences("com.mr.elaris");
        } else if (sPrefs.hasFileChanged()) {
            sPrefs.reload();
        }
        return sPrefs.getBoolean(key, false);
    }

    static void log(String text) {
        XposedBridge.log("Elaris: " + text);
    }
}
