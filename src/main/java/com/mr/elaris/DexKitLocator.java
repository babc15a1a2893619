package com.mr.elaris;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of class names that hooks were found in, kept for the process, so a later install (after
 * a hot reload) looks at them before the built-in lists.
 */
final class DexKitLocator {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private DexKitLocator() {
    }

    static String cached(String key) {
        return CACHE.get(key);
    }

    static void putCached(String key, String value) {
        CACHE.put(key, value);
    }

    // The '|'-separated names stored under key, else the defaults. The loader is not consulted:
    // callers look each name up in it and skip those it lacks.
    static String[] cachedClassNames(String key, String[] defaults, ClassLoader loader) {
        String names = cached(key);
        return names == null || names.trim().length() == 0 ? defaults : names.split("\\|");
    }
}
