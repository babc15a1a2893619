/*
 * Rewrites the short timestamps shown in the chat message list into a full "yyyy-MM-dd HH:mm:ss"
 * form by hooking methods that return a CharSequence. The install entry point runs once per reset.
 * Discovery then tries three passes in order, stopping early on success: an exact five-argument
 * formatter, then classes cached under "target.chat_full_time.classes", then a fixed list of
 * formatter class names. Each hook runs after the original method and changes its result only when
 * the runtime flag is on and the call stack looks like chat-list code. Shared state is the HOOKED
 * signature set, the install flag and the hook counter, all of which resetForHotReload clears.
 */
package com.mr.elaris;

import android.content.Context;

import com.mr.elaris.xposedcompat.XC_MethodHook;
import com.mr.elaris.xposedcompat.XposedBridge;
import com.mr.elaris.xposedcompat.XposedHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class ChatFullTimeHooks {
    /**
     * Set before any discovery work and never cleared except by resetForHotReload, so a run that
     * finds nothing still blocks later install calls.
     */
    private static volatile boolean sInstallStarted;
    /**
     * Counts methods hooked by either installer across calls; hasInstalledHooks reads it so
     * installDiscoveredTargets stops after its first pass once any hook exists.
     */
    private static volatile int sInstalledHookCount;
    private static volatile long sLastTextViewHitLogAt;

    /**
     * Passed as the default list for the cache lookup in the exact pass; in these classes only a
     * method named d with the exact five-parameter signature is hooked.
     */
    private static final String[] EXACT_AIO_TIMESTAMP_CLASSES = {
            "com.tencent.mobileqq.utils.fl",
            "com.tencent.mobileqq.utils.fk",
            "com.tencent.mobileqq.utils.fh"
    };

    /**
     * Tried only when the exact and cached passes hook nothing; each class that yields at least
     * one hook is appended to the class cache.
     */
    private static final String[] KNOWN_TIME_FORMATTER_CLASSES = {
            "com.tencent.mobileqq.utils.TimeFormatterUtils",
            "com.tencent.mobileqq.utils.TimeUtil",
            "com.tencent.mobileqq.utils.DateUtil",
            "com.tencent.mobileqq.activity.aio.utils.AIOTimeUtils",
            "com.tencent.qqnt.aio.utils.AIOTimeUtils",
            "com.tencent.mobileqq.aio.utils.AIOTimeUtils",
            "com.tencent.mobileqq.aio.msglist.util.AIOTimeUtils"
    };

    /**
     * Holds methodSig strings of every hooked method, guarded by its own monitor, so no method is
     * hooked twice across passes or repeated calls until a reset.
     */
    private static final Set<String> HOOKED = new HashSet<>();
    /**
     * SimpleDateFormat keeps mutable state, so each thread that runs a hook gets its own instance;
     * the locale is fixed to Locale.CHINA.
     */
    private static final ThreadLocal<SimpleDateFormat> FULL_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                }
            };

    private ChatFullTimeHooks() {
    }

    static synchronized void install(ClassLoader loader, String reason) {
        // The null loader, the disabled feature flag and an earlier install each return before the
        // flag is set, so only a call that gets past this check consumes the one-shot install.
        if (loader == null || !HookEntry.runtimeBool("chat_full_time") || sInstallStarted) return;
        sInstallStarted = true;
        int count = installDiscoveredTargets(loader);
        if (count > 0) {
            HookEntry.log("chat full time scoped hooks installed count=" + count
                    + ", global TextView fallback disabled");
        } else {
            HookEntry.log("chat full time scoped targets not found; global TextView fallback disabled");
        }
    }

    /**
     * Returns only the number of hooks added by this call, so it returns 0 when earlier calls
     * already hooked something and nothing new was found. It does not check the feature flag
     * itself.
     */
    static synchronized int installDiscoveredTargets(ClassLoader loader) {
        if (loader == null) return 0;
        int installed = installAioTimestampFormatter(loader);
        // An exact hook, or any hook from an earlier call, is enough; the broader candidate passes
        // below run only when no hook exists at all.
        if (installed > 0 || hasInstalledHooks()) {
            if (installed > 0) {
                HookEntry.log("chat full time discovered hooks installed count=" + installed);
            }
            return installed;
        }

        // Second pass: cached class names with an empty default, each scanned with the looser
        // hookCandidateClass filter. A missing or failing class is skipped silently.
        for (String className : DexKitLocator.cachedClassNames(
                "target.chat_full_time.classes", new String[0], loader)) {
            try {
                installed += hookCandidateClass(XposedHelpers.findClassIfExists(className, loader));
            } catch (Throwable ignored) {
            }
        }
        // The fixed formatter list is the last resort, used only when the cached classes produced
        // no hook.
        if (installed <= 0) {
            installed += installKnownTargets(loader);
        }
        if (installed > 0) {
            HookEntry.log("chat full time discovered hooks installed count=" + installed);
        }
        return installed;
    }

    static boolean hasInstalledHooks() {
        return sInstalledHookCount > 0;
    }

    /**
     * Clears only the bookkeeping, so the next install call repeats discovery from the first pass
     * and can hook the same signatures again.
     */
    static synchronized void resetForHotReload() {
        synchronized (HOOKED) {
            HOOKED.clear();
        }
        sInstallStarted = false;
        sInstalledHookCount = 0;
    }

    private static int installKnownTargets(ClassLoader loader) {
        int count = 0;
        for (String className : KNOWN_TIME_FORMATTER_CLASSES) {
            try {
                Class<?> clazz = XposedHelpers.findClassIfExists(className, loader);
                int hooked = hookCandidateClass(clazz);
                // Caching only classes that produced a hook lets the second pass of a later
                // discovery find them directly.
                if (hooked > 0) cacheClassList("target.chat_full_time.classes", clazz);
                count += hooked;
            } catch (Throwable ignored) {
            }
        }
        return count;
    }

    /**
     * Hooks methods named d that take (Context, int, long, boolean, boolean) and return a
     * CharSequence. It returns the number of such methods hooked in the cached or default classes.
     */
    private static int installAioTimestampFormatter(ClassLoader loader) {
        int count = 0;
        for (String className : DexKitLocator.cachedClassNames(
                "target.chat_full_time.classes", EXACT_AIO_TIMESTAMP_CLASSES, loader)) {
            try {
                Class<?> clazz = XposedHelpers.findClassIfExists(className, loader);
                // A class that is absent in this process is skipped quietly; any other failure is
                // logged for that class and the loop moves on to the next name.
                if (clazz == null) continue;
                for (Method method : clazz.getDeclaredMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    // Looks for d(Context, int, long, boolean, boolean) returning a CharSequence
                    if (!"d".equals(method.getName())
                            || !CharSequence.class.isAssignableFrom(method.getReturnType())
                            || params.length != 5
                            || params[0] != Context.class
                            || params[1] != Integer.TYPE
                            || params[2] != Long.TYPE
                            || params[3] != Boolean.TYPE
                            || params[4] != Boolean.TYPE) {
                        continue;
                    }
                    String sig = methodSig(method);
                    synchronized (HOOKED) {
                        // A false return from add means another pass already hooked this
                        // signature, so it is skipped.
                        if (!HOOKED.add(sig)) continue;
                    }
                    // Needed because these formatter methods may be non-public.
                    method.setAccessible(true);
                    XposedBridge.hookMethod(method, new XC_MethodHook(60) {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            try {
                                // The flag is read on every call, so turning the feature off
                                // restores the original text without removing the hook.
                                if (!HookEntry.runtimeBool("chat_full_time")) return;
                                if (!isAioTimestampStack() || param.args == null || param.args.length != 5) return;
                                // Only calls whose int argument equals 3 and whose long argument
                                // is numeric are changed; all other modes keep their original
                                // result.
                                if (!(param.args[1] instanceof Number)
                                        || ((Number) param.args[1]).intValue() != 3
                                        || !(param.args[2] instanceof Number)) {
                                    return;
                                }
                                // Two cases. A short time such as "14:05" is replaced by the full
                                // form of the timestamp argument. Otherwise a relative-day prefix
                                // in front of an already-full time is removed.
                                Object result = param.getResult();
                                if (result instanceof CharSequence
                                        && looksLikeChatShortTime(result.toString().trim())) {
                                    // A value outside both accepted ranges gives 0, and the
                                    // original short text is kept.
                                    long timestamp = numericTimestamp(param.args[2]);
                                    if (timestamp > 0) {
                                        String full = format(timestamp);
                                        if (full.length() > 0) param.setResult(full);
                                    }
                                    return;
                                }
                                // An empty return means nothing matched, so the result is left as
                                // the method produced it.
                                String stripped = stripRelativePrefix(result);
                                if (stripped.length() > 0) param.setResult(stripped);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                    sInstalledHookCount++;
                    count++;
                    // Records the class so later discoveries list it among the cached names.
                    cacheClassList("target.chat_full_time.classes", clazz);
                    HookEntry.log("hooked chat full time: " + sig);
                }
            } catch (Throwable t) {
                HookEntry.log("chat full time exact hook failed for " + className
                        + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        return count;
    }

    /**
     * Case-insensitive substring test, so for example "getFormattedText" matches through "format".
     */
    private static boolean methodNameLooksTimeRelated(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("time") || n.contains("date") || n.contains("format");
    }

    /**
     * Uses a looser filter than the exact pass: any declared non-abstract method returning a
     * CharSequence that has an int or long parameter or a time-like name. A failure in
     * getDeclaredMethods gives 0; failures on single methods are logged and skipped.
     */
    private static int hookCandidateClass(Class<?> clazz) {
        if (clazz == null) return 0;
        int count = 0;
        Method[] methods;
        try {
            methods = clazz.getDeclaredMethods();
        } catch (Throwable ignored) {
            return 0;
        }
        for (Method method : methods) {
            try {
                // Abstract methods have no body to run a hook on.
                if (method == null
                        || Modifier.isAbstract(method.getModifiers())
                        || !CharSequence.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                // For example, a String method taking a long qualifies by its parameter alone,
                // while a no-argument label() qualifies only if its name matches.
                if (!hasNumericParam(method) && !methodNameLooksTimeRelated(method.getName())) {
                    continue;
                }
                String sig = methodSig(method);
                synchronized (HOOKED) {
                    if (!HOOKED.add(sig)) continue;
                }
                method.setAccessible(true);
                XposedBridge.hookMethod(method, new XC_MethodHook(60) {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        try {
                            if (!HookEntry.runtimeBool("chat_full_time")) return;
                            if (!isAioTimestampStack()) return;
                            Object result = param.getResult();
                            if (!(result instanceof CharSequence)) return;
                            String text = result.toString().trim();
                            // Unlike the exact hook, prefix stripping is tried first here, and the
                            // short-time case is tried only when there is nothing to strip.
                            String stripped = stripRelativePrefix(text);
                            if (stripped.length() > 0) {
                                param.setResult(stripped);
                                return;
                            }
                            if (looksLikeChatShortTime(text)) {
                                // With no single known timestamp argument, the numeric argument
                                // closest to the current time is used.
                                long timestamp = extractTimestampMillis(param.args);
                                if (timestamp > 0) {
                                    String full = format(timestamp);
                                    if (full.length() > 0) param.setResult(full);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
                sInstalledHookCount++;
                count++;
                HookEntry.log("hooked chat full time: " + sig);
            } catch (Throwable t) {
                HookEntry.log("chat full time hook failed: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        return count;
    }

    private static boolean hasNumericParam(Method method) {
        Class<?>[] params = method == null ? null : method.getParameterTypes();
        if (params == null) return false;
        for (Class<?> p : params) {
            // Only int and long, primitive or boxed, count; short, double and other number types
            // do not make a method a candidate.
            if (p == Long.TYPE || p == Integer.TYPE || p == Long.class || p == Integer.class) {
                return true;
            }
        }
        return false;
    }

    private static boolean looksLikeChatShortTime(String text) {
        // Texts longer than 32 characters are treated as not being a chat timestamp.
        if (text == null || text.length() == 0 || text.length() > 32) return false;
        // A dash together with at least 19 characters is taken to be a full date already, which
        // keeps full strings from being reformatted.
        if (text.indexOf('-') >= 0 && text.length() >= 19) return false;
        if (parseHourMinute(text, null)) return true;
        return parseMonthDay(text, null);
    }

    // True only when called from chat message list code and not from conversation list or settings screens.
    private static boolean isAioTimestampStack() {
        // Each frame is checked against the exclusion names before the chat names, so any excluded
        // frame returns false even after a chat frame was seen. For example "msglistadapter"
        // contains "msglist" but is rejected first.
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack == null) return false;
            boolean sawAioCaller = false;
            for (StackTraceElement e : stack) {
                if (e == null) continue;
                String cls = e.getClassName();
                if (cls == null) continue;
                String c = cls.toLowerCase(Locale.ROOT);
                if (c.contains("recent")
                        || c.contains("conversation")
                        || c.contains("contact")
                        || c.contains("sessionlist")
                        || c.contains("msglistadapter")
                        || c.contains("qqsetting")
                        || c.contains("mainactivity")) {
                    return false;
                }
                if (c.contains(".aio.")
                        || c.contains("aiomsg")
                        || c.contains("msglist")
                        || c.contains("basechatpie")
                        || c.contains("chatpie")) {
                    sawAioCaller = true;
                }
            }
            return sawAioCaller;
        } catch (Throwable ignored) {
            // A failure counts as not in the chat list, so the result is left unchanged.
            return false;
        }
    }

    /**
     * Returns the rest of the text only when it begins with 今天, 昨天 or 前天 (today, yesterday, the
     * day before) and what follows has the full-time shape. It returns "" otherwise, which callers
     * treat as no change.
     */
    private static String stripRelativePrefix(Object result) {
        if (result == null) return "";
        String text = result.toString().trim();
        String[] prefixes = new String[] {"今天", "昨天", "前天"};
        for (String prefix : prefixes) {
            if (text.startsWith(prefix)) {
                String rest = text.substring(prefix.length()).trim();
                if (looksLikeFullTime(rest)) return rest;
            }
        }
        return "";
    }

    /**
     * Checks only the shape of the first 19 characters: digits, '-' at 4 and 7, whitespace at 10,
     * and an ASCII or full-width colon at 13 and 16. Any trailing characters and the digit ranges
     * are not checked.
     */
    private static boolean looksLikeFullTime(String text) {
        if (text == null || text.length() < 19) return false;
        for (int i = 0; i < 19; i++) {
            char c = text.charAt(i);
            if (i == 4 || i == 7) {
                if (c != '-') return false;
            } else if (i == 10) {
                if (!Character.isWhitespace(c)) return false;
            } else if (i == 13 || i == 16) {
                if (c != ':' && c != '：') return false;
            } else if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the accepted timestamp nearest to the current time, or 0 when no argument is an
     * accepted epoch value.
     */
    private static long extractTimestampMillis(Object[] args) {
        if (args == null) return 0L;
        long best = 0L;
        for (Object arg : args) {
            long timestamp = numericTimestamp(arg);
            if (timestamp <= 0) continue;
            if (best == 0L
                    || Math.abs(System.currentTimeMillis() - timestamp)
                    < Math.abs(System.currentTimeMillis() - best)) {
                best = timestamp;
            }
        }
        return best;
    }

    private static long inferTimestampFromShortText(String text) {
        if (text == null) return 0L;
        text = text.trim();
        if (text.length() == 0 || looksLikeFullTime(text)) return 0L;
        try {
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            int[] hm = new int[2];
            if (parseHourMinute(text, hm)) {
                if (text.contains("前天")) {
                    calendar.add(Calendar.DAY_OF_YEAR, -2);
                } else if (text.contains("昨天")) {
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, hm[0]);
                calendar.set(Calendar.MINUTE, hm[1]);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }

            int[] md = new int[2];
            if (parseMonthDay(text, md)) {
                calendar.set(Calendar.MONTH, md[0] - 1);
                calendar.set(Calendar.DAY_OF_MONTH, md[1]);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // A date more than 30 days in the future belongs to the previous year
                if (calendar.getTimeInMillis() - System.currentTimeMillis() > 30L * 24 * 3600 * 1000) {
                    calendar.add(Calendar.YEAR, -1);
                }
                return calendar.getTimeInMillis();
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    /**
     * For "下午 3:05", the colon is at index 4. Scanning back gives the hour "3", and the two digits
     * after the colon give minute 5. The afternoon marker then makes the hour 15, so out becomes
     * [15, 5].
     */
    private static boolean parseHourMinute(String text, int[] out) {
        if (text == null) return false;
        int colon = text.indexOf(':');
        if (colon < 0) colon = text.indexOf('：');
        // The ASCII colon is searched first; the colon needs at least one character before it and
        // one after it.
        if (colon <= 0 || colon >= text.length() - 1) return false;
        int hourScan = colon - 1;
        while (hourScan >= 0 && Character.isWhitespace(text.charAt(hourScan))) hourScan--;
        int hourEnd = hourScan + 1;
        while (hourScan >= 0 && Character.isDigit(text.charAt(hourScan))) hourScan--;
        int hourStart = hourScan + 1;
        // The hour must be one or two digits, found after skipping any whitespace before the
        // colon.
        if (hourStart >= hourEnd || hourEnd - hourStart > 2) return false;
        int minuteStart = colon + 1;
        while (minuteStart < text.length() && Character.isWhitespace(text.charAt(minuteStart))) minuteStart++;
        // The minute must be exactly two digits after optional whitespace; extra characters after
        // them are ignored.
        int minuteEnd = minuteStart + 2;
        if (minuteEnd > text.length() || !Character.isDigit(text.charAt(minuteStart))
                || !Character.isDigit(text.charAt(minuteStart + 1))) {
            return false;
        }
        int hour = parseInt(text, hourStart, hourEnd, -1);
        int minute = parseInt(text, minuteStart, minuteEnd, -1);
        if (hour < 0 || minute < 0 || minute > 59) return false;
        // Afternoon or evening markers add 12 to hours 1 to 11. Noon adds 12 below 12, so "中午
        // 1:00" becomes 13 and "中午 12:30" stays 12. Morning markers turn 12 into 0.
        if (text.contains("下午") || text.contains("晚上")) {
            if (hour > 0 && hour < 12) hour += 12;
        } else if (text.contains("中午")) {
            if (hour < 12) hour += 12;
        } else if (text.contains("凌晨") || text.contains("早上") || text.contains("上午")) {
            if (hour == 12) hour = 0;
        }
        // The final range check rejects texts such as "99:00" after the marker adjustment.
        if (hour < 0 || hour > 23) return false;
        if (out != null && out.length >= 2) {
            out[0] = hour;
            out[1] = minute;
        }
        return true;
    }

    private static boolean parseMonthDay(String text, int[] out) {
        if (text == null) return false;
        // The slash form, as in "3/7", is tried first; the 月…日 form is used only when a 日 follows
        // the 月.
        int slash = text.indexOf('/');
        if (slash > 0 && parseSeparatedMonthDay(text, slash, '/', out)) return true;
        int month = text.indexOf('月');
        int day = month < 0 ? -1 : text.indexOf('日', month + 1);
        return month > 0 && day > month && parseSeparatedMonthDay(text, month, '月', out);
    }

    /**
     * Digits are scanned back from the separator to get the month. The day is the run of digits
     * after a slash, or everything up to 日, where any non-digit makes parseInt fail. Only the
     * ranges 1 to 12 and 1 to 31 are checked, not days per month.
     */
    private static boolean parseSeparatedMonthDay(String text, int sep, char kind, int[] out) {
        int ms = sep - 1;
        while (ms >= 0 && Character.isDigit(text.charAt(ms))) ms--;
        int mStart = ms + 1;
        int ds = sep + 1;
        int de = ds;
        if (kind == '月') {
            de = text.indexOf('日', ds);
            if (de < 0) return false;
        } else {
            while (de < text.length() && Character.isDigit(text.charAt(de))) de++;
        }
        if (mStart >= sep || ds >= de) return false;
        int month = parseInt(text, mStart, sep, -1);
        int day = parseInt(text, ds, de, -1);
        if (month < 1 || month > 12 || day < 1 || day > 31) return false;
        if (out != null && out.length >= 2) {
            out[0] = month;
            out[1] = day;
        }
        return true;
    }

    private static int parseInt(String text, int start, int end, int fallback) {
        // Returns the fallback on bad bounds, an empty range or any non-digit character; callers
        // pass -1 and treat a negative value as no match.
        if (text == null || start < 0 || end > text.length() || start >= end) return fallback;
        int value = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (!Character.isDigit(c)) return fallback;
            value = value * 10 + (c - '0');
        }
        return value;
    }

    // Accepts epoch milliseconds or epoch seconds up to the year 2100; seconds are converted to milliseconds.
    private static long numericTimestamp(Object value) {
        if (!(value instanceof Number)) return 0L;
        long timestamp = ((Number) value).longValue();
        if (timestamp <= 0) return 0L;
        // Values from 10^12 to the upper bound are taken as milliseconds; values from 10^9 to the
        // second bound are taken as seconds, so 1700000000 becomes 1700000000000. Anything in
        // between or outside gives 0.
        if (timestamp >= 1000000000000L && timestamp <= 4102444800000L) {
            return timestamp;
        }
        if (timestamp >= 1000000000L && timestamp <= 4102444800L) {
            return timestamp * 1000L;
        }
        return 0L;
    }

    /**
     * Returns "" on any failure, and every caller checks the length before replacing a result.
     */
    private static String format(long millis) {
        try {
            SimpleDateFormat formatter = FULL_FORMAT.get();
            return formatter == null ? "" : formatter.format(new Date(millis));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The declaring class, the method name and the parameter type list together keep overloads
     * distinct in HOOKED.
     */
    private static String methodSig(Method method) {
        return method.getDeclaringClass().getName()
                + "." + method.getName()
                + Arrays.toString(method.getParameterTypes());
    }

    private static void logTextViewHit(String source, String before, String after) {
        long now = System.currentTimeMillis();
        if (now - sLastTextViewHitLogAt < 5000L) return;
        sLastTextViewHitLogAt = now;
        HookEntry.log("chat full time TextView hit: " + before + " -> " + after
                + ", method=" + source);
    }

    /**
     * Keeps a pipe-separated list of class names under the key. The name is stored alone when the
     * entry is empty, and is appended only if no trimmed existing entry already equals it.
     */
    private static void cacheClassList(String key, Class<?> clazz) {
        if (key == null || clazz == null) return;
        String name = clazz.getName();
        String old = DexKitLocator.cached(key);
        if (old == null || old.length() == 0) {
            DexKitLocator.putCached(key, name);
            return;
        }
        for (String item : old.split("\\|")) {
            if (name.equals(item == null ? "" : item.trim())) return;
        }
        DexKitLocator.putCached(key, old + "|" + name);
    }
}
