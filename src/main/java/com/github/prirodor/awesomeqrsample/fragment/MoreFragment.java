/*
 * Builds the settings screen: an outer fragment with a toolbar and top-inset padding, plus a
 * nested preference fragment that fills in and updates the items from the preferences XML. The
 * outer fragment installs its toolbar as the activity's action bar and places the nested fragment
 * in its container. On resume it pads the root by the top system inset and keeps that padding
 * current through the activity's insets subject. The nested fragment recomputes item visibility
 * and summaries on each resume and on each emission of App.app.loadingSubject, reading bit 8 of
 * App.app.flags and App.app.versionName.
 */
package com.github.prirodor.awesomeqrsample.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.activity.EggActivity;
import com.github.prirodor.awesomeqrsample.activity.LicensesActivity;
import com.github.prirodor.awesomeqrsample.activity.MainActivity;
import com.github.prirodor.awesomeqrsample.feedback.FeedbackHelper;
import com.github.prirodor.awesomeqrsample.feedback.ProPlusHelper;
import com.github.prirodor.cappuccino.fragment.CappuccinoFragment;
import com.zgm.bzdq.R;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Objects;

public class MoreFragment extends CappuccinoFragment {
    private View fragmentView;
    private View rootContainer;
    private Toolbar toolbar;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.section_more, container, false);
        rootContainer = fragmentView.findViewById(R.id.rootView);
        toolbar = fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.misc);
        // This toolbar becomes the activity's action bar, which onResume relies on when it enables
        // the home display.
        getMainActivity().setSupportActionBar(toolbar);
        // The child fragment manager ties the preference list to this fragment.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.preference_container, new MorePreferencesFragment()).commitAllowingStateLoss();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setFragmentAboveBottomNav(false);
        // The top inset comes from the activity when it has one, else from the value this fragment
        // last stored, so the padding is right before any new insets arrive.
        rootContainer.setPadding(0, (((MainActivity) getActivity()).windowInsets != null ? ((MainActivity)getActivity()).windowInsets.getSystemWindowInsetTop() : getSystemWindowInsetTop()), 0, 0);
        Objects.requireNonNull(((MainActivity) getActivity())).getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Each later insets emission updates the stored value and the padding. The subscription is
        // handed to the base class's subscribe.
        subscribe(((MainActivity) getActivity()).windowInsetsSubject.subscribe(this::applyWindowInsets));
    }

    private void applyWindowInsets(WindowInsetsCompat windowInsets) {
        // The inset is stored so a later onResume can reuse it when the activity holds no insets.
        setSystemWindowInsetTop(windowInsets.getSystemWindowInsetTop());
        rootContainer.setPadding(0, getSystemWindowInsetTop(), 0, 0);
    }

    private MainActivity getMainActivity() {
        return ((MainActivity) Objects.requireNonNull(getActivity()));
    }

    public static final class MorePreferencesFragment extends PreferenceFragmentCompat {
        /**
         * Created in onViewCreated and disposed in onDestroyView, so the loadingSubject
         * subscription lasts only as long as the view. A recreated view gets a fresh container.
         */
        private CompositeDisposable disposables;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
            findPreference("licenses").setOnPreferenceClickListener(this::onLicensesClick);
            // Only the promo item gets its listener here. The status and feedback listeners are
            // attached in refreshPreferences.
            findPreference("pro_plus_promo").setOnPreferenceClickListener(MorePreferencesFragment::onProPlusStatusClick);
        }

        @Override
        public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            disposables = new CompositeDisposable();
            disposables.add(App.app.loadingSubject.subscribe(this::onProStateChanged));
        }

        /**
         * The emitted value is ignored; every emission simply rebuilds the item states from
         * App.app.
         */
        private void onProStateChanged(Boolean isPro) {
            refreshPreferences();
        }

        @Override
        public final void onDestroyView() {
            super.onDestroyView();
            disposables.dispose();
        }

        @Override
        public final void onResume() {
            super.onResume();
            refreshPreferences();
        }

        /**
         * Tap tracking for the repeated-tap gesture handled in onVersionClicked.
         */
        private long lastClickTime = 0;
        private int clickCount = 0;

        @SuppressLint("ApplySharedPref")
        private void refreshPreferences() {
            // Bit 8 of App.app.flags controls three items. When it is set, the status item shows
            // and gets a click listener and the promo item hides; when it is clear, the reverse
            // holds.
            findPreference("pro_plus_status").setVisible((((App.app.flags >> 8) & 1) == 1));
            if (((App.app.flags >> 8) & 1) == 1) findPreference("pro_plus_status").setOnPreferenceClickListener(this::onVersionClicked);
            findPreference("pro_plus_reset").setVisible(false);
            // The license-key item appears only when App.app.versionName is non-null, and its
            // summary then shows that value through the issued_to_s string.
            findPreference("standalone_license_key").setVisible(App.app.versionName != null);
            if (App.app.versionName != null) findPreference("standalone_license_key").setSummary(getString(R.string.issued_to_s, App.app.versionName));
            findPreference("pro_plus_promo").setVisible(((App.app.flags >> 8) & 1) != 1);
            try {
                // Reads this app's own package info and shows versionName followed by versionCode
                // in parentheses. If the package can't be found, the summary is left unchanged.
                PackageInfo packageInfo = App.app.context.getPackageManager().getPackageInfo(App.app.context.getPackageName(), 0);
                final String version = packageInfo.versionName;
                final int code = packageInfo.versionCode;
                findPreference("version").setSummary(String.format("%s (%d)", version, code));
            } catch (PackageManager.NameNotFoundException e) {
            }
            findPreference("send_feedback").setOnPreferenceClickListener(MorePreferencesFragment::onFeedbackClick);
        }

        private boolean onVersionClicked(Preference preference) {
            // Taps no more than 2000 ms apart keep counting, and a longer gap restarts the count
            // at one. Because lastClickTime starts at 0, the first tap always restarts. Taps at 0,
            // 400, 800, 1200, 1600 and 2000 ms reach a count of 6, which passes the > 5 test,
            // resets the count and opens EggActivity.
            long now = System.currentTimeMillis();
            if (now - lastClickTime > 2000) {
                clickCount = 0;
            }
            lastClickTime = now;
            clickCount++;
            if (clickCount > 5) {
                clickCount = 0;
                startActivity(new Intent(getActivity(), EggActivity.class));
            }
            // Returning true tells the preference framework the click was handled.
            return true;
        }

        private boolean onLicensesClick(Preference preference) {
            startActivity(new Intent(getActivity(), LicensesActivity.class));
            return true;
        }

        private static boolean onProPlusStatusClick(Preference preference) {
            ProPlusHelper.open();
            return true;
        }

        private static boolean onFeedbackClick(Preference preference) {
            FeedbackHelper.openFeedback();
            return true;
        }
    }
}
