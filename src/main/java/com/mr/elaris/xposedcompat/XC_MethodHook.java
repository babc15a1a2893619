package com.mr.elaris.xposedcompat;

/**
 * The module's own hook callback. XposedBridge.hookMethod hands it to the framework, and it sees
 * each call of the hooked method through MethodHookParam.
 */
public abstract class XC_MethodHook {
    final int priority;

    public XC_MethodHook(int priority) {
        this.priority = priority;
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static final class MethodHookParam {
        private final de.robv.android.xposed.XC_MethodHook.MethodHookParam frameworkParam;
        public final Object[] args;

        MethodHookParam(de.robv.android.xposed.XC_MethodHook.MethodHookParam frameworkParam) {
            this.frameworkParam = frameworkParam;
            this.args = frameworkParam.args;
        }

        public Object getResult() {
            return frameworkParam.getResult();
        }

        public void setResult(Object result) {
            frameworkParam.setResult(result);
        }
    }
}
