package com.mr.elaris;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Switch;

/** The module app's one screen: the chat_full_time switch, stored in the file HookEntry reads. */
public final class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = modulePreferences();
        Switch fullTime = new Switch(this);
        fullTime.setText("Full chat message times (yyyy-MM-dd HH:mm:ss)");
        fullTime.setPadding(48, 48, 48, 48);
        fullTime.setChecked(prefs.getBoolean("chat_full_time", false));
        // Written at once, so the chat app's next call sees it
        fullTime.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean("chat_full_time", checked).commit());
        setContentView(fullTime, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences modulePreferences() {
        try {
            // The framework reads this file from the chat app's process, where it allows that
            return getSharedPreferences("com.mr.elaris_preferences", MODE_WORLD_READABLE);
        } catch (SecurityException notAllowed) {
            return getSharedPreferences("com.mr.elaris_preferences", MODE_PRIVATE);
        }
    }
}
