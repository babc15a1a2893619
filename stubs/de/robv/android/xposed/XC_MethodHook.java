package de.robv.android.xposed;

/**
 * Stand-in for the Xposed framework (it can't be had here): a callback run after each call of a
 * hooked method, in rising priority.
 */
public abstract class XC_MethodHook {
    final int priority;

    public XC_MethodHook(int priority) {
        this.priority = priority;
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static final class MethodHookParam {
        public Object[] args;
        private Object result;

        MethodHookParam() {
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }
    }
}
