package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Xposed framework (it can't be had here). A device's runtime redirects each
 * call of a hooked method; here the chat app stand-in calls through invokeHooked instead.
 */
public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static void hookMethod(Member hookMethod, XC_MethodHook callback) {
        List<XC_MethodHook> callbacks =
                HOOKS.computeIfAbsent(hookMethod, m -> new CopyOnWriteArrayList<>());
        synchronized (callbacks) {
            callbacks.add(callback);
            callbacks.sort(Comparator.comparingInt(c -> c.priority));
        }
    }

    /** Calls the original method, then each callback's afterHookedMethod, which may set the result. */
    public static Object invokeHooked(Method method, Object thisObject, Object... args)
            throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.args = args;
        try {
            param.setResult(method.invoke(thisObject, args));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        for (XC_MethodHook callback : HOOKS.getOrDefault(method, List.of())) {
            callback.afterHookedMethod(param);
        }
        return param.getResult();
    }

    public static void log(String text) {
        System.err.println("Xposed: " + text);
    }
}
