package de.robv.android.xposed.callbacks;

/** Stand-in for the Xposed framework (it can't be had here): what a module learns of a loaded package. */
public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
