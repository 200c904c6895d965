/*
 * Hosts the app's three bottom-navigation tabs and routes incoming intents, activity results,
 * insets, permissions and back presses to whichever fragment is current. Fragments come from
 * App.app.fragmentCache, so a caller that wants a tab to open with arguments stores a fresh
 * fragment in the cache first and then selects the tab, which makes onNavigationItemSelected pick
 * it up. At startup a chain of background threads reads certificate data, compares it with the
 * package signature, records the outcome as bits in App.app.flags and builds the BillingProcessor.
 * A second thread polls those bits before it installs a LicenseChecker. Purchase and export
 * requests arrive through subjects on App.app.
 */
package com.github.prirodor.awesomeqrsample.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.feedback.FeedbackHelper;
import com.github.prirodor.awesomeqrsample.feedback.ProPlusHelper;
import com.github.prirodor.awesomeqrsample.fragment.CustomizeFragment;
import com.github.prirodor.awesomeqrsample.fragment.MoreFragment;
import com.github.prirodor.awesomeqrsample.fragment.ScanFragment;
import com.github.prirodor.awesomeqrsample.fragment.ScanMarker;
import com.github.prirodor.awesomeqrsample.customize.ImageSessionCache;
import com.github.prirodor.awesomeqrsample.dialog.ScanPendingSheet;
import com.github.prirodor.awesomeqrsample.dialog.ScanResultSheet;
import com.github.prirodor.awesomeqrsample.rx.CertificateAssetLoader;
import com.github.prirodor.awesomeqrsample.rx.LicenseChecker;
import com.github.prirodor.cappuccino.fragment.CappuccinoFragment;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.zgm.bzdq.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

/**
 * Also acts as the billing callback target and the bottom-navigation listener, so purchase events
 * and tab changes both come back into this activity.
 */
