/*
 * Opens the settings screen under Robolectric and checks that each tap on its switch is what
 * HookEntry.runtimeBool then reads.
 */
package com.mr.elaris;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Switch;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void switchWritesWhatHookEntryReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Set before HookEntry's first read, because its reader keeps the folder it was made with.
        // The activity's preferences file lies in this shared_prefs folder.
        System.setProperty("xposed.prefs.dir", new File(activity.getDataDir(), "shared_prefs").getPath());
        Switch fullTime = (Switch) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(fullTime.isChecked());

        fullTime.performClick();
        assertTrue(HookEntry.runtimeBool("chat_full_time"));
        fullTime.performClick();
        assertFalse(HookEntry.runtimeBool("chat_full_time"));
    }
}
