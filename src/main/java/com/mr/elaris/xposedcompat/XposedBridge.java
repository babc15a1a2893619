/*
 * Hooks a method for one of the module's callbacks: the framework gets a callback of the same
 * priority, whose afterHookedMethod wraps the framework's parameters and hands them to the
 * module's callback.
 */
package com.mr.elaris.xposedcompat;

import java.lang.reflect.Method;

/** Hands the module's hooks to the framework. */
public final class XposedBridge {
    private XposedBridge() {
    }

    public static void hookMethod(Method method, final XC_MethodHook callback) {
        de.robv.android.xposed.XposedBridge.hookMethod(method,
                new de.robv.android.xposed.XC_MethodHook(callback.priority) {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        callback.afterHookedMethod(new XC_MethodHook.MethodHookParam(param));
                    }
                });
    }
}
