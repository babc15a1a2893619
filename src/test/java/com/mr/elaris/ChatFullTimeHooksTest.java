/*
 * Loads the module through Example.load into its own copy of the chat app's classes for each test,
 * then calls the app's time methods and compares the text with the expected full or short times.
 * Each test starts with a cleared install, an empty class cache, the switch on and stderr
 * captured, because the framework's log prints there.
 */
package com.mr.elaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.mobileqq.utils.TimeFormatterUtils;

import de.robv.android.xposed.Example;
import de.robv.android.xposed.XposedBridge;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test loads the module through the framework stand-in into a fresh copy of the chat app stand-in. */
public class ChatFullTimeHooksTest {
    private static final String HOST = "com.tencent.mobileqq";
    private static final String CACHE_KEY = "target.chat_full_time.classes";
    private static final String FL = "com.tencent.mobileqq.utils.fl";
    private static final String FORMATTER = "com.tencent.mobileqq.utils.TimeFormatterUtils";
    private static final long DAY = 24L * 3600 * 1000;
    private static Path prefsFile;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream stderr;

    @BeforeClass
    public static void pointFrameworkAtPrefs() throws Exception {
        Path dir = Files.createTempDirectory("prefs");
        // Set before any test runs, because HookEntry keeps one preferences reader for the whole
        // JVM, made on its first read from the folder this property names.
        System.setProperty("xposed.prefs.dir", dir.toString());
        prefsFile = dir.resolve("com.mr.elaris_preferences.xml");
    }

    @Before
    public void freshProcess() throws Exception {
        // Without this, a second load in this JVM would not hook a new copy, as
        // hotReloadInstallsAgain shows.
        ChatFullTimeHooks.resetForHotReload();
        // A blank value makes cachedClassNames fall back to the built-in lists, so no earlier
        // test's names carry over.
        DexKitLocator.putCached(CACHE_KEY, "");
        setSwitch(true);
        stderr = System.err;
        System.setErr(new PrintStream(log, true, "UTF-8"));
    }

    @After
    public void restoreLog() {
        System.setErr(stderr);
    }

    @Test
    public void loadOnChatAppWithSwitchOnInstallsAndLogsCount() throws Throwable {
        Example.load(HOST, chatApp());
        assertTrue(log.toString().contains("scoped hooks installed count=1"));
    }

    @Test
    public void loadOfOtherPackageOrWithSwitchOffInstallsNothing() throws Throwable {
        ClassLoader app = chatApp();
        Example.load("com.example.other", app);
        // With the switch off at load time nothing is installed, so turning it back on below still
        // leaves the message list short.
        setSwitch(false);
        Example.load(HOST, app);
        setSwitch(true);
        long now = System.currentTimeMillis();
        assertEquals(shortText(now), messageList(app, 3, now, false));
        assertFalse(log.toString().contains("installed"));
    }

    @Test
    public void exactHookRewritesMessageListButNotConversationList() throws Throwable {
        ClassLoader app = chatApp();
        Example.load(HOST, app);
        long now = System.currentTimeMillis();
        assertEquals(full(now), messageList(app, 3, now, false));
        // MsgTime and RecentTime pass identical arguments to TimeDisplay.text, so the differing
        // results cannot come from the arguments.
        assertEquals(shortText(now), conversationList(app, now));
    }

    @Test
    public void exactHookTakesSecondsOrMillisecondsAndBothShortForms() throws Throwable {
        ClassLoader app = chatApp();
        Example.load(HOST, app);
        long seconds = System.currentTimeMillis() / 1000;
        long yesterday = System.currentTimeMillis() - DAY;
        long older = System.currentTimeMillis() - 40 * DAY;
        // Read as milliseconds by the chat app, seconds give a 1970 "M月d日"
        assertEquals(full(seconds * 1000), messageList(app, 3, seconds, false));
        assertEquals(full(yesterday), messageList(app, 3, yesterday, false));
        assertEquals(full(older), messageList(app, 3, older, false));
    }

    @Test
    public void exactHookStripsPrefixAndLeavesOtherTypesAndFullText() throws Throwable {
        ClassLoader app = chatApp();
        Example.load(HOST, app);
        long yesterday = System.currentTimeMillis() - DAY;
        long older = System.currentTimeMillis() - 40 * DAY;
        // With full set, formatTime puts a day word ahead of yesterday's full text, and the
        // expected result is the bare yyyy-MM-dd HH:mm:ss.
        assertEquals(full(yesterday), messageList(app, 3, yesterday, true));
        assertEquals(full(older), messageList(app, 3, older, true));
        assertEquals(shortText(yesterday), messageList(app, 1, yesterday, false));
    }

    @Test
    public void broadHookOnBuildWithoutExactFormatter() throws Throwable {
        // Without fl (and fk and fh), TimeDisplay calls TimeFormatterUtils.formatTime instead of
        // fl.d, and that call is expected to be rewritten too.
        ClassLoader app = chatApp(FL, "com.tencent.mobileqq.utils.fk", "com.tencent.mobileqq.utils.fh");
        Example.load(HOST, app);
        long now = System.currentTimeMillis();
        long yesterday = now - DAY;
        assertEquals(full(now), messageList(app, 3, now, false));
        assertEquals(full(yesterday), messageList(app, 3, yesterday, true));
    }

