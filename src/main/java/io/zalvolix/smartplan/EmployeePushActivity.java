package io.zalvolix.smartplan;

/**
 * A pushed employee page, with the employee's segments (shifts, absence, hours).
 */
public class EmployeePushActivity extends PushActivity {

    @Override
    protected RefreshableBrowserFragment createFragment(String url) {
        return EmployeeRefreshableBrowserFragment.newInstance(url);
    }
}
