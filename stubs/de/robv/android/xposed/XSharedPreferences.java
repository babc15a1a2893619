package de.robv.android.xposed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Xposed framework (it can't be had here): reads a module's default preferences,
 * the Android preferences XML "PACKAGE_preferences.xml", from the folder that the system property
 * xposed.prefs.dir names (by default the package's shared_prefs folder on a device).
 */
public final class XSharedPreferences {
    private final File file;
    private final Map<String, Boolean> booleans = new HashMap<>();
    private long lastModified;
    private long size;

    public XSharedPreferences(String packageName) {
        String dir = System.getProperty("xposed.prefs.dir",
                "/data/data/" + packageName + "/shared_prefs");
        file = new File(dir, packageName + "_preferences.xml");
        reload();
    }

    public synchronized boolean hasFileChanged() {
        return file.lastModified() != lastModified || file.length() != size;
    }

    // A missing file reads as empty, as on a device.
    public synchronized void reload() {
        booleans.clear();
        lastModified = file.lastModified();
        size = file.length();
        if (!file.isFile()) return;
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getElementsByTagName("boolean");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                booleans.put(e.getAttribute("name"), Boolean.parseBoolean(e.getAttribute("value")));
            }
        } catch (Exception e) {
            XposedBridge.log("XSharedPreferences: cannot read " + file + ": " + e);
        }
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        Boolean value = booleans.get(key);
        return value == null ? defValue : value;
    }
}
