/*
 * Declares paired getters and setters for a stored URL and four tab strings, so callers can
 * persist them without depending on the storage mechanism.
 */
package io.zalvolix.smartplan.Storage;

public interface PersistentApplicationData {
    String getUrl();

    void setUrl(String newValue);

    String meTab();

    void setMeTab(String newValue);

    String scheduleTab();

    void setScheduleTab(String newValue);

    String employeesTab();

    void setEmployeesTab(String newValue);

    String messagingTab();

    void setMessagingTab(String newValue);

}