@LoggerTag("")
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Public so other classes can show the pending sheet; dismissDialogs closes it and swallows
     * the exception thrown while it is still null.
     */
    public ScanPendingSheet scanPendingSheet;
    /**
     * A PublishSubject only hands subscribers the insets emitted after they subscribe, so late
     * readers should use windowInsets, which holds the last value.
     */
    public PublishSubject<WindowInsetsCompat> windowInsetsSubject;
    public WindowInsetsCompat windowInsets;
    private RelativeLayout rootLayout;
    private CoordinatorLayout coordinatorLayout;
    private FrameLayout bottomNavigationContainer;
    private BottomNavigationView bottomNavigation;
    private CompositeDisposable disposables;
    /**
     * The fragment most recently handed to the container; key presses, menu items, permission
     * results and insets are forwarded to it.
     */
    private Fragment currentFragment;
    private Snackbar snackbar;
    private ScanResultSheet scanResultSheet;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    @TargetApi(21)
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The subject and the disposable set are created before anything that can emit into them
        // or subscribe to them.
        windowInsetsSubject = PublishSubject.create();
        disposables = new CompositeDisposable();
        // A true value starts a purchase and false consumes it, see handlePurchaseResult; both
        // subscriptions are disposed in onDestroy.
        disposables.add(App.app.activationSubject.subscribeOn(Schedulers.newThread()).subscribe(this::handlePurchaseResult));
        disposables.add(App.app.exportSubject.subscribeOn(Schedulers.newThread()).subscribe(this::startActivateActivity));
        new Thread(this::clearCacheFiles).start();
        rootLayout = findViewById(R.id.main_root);
        coordinatorLayout = findViewById(R.id.main_fragment_container);
        bottomNavigationContainer = findViewById(R.id.bottom_navigation_container);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        // The listener must be attached before the selection below, because selecting the item is
        // what calls onNavigationItemSelected and shows the first fragment.
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.setSelectedItemId(R.id.menu_bottom_main_nav_customize);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, this::applyWindowInsets);
        new Thread(this::checkPurchasesAsync).start();
        // Rating prompt: while RPD is false, RC counts launches. It reads 0 on the first launch
        // and 5 on the sixth, which shows the dialog and sets RPD, so later launches skip this
        // block.
        if (!PreferenceManager.getDefaultSharedPreferences(App.app.context).getBoolean("RPD", false)) {
            int count = PreferenceManager.getDefaultSharedPreferences(App.app.context).getInt("RC", 0);
            if (count >= 5) {
                PreferenceManager.getDefaultSharedPreferences(App.app.context).edit().putBoolean("RPD", true).apply();
                new AlertDialog.Builder(this).setMessage(R.string.rate_app_hint_title).setNegativeButton(R.string.not_really, this::showFeedbackDialog).setPositiveButton(R.string.awesome, this::showRateDialog).setCancelable(true).show();
            }
            // Runs even on the launch that shows the dialog, so RC is then stored as 6.
            PreferenceManager.getDefaultSharedPreferences(App.app.context).edit().putInt("RC", count + 1).apply();
        }
    }

    /**
     * A true result starts the "pvs" purchase only when billing is set up, and a true result
     * before initialisation does nothing. A false result consumes "pvs" on a worker thread
     * instead.
     */
    private void handlePurchaseResult(Boolean result) {
        if (result && App.app.billingProcessor != null && App.app.billingProcessor.isInitialized()) {
            App.app.billingProcessor.purchase(this, "pvs");
        } else if (!result) {
            new Thread(this::consumePurchase).start();
        }
    }

    private void consumePurchase() {
        App.app.billingProcessor.consumePurchase("pvs");
        // The toast must be posted back to the UI thread, because consumePurchase runs on a plain
        // Thread.
        runOnUiThread(this::showSuccessToast);
    }

    private void showSuccessToast() {
        Toast.makeText(this, "200", Toast.LENGTH_LONG).show();
    }

    private void startActivateActivity(Boolean result) {
        if (result) {
            startActivity(new Intent(this, ActivateActivity.class));
        }
    }

    /**
     * Stores the insets, passes them on to the current fragment, and pads the bottom-navigation
     * container by the bottom inset so it sits clear of the system bar. It then publishes the
     * insets and returns them consumed, so child views do not apply them again.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        this.windowInsets = insets;
        if (currentFragment instanceof CappuccinoFragment) {
            ((CappuccinoFragment) currentFragment).updateWindowInsets(insets);
        }
        bottomNavigationContainer.setPadding(0, 0, 0, windowInsets.getSystemWindowInsetBottom());
        windowInsetsSubject.onNext(windowInsets);
        return insets.consumeSystemWindowInsets();
    }

    /**
     * Starts the startup chain: the callable spawns a thread that spawns more threads. These end
     * in initBilling and awaitAppSetup, which run side by side.
     */
    private void checkPurchasesAsync() {
        Observable.fromCallable(this::kickOffStartup).subscribeOn(Schedulers.newThread()).subscribe();
    }

    private Object kickOffStartup() {
        new Thread(this::startInitTasks).start();
        return new Object();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing a handled intent keeps the same action from firing again when the activity
        // resumes next time.
        if (handleIntent(getIntent())) {
            setIntent(null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one first, so handleIntent and any later getIntent
        // call see it.
        setIntent(intent);
        if (handleIntent(getIntent())) {
            setIntent(null);
        }
    }

    /**
     * Returns true once the intent was acted on. The share cases fall through in order: text
     * without EXTRA_TEXT is tried as a still image, then as a GIF. If the data is still null, the
     * code reaches the check after the switch, which returns false. SHARE_SCAN_QR breaks straight
     * to that check, so non-null data opens the scan tab with the data's string form. Unknown
     * actions return false at once.
     */
    private boolean handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.github.prirodor.awesomeqrsample.action.CODE_SCANNER":
                    selectScanTab();
                    return true;
                case "com.github.prirodor.awesomeqrsample.action.SHARE_TEXT_CREATE_QR_ACTION":
                    String sharedContent = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedContent != null) {
                        App.app.renderOptions.content(sharedContent);
                        openCustomizeContent();
                        return true;
                    }
                    // falls through: without text, shared data is treated as a still background
                case "com.github.prirodor.awesomeqrsample.action.SHARE_BKG_STILL_CREATE_QR_ACTION":
                    if (intent.getData() != null) {
                        Intent backgroundIntent = new Intent(this, ImageEditorActivity.class);
                        backgroundIntent.putExtra("OPEN_TYPE", "STILL");
                        backgroundIntent.setData(intent.getData());
                        // Releasing the cached image session makes the editor start fresh for the
                        // new image; request code 8202 is matched in onActivityResult.
                        App.app.fragmentCache.release(ImageSessionCache.class);
                        startActivityForResult(backgroundIntent, 8202);
                        return true;
                    }
                    // falls through
                case "com.github.prirodor.awesomeqrsample.action.SHARE_BKG_GIF_CREATE_QR_ACTION":
                    if (intent.getData() != null) {
                        Intent backgroundIntent = new Intent(this, ImageEditorActivity.class);
                        backgroundIntent.putExtra("OPEN_TYPE", "GIF");
                        backgroundIntent.setData(intent.getData());
                        App.app.fragmentCache.release(ImageSessionCache.class);
                        startActivityForResult(backgroundIntent, 8202);
                        return true;
                    }
                    break;
                case "com.github.prirodor.awesomeqrsample.action.SHARE_SCAN_QR":
                    break;
                default:
                    return false;
            }
            if (intent.getData() != null) {
                showScanData(intent.getData().toString());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Always takes the fragment from the cache, so an instance stored there beforehand replaces
     * the default one. commitAllowingStateLoss lets the switch go through even after the state has
     * been saved, for example when a tab is selected from onResume or onActivityResult.
     */
    private void showFragment(Class<? extends Fragment> fragment) {
        currentFragment = App.app.fragmentCache.get(fragment);
        getSupportFragmentManager().beginTransaction().addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_fragment_container, currentFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items go to the fragment only when it implements ScanMarker; other fragments fall
        // back to the activity's default handling.
        if (currentFragment instanceof ScanMarker) {
            return currentFragment.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With above true the ABOVE rule is removed, so the fragment container may extend behind the
     * bottom navigation; false pins it above the navigation container again.
     */
    public final void setFragmentAboveBottomNav(boolean above) {
        if (above) {
            ((RelativeLayout.LayoutParams) coordinatorLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
        } else {
            ((RelativeLayout.LayoutParams) coordinatorLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.bottom_navigation_container);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go to the current fragment instead of the activity whenever one is
        // shown.
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public final void selectScanTab() {
        // Returns early when the scan tab is already current.
        if (currentFragment != null && currentFragment.getClass() == ScanFragment.class) {
            return;
        }
        bottomNavigation.setSelectedItemId(R.id.menu_bottom_main_nav_scan);
    }

    /**
     * Drops any cached scan fragment and stores one whose arguments carry the data. Selecting the
     * tab then shows that instance through showFragment.
     */
    private void showScanData(String data) {
        App.app.fragmentCache.release(ScanFragment.class);
        Bundle arguments = new Bundle();
        arguments.putString("DATA", data);
        ScanFragment scanFragment = new ScanFragment();
        scanFragment.setArguments(arguments);
        App.app.fragmentCache.set(ScanFragment.class, scanFragment);
        bottomNavigation.setSelectedItemId(R.id.menu_bottom_main_nav_scan);
    }

    public final void openCustomizeContent() {
        // When the customize tab is already showing, its content page opens directly. Otherwise a
        // new fragment with OPEN_CONTENT is cached before the tab is selected.
        if (currentFragment != null && currentFragment.getClass() == CustomizeFragment.class) {
            ((CustomizeFragment) currentFragment).showContentPage();
        } else {
            CustomizeFragment customizeFragment = new CustomizeFragment();
            App.app.fragmentCache.set(CustomizeFragment.class, customizeFragment);
            Bundle bundle = new Bundle();
            bundle.putBoolean("OPEN_CONTENT", true);
            customizeFragment.setArguments(bundle);
            bottomNavigation.setSelectedItemId(R.id.menu_bottom_main_nav_customize);
        }
    }

    /**
     * Each dismiss sits in its own try so a sheet that was never created, which is still null, or
     * is already gone does not stop the other from closing.
     */
    public final void dismissDialogs() {
        try {
            scanResultSheet.dismiss();
        } catch (Exception ignored) {
        }
        try {
            scanPendingSheet.dismiss();
        } catch (Exception ignored) {
        }
    }

    public final void showScanResult(String result, ScanResultSheet.DismissListener dismissListener) {
        // Any open sheet is closed first, so only one result or pending sheet is on screen at a
        // time.
        dismissDialogs();
        scanResultSheet = new ScanResultSheet(dismissListener);
        Bundle b = new Bundle();
        b.putString("RESULT", result);
        scanResultSheet.setArguments(b);
        scanResultSheet.show(getSupportFragmentManager(), "ScanResultBottomSheetDialogFragment");
    }

    @Override
    public void finish() {
        super.finish();
        // The shared render options are recycled and replaced, and the cached tab fragments are
        // released, so the next launch starts with fresh state.
        App.app.renderOptions.recycle();
        App.app.renderOptions = new RenderOptions();
        App.app.fragmentCache.release(ScanFragment.class, CustomizeFragment.class, MoreFragment.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns true, so the default back handling never runs. The customize tab
        // calls showPage(null) while expanded and finishes the activity otherwise. Any other tab
        // switches back to customize.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFragment instanceof CustomizeFragment) {
                if (((CustomizeFragment) currentFragment).expanded) {
                    ((CustomizeFragment) currentFragment).showPage(null);
                } else {
                    finish();
                }
            } else {
                bottomNavigation.setSelectedItemId(R.id.menu_bottom_main_nav_customize);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The billing processor gets the first look at every result; a result it handles goes no
        // further.
        if (App.app.billingProcessor.handleActivityResult(requestCode, resultCode, data)) return;
        // 8202 is the code used when the image editor was started from handleIntent. On return the
        // customize fragment opens its background page, either directly or through a cached
        // fragment carrying OPEN_BKG.
        if (requestCode == 8202) {
            if (currentFragment != null && currentFragment.getClass() == CustomizeFragment.class) {
                ((CustomizeFragment) currentFragment).showBackgroundPage();
            } else {
                CustomizeFragment customizeFragment = new CustomizeFragment();
                App.app.fragmentCache.set(CustomizeFragment.class, customizeFragment);
                Bundle bundle = new Bundle();
                bundle.putBoolean("OPEN_BKG", true);
                customizeFragment.setArguments(bundle);
                bottomNavigation.setSelectedItemId(R.id.menu_bottom_main_nav_customize);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Every branch returns true, so the navigation view always marks the tapped item as
        // selected; unknown ids change nothing else.
        switch (menuItem.getItemId()) {
            case R.id.menu_bottom_main_nav_customize:
                showFragment(CustomizeFragment.class);
                break;
            case R.id.menu_bottom_main_nav_more:
                showFragment(MoreFragment.class);
                break;
            case R.id.menu_bottom_main_nav_scan:
                showFragment(ScanFragment.class);
                break;
            default:
                return true;
        }
        return true;
    }

    public final void showSnackbar(String msg) {
        // An earlier snackbar is dismissed first so messages replace each other instead of
        // queuing; any exception from that dismissal is ignored.
        if (snackbar != null) {
            try {
                snackbar.dismiss();
            } catch (Exception ignored) {
            }
        }
        snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only purchases whose time lies within 120000 ms, two minutes, of now on either side
        // count here. A purchase 90 s old gives 90000, which is under the limit, so the event is
        // logged and bit 8 of the flags is set.
        if (Math.abs(details.purchaseInfo.purchaseData.purchaseTime.getTime() - System.currentTimeMillis()) < 120000) {
            Answers.getInstance().logCustom(new CustomEvent("GP"));
            App.app.flags |= 0x0100;
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingInitialized() {
        // The owned-purchase query runs on a worker thread so the billing callback returns at
        // once.
        new Thread(this::loadOwnedPurchases).start();
    }

    private void loadOwnedPurchases() {
        // Bit 8 is set only when the billing service is present, one-time purchases are supported
        // and "pvs" is in the loaded purchases. Otherwise the flags are left as they were.
        if (BillingProcessor.isIabServiceAvailable(this) && App.app.billingProcessor != null && App.app.billingProcessor.isOneTimePurchaseSupported()) {
            App.app.billingProcessor.loadOwnedPurchasesFromGoogle();
            if (App.app.billingProcessor.isPurchased("pvs")) {
                App.app.flags |= 0x0100;
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    private void showFeedbackDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        new AlertDialog.Builder(this).setMessage(R.string.would_u_like_to_send_feedback).setNegativeButton(R.string.no_thanks, MainActivity::dismissFeedbackDialog).setPositiveButton(R.string.sure, MainActivity::openFeedbackForm).show();
    }

    private void showRateDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        new AlertDialog.Builder(this).setMessage(R.string.would_u_like_to_rate).setNegativeButton(R.string.no_thanks, MainActivity::dismissRateDialog).setPositiveButton(R.string.sure, MainActivity::openRatingPage).show();
    }

    private static void openRatingPage(DialogInterface dialog, int which) {
        dialog.dismiss();
        ProPlusHelper.openRatingPage();
    }

    private static void dismissRateDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void openFeedbackForm(DialogInterface dialog, int which) {
        dialog.dismiss();
        FeedbackHelper.openFeedback();
    }

    private static void dismissFeedbackDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void clearCacheFiles() {
        try {
            // Deletes only plain files at the top of the external cache directory, leaving
            // subdirectories alone. A null directory or a null listing throws, and the catch turns
            // that into doing nothing.
            for (File f : Objects.requireNonNull(getExternalCacheDir()).listFiles()) {
                if (f.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void startInitTasks() {
        new Thread(this::startDeferredTasks).start();
    }

    private void startDeferredTasks() {
        new Thread(this::startBillingInit).start();
        new Thread(this::startAwaitSetup).start();
    }

    private void startAwaitSetup() {
        new Thread(MainActivity::awaitAppSetup).start();
    }

    // Waits for the signature check: bit 5 of the flags marks a pass, bit 3 a failure.
    private static void awaitAppSetup() {
        // Polls until bit 5 is set, sleeping a random 100 to 1200 ms between checks. If bit 3
        // shows up first, App.app is replaced with a new AppState and the thread returns without
        // installing the LicenseChecker.
        while ((App.app.flags >> 5 & 0x01) != 0x01) {
            try {
                Thread.sleep(Math.round(Math.random() * 1100D + 100D));
                if ((App.app.flags >> 3 & 0x01) == 0x01) {
                    App.app = new App.AppState();
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        App.app.dispatcher = new LicenseChecker();
    }

    private void startBillingInit() {
        new Thread(this::initBilling).start();
    }

    private void initBilling() {
        // With no certificate data, bit 3 is set and no BillingProcessor is created, so
        // App.app.billingProcessor stays as it was.
        byte[] rawData = CertificateAssetLoader.loadCertificateBytes();
        if (rawData == null) {
            App.app.flags |= 0x8;
            return;
        }
        // Each chunk holds two halves that XOR into the decoded bytes:
        // first the billing key, then the expected signing certificate.
        byte[][] actual = new byte[2][];
        // The ranges imply an input of at least 2290 bytes. The first three chunks are 196 bytes
        // each, whose 98-byte halves give 3 × 98 = 294 bytes. The last three are 600, 600 and 502
        // bytes, whose halves give 300 + 300 + 251 = 851 bytes, which matches the array sizes
        // below.
        byte[][] prog = new byte[][]{Arrays.copyOfRange(rawData, 0, 196), Arrays.copyOfRange(rawData, 196, 392), Arrays.copyOfRange(rawData, 392, 588)};
        byte[][] ref = new byte[][]{Arrays.copyOfRange(rawData, 588, 1188), Arrays.copyOfRange(rawData, 1188, 1788), Arrays.copyOfRange(rawData, 1788, 2290)};
        byte[] result = new byte[294];
        byte[] refData = new byte[851];
        int counter = 0;
        for (byte[] group : prog) {
            // Byte i of each chunk is XORed with byte i + halfLen, and the output is appended
            // through the shared counter. For a 196-byte chunk this pairs indexes 0 with 98 up to
            // 97 with 195.
            int halfLen = group.length / 2;
            for (int left = 0; left < halfLen; left++) {
                result[counter++] = (byte) (group[left] ^ group[left + halfLen]);
            }
        }
        // The counter restarts because refData is filled from index 0.
        counter = 0;
        for (byte[] group : ref) {
            int halfLen = group.length / 2;
            for (int left = 0; left < halfLen; left++) {
                refData[counter++] = (byte) (group[left] ^ group[left + halfLen]);
            }
        }
        actual[0] = result;
        actual[1] = refData;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is compared, byte for byte. A match sets bit 5 and lets
            // awaitAppSetup finish. A mismatch, no signatures or a missing package sets bit 3.
            if (pi.signatures.length > 0 && Arrays.equals(pi.signatures[0].toByteArray(), actual[1])) {
                App.app.flags |= 0x20;
            } else {
                App.app.flags |= 0x8;
            }
        } catch (PackageManager.NameNotFoundException e) {
            App.app.flags |= 0x8;
        }
        // Reached whatever the comparison gave, so the processor exists even when bit 3 was set.
        // The decoded key is passed as Base64 text, and this activity receives the billing
        // callbacks.
        App.app.billingProcessor = new BillingProcessor(this, Base64.encodeToString(actual[0], Base64.DEFAULT), this);
    }
}
