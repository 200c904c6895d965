/*
 * Robolectric tests of the More tab and the screens it starts: the version summary, the promo and
 * status preferences, activation, feedback mail, licenses and the launch-count rating dialog. Each
 * test launches MainActivity through start, then opens the tab with openMore, which returns the
 * PreferenceFragmentCompat inside MoreFragment's child container. The purchase tests call
 * onProductPurchased with TransactionDetails stamped at chosen times and check bit 0x100 of
 * App.app.flags. next reads started activities from the application's shadow, so intents from any
 * activity show up in order.
 */
package com.github.prirodor.awesomeqrsample.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.AppDriver;
import com.github.prirodor.awesomeqrsample.activity.ActivateActivity;
import com.github.prirodor.awesomeqrsample.activity.EggActivity;
import com.github.prirodor.awesomeqrsample.activity.LicensesActivity;
import com.github.prirodor.awesomeqrsample.activity.MainActivity;
import com.github.prirodor.awesomeqrsample.customize.SizeAndComponentsFragment;
import com.github.prirodor.cappuccino.widget.SeekBarWrapper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zgm.bzdq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {
    /**
     * Set by start and used by the helpers. rate replaces it with each new launch.
     */
    private MainActivity activity;

    @Before
    public void skipTutorial() {
        // Runs before every test, so each launch happens with v51_first_run already false.
        prefs().edit().putBoolean("v51_first_run", false).commit();
    }

    @Test
    public void unpaidShowsPromoWhoseActivationBuysOrRefusesKey() {
        start();
        PreferenceFragmentCompat more = openMore();
        assertEquals("1.0 (1)", more.findPreference("version").getSummary());
        assertTrue(more.findPreference("pro_plus_promo").isVisible());
        assertFalse(more.findPreference("pro_plus_status").isVisible());
        // Clicking the promo starts ActivateActivity. The same intent is reused below to build
        // that activity by hand.
        more.findPreference("pro_plus_promo").performClick();
        Intent intent = next();
        assertEquals(ActivateActivity.class.getName(), intent.getComponent().getClassName());

        // Waits until the dispatcher exists, then clears it before ActivateActivity is built. With
        // it null, the purchase click must log "nothing bought" as the first BillingProcessor
        // entry.
        AppDriver.await(() -> App.app.dispatcher != null);
        App.app.dispatcher = null;
        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class, intent).setup().get();
        activate.findViewById(R.id.activate_purchase).performClick();
        AppDriver.settle(100);
        assertEquals("purchase(pvs): nothing bought", ShadowLog.getLogsForTag("BillingProcessor").get(0).msg);
        // All three fields are filled with a placeholder and submitted. This must be refused: the
        // refusal view shows, bit 0x100 stays clear, and the promo stays visible.
        for (int id : new int[]{R.id.activate_m, R.id.activate_i, R.id.activate_lk}) ((EditText) activate.findViewById(id)).setText("x");
        activate.findViewById(R.id.activate_submit).performClick();
        AppDriver.settle(100);
        assertEquals(View.VISIBLE, activate.findViewById(R.id.activate_refused).getVisibility());
        assertEquals(0, App.app.flags & 0x100);
        assertTrue(more.findPreference("pro_plus_promo").isVisible());
    }

    @Test
    public void freshPurchaseUnlocksStatusEggAndSizeAndComponents() {
        start();
        // A purchase stamped 200 seconds in the past leaves bit 0x100 clear; one stamped now sets
        // it.
        activity.onProductPurchased("pvs", purchase(System.currentTimeMillis() - 200000));
        assertEquals(0, App.app.flags & 0x100);
        activity.onProductPurchased("pvs", purchase(System.currentTimeMillis()));
        assertEquals(0x100, App.app.flags & 0x100);

        ((CustomizeFragment) App.app.fragmentCache.get(CustomizeFragment.class)).showPage(SizeAndComponentsFragment.class);
        AppDriver.settle(200);
        // With the bit set, the size-and-components page must allow a maximum of 30 on the size
        // seek bar and enable the error-correction and rounded-data controls.
        View page = App.app.fragmentCache.get(SizeAndComponentsFragment.class).getView();
        assertEquals(30, ((SeekBarWrapper) page.findViewById(R.id.size_and_comp_size)).getMax());
        assertTrue(page.findViewById(R.id.size_and_comp_ecl).isEnabled());
        assertTrue(page.findViewById(R.id.size_and_comp_rounded_data_pattern_delegate).isEnabled());

        PreferenceFragmentCompat more = openMore();
        assertFalse(more.findPreference("pro_plus_promo").isVisible());
        Preference status = more.findPreference("pro_plus_status");
        assertTrue(status.isVisible());
        // Five clicks on the status preference start nothing; only the sixth opens EggActivity.
        for (int i = 0; i < 5; i++) status.performClick();
        assertNull(next());
        status.performClick();
        assertEquals(EggActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void sendFeedbackStartsMail() {
        start();
        openMore().findPreference("send_feedback").performClick();
        Intent intent = next();
        // Feedback is a SENDTO intent whose data has the mailto scheme.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
    }

    @Test
    public void licensesOpensLicensesActivity() {
        start();
        openMore().findPreference("licenses").performClick();
        assertEquals(LicensesActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void launchAfterFiveCountedAsksToRateOrSendFeedback() {
        // The positive answer opens a market URI and sets RPD. The activity is finished before the
        // second launch, so the negative answer, which leads to a SENDTO intent, is tested on a
        // fresh activity.
        assertEquals("market", rate(DialogInterface.BUTTON_POSITIVE).getData().getScheme());
        assertTrue(prefs().getBoolean("RPD", false));
        activity.finish();
        assertEquals(Intent.ACTION_SENDTO, rate(DialogInterface.BUTTON_NEGATIVE).getAction());
    }

    /**
     * Sets RC to 5 and clears RPD before launching, so the dialog appears on start. The first
     * click gives the answer, the second presses positive on whichever dialog is now latest, and
     * the intent that starts is returned.
     */
    private Intent rate(int answer) {
        prefs().edit().putInt("RC", 5).putBoolean("RPD", false).commit();
        start();
        click(answer);
        click(DialogInterface.BUTTON_POSITIVE);
        return next();
    }

    /**
     * Always acts on the most recent dialog, so the clicks must follow the order in which dialogs
     * open.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.settle(100);
    }

    private void start() {
        activity = AppDriver.start(AppDriver.launcherIntent());
    }

    /**
     * Selects the More item in the bottom navigation, lets the fragment transaction run, then
     * finds the preference fragment in MoreFragment's child container.
     */
    private PreferenceFragmentCompat openMore() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_bottom_main_nav_more);
        AppDriver.settle(200);
        return (PreferenceFragmentCompat) App.app.fragmentCache.get(MoreFragment.class).getChildFragmentManager().findFragmentById(R.id.preference_container);
    }

    /**
     * Only the purchase time varies; it reaches the nested PurchaseData as a Date.
     */
    private static TransactionDetails purchase(long time) {
        return new TransactionDetails(new PurchaseInfo(new PurchaseData(new Date(time))));
    }

    /**
     * Queried on the application, so intents started by any activity are seen. Returns null once
     * the queue is empty, which the egg test relies on.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.app.context);
    }
}
