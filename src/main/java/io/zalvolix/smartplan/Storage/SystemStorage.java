/*
 * Implements the persisted-data contract on Android shared preferences in the private "Prefs"
 * file, which Badger also reads for its admin-panel flag. Each getter reads one string key and
 * returns null when that key was never written. Each setter writes through one editor created in
 * the constructor and commits it immediately, so the value is on disk before the setter returns.
 */
package io.zalvolix.smartplan.Storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SystemStorage implements PersistentApplicationData {
    private final String kMeTab = "kMeTab";
    private final String kScheduleTab = "kScheduleTab";
    private final String kMessagingTab = "kMessagingTab";
    private final String kEmployeesTab = "kEmployeesTab";

    /**
     * Opened once per instance, so every getter in this object reads the same preferences file.
     */
    SharedPreferences sharedPreferences;
    /**
     * Shared by all setters; each put is followed by its own commit, so no change is left pending
     * between calls.
     */
    SharedPreferences.Editor editor;

    public SystemStorage(Context context) {
        this.sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
    }

    @Override
    public String getUrl() {
        // Uses a literal key rather than a constant like the tab keys; it must stay "url" to read
        // values written earlier.
        return sharedPreferences.getString("url", null);
    }

    @Override
    public void setUrl(String newValue) {
        editor.putString("url", newValue);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    @Override
    public String meTab() {
        return sharedPreferences.getString(kMeTab, null);
    }

    @Override
    public void setMeTab(String newValue) {
        editor.putString(kMeTab, newValue);
        editor.commit();
    }

    @Override
    public String scheduleTab() {
        return sharedPreferences.getString(kScheduleTab, null);
    }

    @Override
    public void setScheduleTab(String newValue) {
        editor.putString(kScheduleTab, newValue);
        editor.commit();
    }

    @Override
    public String employeesTab() {
        return sharedPreferences.getString(kEmployeesTab, null);
    }

    @Override
    public void setEmployeesTab(String newValue) {
        editor.putString(kEmployeesTab, newValue);
        editor.commit();
    }

    @Override
    public String messagingTab() {
        return sharedPreferences.getString(kMessagingTab, null);
    }

    @Override
    public void setMessagingTab(String newValue) {
        editor.putString(kMessagingTab, newValue);
        editor.commit();
    }
}
