package io.zalvolix.smartplan;

/**
 * A pushed schedule page (plans and their weeks).
 */
public class SchedulePushActivity extends PushActivity {
}
