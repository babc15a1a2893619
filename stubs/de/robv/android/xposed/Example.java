package de.robv.android.xposed;

import com.tencent.mobileqq.activity.recent.RecentTime;
import com.tencent.mobileqq.aio.msglist.MsgTime;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start, standing in for the framework (it can't be had here): loads the module as the
 * framework does, then has the chat app stand-in show each time given in milliseconds on the
 * command line in the message list and in the conversation list.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Throwable {
        load("com.tencent.mobileqq", Example.class.getClassLoader());
        for (String arg : args) {
            long time = Long.parseLong(arg);
            System.out.println(arg + "  message list: " + MsgTime.text(3, time, false)
                    + "  conversation list: " + RecentTime.text(time));
        }
    }

    /** Creates each class named in the module's assets/xposed_init and hands it the package. */
    public static void load(String packageName, ClassLoader classLoader) throws Throwable {
        String init;
        try (InputStream in = Example.class.getResourceAsStream("/assets/xposed_init")) {
            init = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.classLoader = classLoader;
        for (String line : init.split("\n")) {
            String name = line.trim();
            if (name.isEmpty() || name.startsWith("#")) continue;
            ((IXposedHookLoadPackage) Class.forName(name).getDeclaredConstructor().newInstance())
                    .handleLoadPackage(param);
        }
    }
}
