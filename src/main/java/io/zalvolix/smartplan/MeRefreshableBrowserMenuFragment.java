/*
 * Adds a toolbar menu to the Me page, with a punch clock item and a settings item that call
 * functions in the page's script. newInstance ties the fragment to MainActivity, and
 * createNavigationClient passes that activity to the MeNavigationClient it builds. The punch clock
 * item is hidden each time the menu is prepared and only shows through toggleClockInButton(true).
 */
package io.zalvolix.smartplan;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import io.zalvolix.smartplan.Navigation.MeNavigationClient;
import io.zalvolix.smartplan.Navigation.NavigationClient;

public class MeRefreshableBrowserMenuFragment extends MeRefreshableBrowserFragment {

    /**
     * Set only by newInstance; the no-argument constructor leaves it null, and
     * createNavigationClient passes it as it stands.
     */
    private MainActivity mainActivity;
    private boolean menuOpen;

    /**
     * Null until onCreateOptionsMenu inflates the menu; toggleClockInButton does nothing before
     * then.
     */
    MenuItem punchclock;

    public MeRefreshableBrowserMenuFragment() {
        super();
    }

    public static MeRefreshableBrowserMenuFragment newInstance(String targetUrl, MainActivity mainActivity) {

        MeRefreshableBrowserMenuFragment fragment = new MeRefreshableBrowserMenuFragment();
        fragment.mainActivity = mainActivity;
        Bundle args = new Bundle();
        args.putString("targetUrl", targetUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected NavigationClient createNavigationClient() {
        return new MeNavigationClient(this, mainActivity);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
        punchclock = menu.findItem(R.id.punchclock);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Every menu rebuild hides the punch clock, so it must be shown again with
        // toggleClockInButton(true) after each rebuild.
        toggleClockInButton(false);
    }

    public void toggleClockInButton(boolean display) {

        if (punchclock != null) {
            punchclock.setVisible(display);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.punchclock:
                // Toggle the clock-in modal
                super.getWebView().evaluateJavascript("toggleClockInModal()", null);
                return true;
            case R.id.settings:
                // Show the menu
                super.getWebView().evaluateJavascript("showMenu()", null);
                // The settings icon is looked up in the activity's view tree because the menu
                // item's view belongs to the toolbar, not to this fragment.
                View view = getActivity().findViewById(R.id.settings);
                animateIcon(view);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call flips menuOpen. The first call turns the icon from its current angle to -180
     * degrees, and the next turns it back to 0, so the icon tracks taps here, not the page's menu
     * state.
     */
    private void animateIcon(View view) {

        ObjectAnimator animator;
        if (!menuOpen) {
            animator = ObjectAnimator.ofFloat(view, "rotation", view.getRotation(), -180);
        } else {
            animator = ObjectAnimator.ofFloat(view, "rotation", 0);
        }
        animator.start();
        menuOpen = !menuOpen;
    }


}