    @Test
    public void broadHookStripsFirstAndTakesNumberNearestNow() throws Throwable {
        // The cache names a class that is on no built-in list, so MsgListEcho.text is hooked only
        // through the cache. It lies outside com.tencent., so every chatApp copy shares it.
        DexKitLocator.putCached(CACHE_KEY, MsgListEcho.class.getName());
        Example.load(HOST, chatApp());
        long now = System.currentTimeMillis();
        // A prefixed full time only loses its prefix: its own digits stay, not either number's.
        assertEquals("2026-12-15 10:30:00", MsgListEcho.show("昨天 2026-12-15 10:30:00", 1000000000L, now));
        // The second number (now) is nearer the current time than 1000000000, so it is the one
        // shown in full.
        assertEquals(full(now), MsgListEcho.show("10:30", 1000000000L, now));
        assertEquals("12:5", MsgListEcho.show("12:5", now, now));
        String tooLong = "消息于 10:30 发出，对方已经读过这条消息，来自手机客户端的发送";
        assertEquals(tooLong, MsgListEcho.show(tooLong, now, now));
        // Neither 5 nor 99999999999 lies near now, whether read as seconds or as milliseconds, so
        // the text stays.
        assertEquals("10:30", MsgListEcho.show("10:30", 5L, 99999999999L));
    }

    @Test
    public void switchCountsOnNextCall() throws Throwable {
        ClassLoader app = chatApp();
        Example.load(HOST, app);
        long now = System.currentTimeMillis();
        setSwitch(false);
        assertEquals(shortText(now), messageList(app, 3, now, false));
        setSwitch(true);
        assertEquals(full(now), messageList(app, 3, now, false));
    }

    @Test
    public void hookedClassesAreCachedOnceAndLookedAtFirst() throws Throwable {
        Example.load(HOST, chatApp());
        ChatFullTimeHooks.resetForHotReload();
        // This copy lacks fl, so the formatter is hooked instead. After the third install the
        // cache is expected to hold fl's name, then TimeFormatterUtils', joined by '|'.
        Example.load(HOST, chatApp(FL));
        ChatFullTimeHooks.resetForHotReload();
        Example.load(HOST, chatApp());
        assertEquals(FL + "|" + FORMATTER, DexKitLocator.cached(CACHE_KEY));

        // A class no built-in list names is hooked because the cache names it
        DexKitLocator.putCached(CACHE_KEY, MsgListEcho.class.getName());
        ChatFullTimeHooks.resetForHotReload();
        Example.load(HOST, chatApp());
        long now = System.currentTimeMillis();
        assertEquals(full(now), MsgListEcho.show("10:30", now, now));
    }

    @Test
    public void hotReloadInstallsAgain() throws Throwable {
        Example.load(HOST, chatApp());
        ClassLoader app = chatApp();
        // Without a reset this second load does not hook the new copy, so its message list stays
        // short.
        Example.load(HOST, app);
        long now = System.currentTimeMillis();
        assertEquals(shortText(now), messageList(app, 3, now, false));
        ChatFullTimeHooks.resetForHotReload();
        Example.load(HOST, app);
        assertEquals(full(now), messageList(app, 3, now, false));
    }

    /** A message-list formatter that shows the text it is given, for text the chat app stand-in never makes. */
    public static final class MsgListEcho {
        public static CharSequence text(String shown, long first, long second) {
            return shown;
        }

        /**
         * Goes through invokeHooked, as TimeDisplay does, because only calls made that way reach
         * the registered callbacks.
         */
        static Object show(String shown, long first, long second) throws Throwable {
            return XposedBridge.invokeHooked(MsgListEcho.class.getMethod(
                    "text", String.class, long.class, long.class), null, shown, first, second);
        }
    }

    /**
     * Writes the XML that XSharedPreferences parses. value="true" and value="false" differ by one
     * byte in length, so hasFileChanged sees each switch even when the modification time does not
     * move.
     */
    private static void setSwitch(boolean on) throws Exception {
        Files.writeString(prefsFile, "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                + "<map>\n    <boolean name=\"chat_full_time\" value=\"" + on + "\" />\n</map>\n");
    }

    /**
     * Uses the default time zone, as formatTime does, so the expected and the shown times agree.
     */
    private static String full(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    /**
     * Calls formatTime directly, not through invokeHooked, so it gives the unhooked text even
     * while hooks are installed.
     */
    private static String shortText(long millis) {
        return TimeFormatterUtils.formatTime(millis, false).toString();
    }

    /**
     * Loads MsgTime from the given copy, so the call runs through that copy's TimeDisplay and fl
     * and meets only that copy's hooks.
     */
    private static String messageList(ClassLoader app, int type, long time, boolean full) throws Throwable {
        return call(app, "com.tencent.mobileqq.aio.msglist.MsgTime",
                new Class<?>[] {int.class, long.class, boolean.class}, type, time, full);
    }

    private static String conversationList(ClassLoader app, long time) throws Throwable {
        return call(app, "com.tencent.mobileqq.activity.recent.RecentTime", new Class<?>[] {long.class}, time);
    }

    private static String call(ClassLoader app, String className, Class<?>[] types, Object... args)
            throws Throwable {
        try {
            return (String) app.loadClass(className).getMethod("text", types).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** A fresh copy of the chat app's classes, without those named, so hooks of one test stay in it. */
    private static ClassLoader chatApp(String... missing) {
        URL classes = Example.class.getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[] {classes}, ChatFullTimeHooksTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // This loader defines names under com.tencent. itself instead of asking the
                // parent, so each copy has its own Class and Method objects, and hooks keyed on
                // one copy's methods never fire for another.
                if (!name.startsWith("com.tencent.")) return super.loadClass(name, resolve);
                // Named classes look absent both to TimeDisplay's Class.forName and to
                // findClassIfExists.
                if (Arrays.asList(missing).contains(name)) throw new ClassNotFoundException(name);
                // Reusing an already defined class under the per-name lock keeps one name from
                // being defined twice, which would throw a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
    }
}
