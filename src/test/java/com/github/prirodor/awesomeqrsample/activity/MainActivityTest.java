/*
 * Checks MainActivity's bottom navigation against the fragment shown in its container. The cases
 * are the launch tab, switching by menu id, and the back key: from another tab it returns to
 * customize, then collapses customize, then finishes. A code-scanner action must open the scan
 * tab. Each test starts its own activity through AppDriver and reads the tab after a short settle.
 */
package com.github.prirodor.awesomeqrsample.activity;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.AppDriver;
import com.github.prirodor.awesomeqrsample.customize.CustomizeMenuFragment;
import com.github.prirodor.awesomeqrsample.fragment.CustomizeFragment;
import com.github.prirodor.awesomeqrsample.fragment.MoreFragment;
import com.github.prirodor.awesomeqrsample.fragment.ScanFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zgm.bzdq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /**
     * Settling first lets the fragment transaction posted by a selection commit before the
     * container is read. Null means nothing is shown yet.
     */
    private Class<?> shownTab() {
        AppDriver.settle(100);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return fragment == null ? null : fragment.getClass();
    }

    /**
     * setSelectedItemId runs the same item-selected path as a tap.
     */
    private void select(int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
    }

    private void pressBack() {
        // Calls onKeyDown directly, so only the activity's own key handling is exercised.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startsOnCustomizeTab() {
        activity = AppDriver.start(AppDriver.launcherIntent());
        assertEquals(CustomizeFragment.class, shownTab());
        assertEquals(R.id.menu_bottom_main_nav_customize, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    @Test
    public void bottomNavigationSwitchesTabs() {
        activity = AppDriver.start(AppDriver.launcherIntent());
        select(R.id.menu_bottom_main_nav_scan);
        assertEquals(ScanFragment.class, shownTab());
        select(R.id.menu_bottom_main_nav_more);
        assertEquals(MoreFragment.class, shownTab());
        select(R.id.menu_bottom_main_nav_customize);
        assertEquals(CustomizeFragment.class, shownTab());
    }

    @Test
    public void backKeyReturnsToCustomizeThenCollapsesThenFinishes() {
        activity = AppDriver.start(AppDriver.launcherIntent());
        select(R.id.menu_bottom_main_nav_scan);
        // The bare call settles, so the switch to scan completes before back is pressed.
        shownTab();
        pressBack();
        assertEquals(CustomizeFragment.class, shownTab());
        select(R.id.menu_bottom_main_nav_more);
        shownTab();
        pressBack();
        assertEquals(CustomizeFragment.class, shownTab());

        // Takes the customize fragment from App.app.fragmentCache in order to drive it directly.
        CustomizeFragment customize = (CustomizeFragment) App.app.fragmentCache.get(CustomizeFragment.class);
        // Showing a page expands the fragment, so the next back collapses it instead of finishing
        // the activity.
        customize.showPage(CustomizeMenuFragment.class);
        assertTrue(customize.expanded);
        pressBack();
        assertFalse(customize.expanded);
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codeScannerIntentOpensScanTab() {
        // The action string selects the scan tab, and setClass makes the intent explicit to
        // MainActivity.
        activity = AppDriver.start(new Intent("com.github.prirodor.awesomeqrsample.action.CODE_SCANNER")
                .setClass(App.app.context, MainActivity.class));
        assertEquals(ScanFragment.class, shownTab());
    }
}
