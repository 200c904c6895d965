/*
 * Runs the QR customisation screen. A backdrop's front layer slides down by frontHeight to reveal
 * a back layer hosting the option page picked from a menu, next to a preview of the rendered code
 * with save, share and fullscreen tools. showPage switches pages as child fragments and animates
 * the toolbar icon, and updateBackdropState moves and fades the layers and sets which container
 * intercepts touches. Renders go through startRenderIfNeeded, gated by renderPending,
 * renderFailed, expanded and the real_time_render preference. The work runs on a new thread, and
 * results are posted back to the main thread, where setPreviewLoading switches between loading,
 * failure and result views. Saving and sharing read App.app.results.lastResult, ask for storage
 * permission first, write files on a worker thread and report back on the UI thread.
 */
package com.github.prirodor.awesomeqrsample.fragment;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqr.RenderResult;
import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.activity.ImagePreviewActivity;
import com.github.prirodor.awesomeqrsample.activity.MainActivity;
import com.github.prirodor.awesomeqrsample.customize.ColorFragment;
import com.github.prirodor.awesomeqrsample.customize.ContentFragment;
import com.github.prirodor.awesomeqrsample.customize.CustomizeMenuFragment;
import com.github.prirodor.awesomeqrsample.customize.ImageSessionCache;
import com.github.prirodor.awesomeqrsample.customize.LogoEditorFragment;
import com.github.prirodor.awesomeqrsample.customize.SizeAndComponentsFragment;
import com.github.prirodor.awesomeqrsample.decode.ResultStore;
import com.github.prirodor.awesomeqrsample.rx.FileUtils;
import com.github.prirodor.awesomeqrsample.rx.StackBlur;
import com.github.prirodor.cappuccino.fragment.CappuccinoFragment;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.cappuccino.util.DateTimeHelper;
import com.github.prirodor.cappuccino.widget.AwaitingWrapper;
import com.github.prirodor.cappuccino.widget.ItcptFrameLayout;
import com.github.prirodor.cappuccino.widget.ItcptLinearLayout;
import com.zgm.bzdq.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The fragment's fields (expanded, currentPage, frontHeight and the render flags) outlive its
 * view, so onCreateView rebuilds the screen from them. The render callbacks post their writes to
 * the main thread before touching them.
 */
@LoggerTag("")
public class CustomizeFragment extends CappuccinoFragment implements ScanMarker {

    /**
     * These request codes tell onRequestPermissionsResult whether a granted storage permission
     * should resume a save or a share.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_SAVE = 4044;
    private static final int REQUEST_EXTERNAL_STORAGE_SHARE = 4046;

    private View rootView;
    private Toolbar toolbar;

    private ItcptLinearLayout frontContainer;
    private View backContainer;
    private View expandButton, frontInnerContainer, frontSubHeader;
    private ItcptFrameLayout backInnerContainer;
    private ScrollView backScrollView;

    private View backDivider;

    private View upperGroup;
    private ProgressBar progressBar;
    private View failIndicator;
    private ImageView detailedImage;
    private GifImageView detailedGif;
    private ImageView blurredImage;

    private ItcptLinearLayout toolContainer;
    private ImageButton saveButton;
    private AwaitingWrapper saveWrapper;
    private ImageButton shareButton;
    private AwaitingWrapper shareWrapper;
    private ImageButton fullscreenButton;

    /**
     * True while the back layer is open with a page shown. Within this class only showPage changes
     * it, and onCreateView reads it to restore the layout.
     */
    public boolean expanded = false;

    private View contentView;

    /**
     * Last translation given to the front layer while expanded, so updateFrontHeight animates only
     * when the height really changes. updateBackdropState resets it to 0 on collapse.
     */
    private int frontHeight = 0;

    /**
     * Target alpha of the divider's last started fade, kept so that repeated scroll events don't
     * restart the same animation.
     */
    private float dividerAlpha = 0;

    /**
     * Page shown in the back layer, or null when collapsed. Its class decides which toolbar icon
     * and animation showPage and onResume use.
     */
    private Fragment currentPage;

    /**
     * Set when a render is owed. It starts true, so the first collapsed state renders, and
     * startRenderIfNeeded clears it when it actually launches a render.
     */
    private boolean renderPending = true;
    /**
     * Last successful result, or null before the first render or after a failure.
     * setPreviewLoading picks its views from this.
     */
    private RenderResult renderResult = null;
    /**
     * While true, startRenderIfNeeded retries even without a pending request. Only a successful
     * render clears it.
     */
    private boolean renderFailed = false;

    /**
     * fragmentByMenuId maps a menu item id to a page class for onMenuItemClick, which acts on an
     * id only if titleByMenuId also has it. titleByPage gives each page's toolbar title in
     * showPage and must hold every class passed there, because its Integer is unboxed for
     * setTitle(int) and a missing key would throw.
     */
    private static final SparseArray<Class<? extends Fragment>> fragmentByMenuId = new SparseArray<>();
    private static final SparseIntArray titleByMenuId = new SparseIntArray();
    private static final Map<Class<? extends Fragment>, Integer> titleByPage = new HashMap<>();

    static {
        // ImageSessionCache is the page class for the background item, here and in titleByPage.
        fragmentByMenuId.put(R.id.customize_menu_item_content, ContentFragment.class);
        fragmentByMenuId.put(R.id.customize_menu_item_size_and_components, SizeAndComponentsFragment.class);
        fragmentByMenuId.put(R.id.customize_menu_item_color, ColorFragment.class);
        fragmentByMenuId.put(R.id.customize_menu_item_background, ImageSessionCache.class);
        fragmentByMenuId.put(R.id.customize_menu_item_logo, LogoEditorFragment.class);

        titleByMenuId.put(R.id.customize_menu_item_content, R.string.content);
        titleByMenuId.put(R.id.customize_menu_item_size_and_components, R.string.size_and_components);
        titleByMenuId.put(R.id.customize_menu_item_color, R.string.color);
        titleByMenuId.put(R.id.customize_menu_item_background, R.string.background);
        titleByMenuId.put(R.id.customize_menu_item_logo, R.string.logo);

        titleByPage.put(CustomizeMenuFragment.class, R.string.app_name);
        titleByPage.put(ContentFragment.class, R.string.content);
        titleByPage.put(SizeAndComponentsFragment.class, R.string.size_and_components);
        titleByPage.put(ColorFragment.class, R.string.color);
        titleByPage.put(ImageSessionCache.class, R.string.background);
        titleByPage.put(LogoEditorFragment.class, R.string.logo);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setFragmentAboveBottomNav(false);
        getSupportActionBarSafe().setDisplayHomeAsUpEnabled(true);
        int topPadding = ((MainActivity) getActivity()).windowInsets != null ?
                ((MainActivity) getActivity()).windowInsets.getSystemWindowInsetTop() : getSystemWindowInsetTop();
        rootView.setPadding(0, topPadding, 0, 0);
        // The up icon is restored without animation to match currentPage: menu icon when
        // collapsed, close icon on the menu page, back arrow on any option page.
        if (currentPage == null) {
            getSupportActionBarSafe().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_menu_white_24dp));
        } else if (currentPage.getClass() == CustomizeMenuFragment.class) {
            getSupportActionBarSafe().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        } else {
            getSupportActionBarSafe().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        }
        // Each later inset update from the activity's windowInsetsSubject goes to
        // applyWindowInsets. The subscription is handed to subscribe from the base fragment.
        subscribe(((MainActivity) getActivity()).windowInsetsSubject.subscribe(this::applyWindowInsets));
    }

    /**
     * Stores the new top inset so a later onResume can fall back on it, then pads the root view by
     * it.
     */
    private void applyWindowInsets(WindowInsetsCompat windowInsets) {
        setSystemWindowInsetTop(windowInsets.getSystemWindowInsetTop());
        rootView.setPadding(0, getSystemWindowInsetTop(), 0, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.section_customize, container, false);

        rootView = contentView.findViewById(R.id.rootView);

        toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        // The toolbar becomes the activity's action bar before the showPage calls below. showPage
        // goes through getSupportActionBarSafe and would otherwise set icons and titles on
        // whatever bar the activity had before.
        getMainActivity().setSupportActionBar(toolbar);

        frontContainer = contentView.findViewById(R.id.main_backdrop_front_itcpt_container);
        backContainer = contentView.findViewById(R.id.main_backdrop_back_container);
        expandButton = contentView.findViewById(R.id.main_backdrop_front_expand_button);
        frontInnerContainer = contentView.findViewById(R.id.main_backdrop_front_inner_container);
        frontSubHeader = contentView.findViewById(R.id.main_backdrop_front_sub_header);
        backInnerContainer = contentView.findViewById(R.id.main_backdrop_back_inner_container);
        backScrollView = contentView.findViewById(R.id.main_backdrop_back_scroll_view);

        backDivider = contentView.findViewById(R.id.main_backdrop_back_divider);

        upperGroup = contentView.findViewById(R.id.custom_preview_upper_group);
        progressBar = contentView.findViewById(R.id.custom_preview_progress);
        failIndicator = contentView.findViewById(R.id.custom_preview_fail_indicator);
        detailedImage = contentView.findViewById(R.id.custom_preview_detailed);
        detailedGif = contentView.findViewById(R.id.custom_preview_detailed_gif);
        blurredImage = contentView.findViewById(R.id.custom_preview_blurred);
        toolContainer = contentView.findViewById(R.id.custom_preview_tool_container);
        saveButton = contentView.findViewById(R.id.custom_save);
        saveWrapper = contentView.findViewById(R.id.custom_save_wrapper);
        shareButton = contentView.findViewById(R.id.custom_share);
        shareWrapper = contentView.findViewById(R.id.custom_share_wrapper);
        fullscreenButton = contentView.findViewById(R.id.custom_toggle_fullscreen);

        // 128 of 255 draws the blurred copy at about half opacity.
        blurredImage.setImageAlpha(128);
        detailedImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        detailedImage.animate().alpha(0).setDuration(0);
        detailedImage.animate().alpha(1).setDuration(0);

        // updateFrontHeight and adjustBackPadding run on every layout pass, so the front offset
        // and back padding follow size changes of the page and the sub-header. Scroll changes
        // drive the divider fade.
        backInnerContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::updateFrontHeight);
        frontSubHeader.getViewTreeObserver().addOnGlobalLayoutListener(this::adjustBackPadding);
        backScrollView.getViewTreeObserver().addOnScrollChangedListener(this::updateDividerAlpha);

        frontContainer.setOnClickListener(this::onFrontClick);
        expandButton.setOnClickListener(this::onExpandClick);
        saveButton.setOnClickListener(this::onSaveClick);
        shareButton.setOnClickListener(this::onShareClick);
        fullscreenButton.setOnClickListener(this::onFullscreenClick);

        // The initial touch interception mirrors what updateBackdropState sets: the back inner
        // container intercepts while collapsed, the front container while expanded.
        backInnerContainer.setInterceptTouchEvent(!expanded);
        frontContainer.setInterceptTouchEvent(expanded);

        // Because the fields survive the view, a rebuilt view reopens the recorded page, or the
        // menu if none is recorded. The front layer is placed straight at frontHeight instead of
        // waiting for a layout pass.
        if (expanded) {
            showPage(currentPage != null ? currentPage.getClass() : CustomizeMenuFragment.class);
            frontContainer.setTranslationY(frontHeight);
            upperGroup.animate().setDuration(0).alpha(0.7f);
        } else {
            showPage(null);
            upperGroup.animate().setDuration(0).alpha(1f);
        }

        // A render still running in the results store keeps the preview in its loading state.
        // Otherwise the last outcome is shown at once.
        boolean hasActiveTask = App.app.results.activeTask != null;
        //noinspection ConstantConditions
        if (hasActiveTask) {
            setPreviewLoading(true);
        } else {
            // With renderResult null, setPreviewLoading(false) takes its failure branch; otherwise
            // it shows the stored result.
            if (renderFailed || renderResult == null) {
                renderResult = null;
                setPreviewLoading(false);
            } else {
                setPreviewLoading(false);
            }
        }

        // The flag is removed once read, so a later rebuild of the view doesn't reopen the page.
        // OPEN_CONTENT wins over OPEN_BKG, and either one skips the first-run check.
        if (getArguments() != null && getArguments().getBoolean("OPEN_CONTENT")) {
            getArguments().remove("OPEN_CONTENT");
            requestRender();
            showContentPage();
        } else if (getArguments() != null && getArguments().getBoolean("OPEN_BKG")) {
            getArguments().remove("OPEN_BKG");
            requestRender();
            showBackgroundPage();
        } else if (PreferenceManager.getDefaultSharedPreferences(App.app.app).getBoolean("v51_first_run", true) && getActivity() != null) {
            //Show tutorial
            PreferenceManager.getDefaultSharedPreferences(App.app.app).edit().putBoolean("v51_first_run", false).apply();
            // The first-run flag is written false before the hint appears, so the hint shows at
            // most once. It points at the toolbar's first child view.
            TapTargetView.showFor(getActivity(), TapTarget.forView(toolbar.getChildAt(0), getString(R.string.v51_first_run_hint))
                    .outerCircleColor(R.color.red_300)
                    .targetCircleColor(R.color.white)
                    .titleTextColor(R.color.white));
        }

        return contentView;
    }

    /**
     * The back container's bottom padding equals the front sub-header's height and is recomputed
     * on each layout of the sub-header.
     */
    private void adjustBackPadding() {
        backContainer.setPadding(0, 0, 0, frontSubHeader.getHeight());
    }

    /**
     * Fades the divider in once the back page scrolls off the top, and out when it returns to 0.
     * For example, scrolling 0→5→40 starts one fade-in at 5; the event at 40 is skipped because
     * dividerAlpha is already 1.
     */
    private void updateDividerAlpha() {
        if (backScrollView.getScrollY() > 0 && dividerAlpha != 1f) {
            dividerAlpha = 1f;
            backDivider.animate().setDuration(300).alpha(1f);
        } else if (backScrollView.getScrollY() == 0 && dividerAlpha != 0f) {
            dividerAlpha = 0f;
            backDivider.animate().setDuration(300).alpha(0f);
        }
    }

    /**
     * A tap on the front layer collapses the backdrop only while it is expanded; while collapsed
     * the tap does nothing.
     */
    private void onFrontClick(View view) {
        if (expanded) showPage(null);
    }

    private void onExpandClick(View view) {
        if (expanded) showPage(null);
    }

    private void onSaveClick(View view) {
        saveImage();
    }

    private void onShareClick(View view) {
        shareImage();
    }

    /**
     * ImagePreviewActivity gets no extras here. setPreviewLoading shows this button only for Blend
     * results.
     */
    private void onFullscreenClick(View view) {
        startActivity(new Intent(getActivity(), ImagePreviewActivity.class));
    }

    /**
     * Opens a page in the back layer, or collapses the backdrop when given null. The toolbar
     * animation depends on both the old and the new page, so currentPage still holds the old page
     * while the icon is chosen and is replaced only afterwards.
     */
    public final void showPage(Class<? extends Fragment> fragment) {
        if (fragment == null) {
            // On collapse, a back-to-menu animation plays if an option page was open, and the
            // reversed toggle plays if the menu or nothing was. The child fragment stays in place;
            // updateBackdropState only fades the back layer out.
            AnimatedVectorDrawable avd;
            if (currentPage != null && currentPage.getClass() != CustomizeMenuFragment.class) {
                // Each getDrawable result is cast to AnimatedVectorDrawable, so these resources
                // must be animated vectors or the cast throws.
                avd = (AnimatedVectorDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_animated_toolbar_back2menu_24dp);
            } else {
                avd = (AnimatedVectorDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_animated_toolbar_toggle_reversed_24dp);
            }
            getSupportActionBarSafe().setHomeAsUpIndicator(avd);
            avd.start();
            expanded = false;
            currentPage = null;
            getSupportActionBarSafe().setTitle(R.string.app_name);
            updateBackdropState();
            hideKeyboard();
            return;
        }
        // For the menu, the toggle animation plays from the collapsed state and back-to-close
        // plays from an option page. When the menu is already current, the icon is left as it is.
        if (fragment == CustomizeMenuFragment.class) {
            if (currentPage == null) {
                AnimatedVectorDrawable arrowToToggle = (AnimatedVectorDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_animated_toolbar_toggle_24dp);
                getSupportActionBarSafe().setHomeAsUpIndicator(arrowToToggle);
                arrowToToggle.start();
            } else if (currentPage.getClass() != CustomizeMenuFragment.class) {
                AnimatedVectorDrawable backToClose = (AnimatedVectorDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_animated_toolbar_back2close_24dp);
                getSupportActionBarSafe().setHomeAsUpIndicator(backToClose);
                backToClose.start();
            }
        } else if (fragment != CustomizeMenuFragment.class) {
            // For an option page, close-to-back plays when switching from another page, such as
            // the menu. When coming from the collapsed state, or reopening the same page, the
            // static back arrow is set instead.
            if (currentPage != null && currentPage.getClass() != fragment) {
                AnimatedVectorDrawable closeToBack = (AnimatedVectorDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_animated_toolbar_close2back_24dp);
                getSupportActionBarSafe().setHomeAsUpIndicator(closeToBack);
                closeToBack.start();
            } else {
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_back_white_24dp);
                getSupportActionBarSafe().setHomeAsUpIndicator(drawable);
            }
        }
        hideKeyboard();
        expanded = true;
        // The instance comes from App.app.fragmentCache, keyed by class, and replaces whatever the
        // back container holds. Each switch goes onto the child back stack, and
        // commitAllowingStateLoss lets it run after state has been saved without throwing.
        currentPage = App.app.fragmentCache.get(fragment);
        getSupportActionBarSafe().setTitle(titleByPage.get(fragment));
        getChildFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.main_backdrop_back_inner_container, currentPage)
                .commitAllowingStateLoss();
        updateBackdropState();
    }

    private void hideKeyboard() {
        if (getActivity() == null)
            return;
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void updateFrontHeight() {
        if (expanded) {
            // The front layer drops by the smaller of the two heights. For example, a 420 px page
            // and a 600 px front inner container give a 420 px slide. This only happens while
            // expanded; updateBackdropState resets the offset on collapse.
            int h = Math.min(backInnerContainer.getHeight(), frontInnerContainer.getHeight());
            if (h != frontHeight) {
                frontHeight = h;
                frontContainer.animate().setDuration(300).translationY(h);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button steps between levels: from the menu it collapses, and from an option
        // page or the collapsed state it opens the menu. The title ends as the app name in every
        // case. Other items return false so other handlers can take them.
        if (item.getItemId() == android.R.id.home) {
            if (currentPage != null && currentPage.getClass() == CustomizeMenuFragment.class) {
                showPage(null);
            } else {
                showPage(CustomizeMenuFragment.class);
            }
            getSupportActionBarSafe().setTitle(R.string.app_name);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    public final void onMenuItemClick(View view) {
        // Reset asks for confirmation first. The positive slot carries the cancel label and does
        // nothing; the reset runs from the negative button labelled continue.
        if (view.getId() == R.id.customize_menu_item_reset) {
            new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_Light)
                    .setMessage(R.string.reset_all_warn)
                    .setPositiveButton(android.R.string.cancel, CustomizeFragment::onDialogCancel)
                    .setNegativeButton(R.string.continue_t, this::onResetConfirmed)
                    .create().show();
        } else if (fragmentByMenuId.indexOfKey(view.getId()) >= 0 && titleByMenuId.indexOfKey(view.getId()) >= 0) {
            // Ids missing from either map are ignored, so a menu view needs entries in both
            // fragmentByMenuId and titleByMenuId.
            showPage(fragmentByMenuId.get(view.getId()));
        }
    }

    public final void showContentPage() {
        // Collapsing first clears currentPage and expanded, so requestRender starts a full render
        // with preview false. With currentPage now null, the check below always opens the content
        // page.
        showPage(null);
        requestRender();
        if (currentPage == null || currentPage.getClass() != ContentFragment.class) {
            showPage(ContentFragment.class);
        }
    }

    public final void showBackgroundPage() {
        // Same sequence as showContentPage, ending on the ImageSessionCache page.
        showPage(null);
        requestRender();
        if (currentPage == null || currentPage.getClass() != ImageSessionCache.class) {
            showPage(ImageSessionCache.class);
        }
    }

    private void updateBackdropState() {
        // Collapsed: the front layer returns to 0, the back layer fades out, the tools become
        // reachable and GIF playback resumes.
        if (!expanded) {
            frontHeight = 0;
            frontContainer.animate().setDuration(300).translationY(0f);
            backContainer.animate().setDuration(300).alpha(0f);
            frontInnerContainer.animate().setDuration(300).alpha(1f);
            expandButton.setVisibility(View.GONE);
            upperGroup.animate().setDuration(300).alpha(1f);
            backInnerContainer.setInterceptTouchEvent(true);
            if (detailedGif.getDrawable() != null) ((GifDrawable) detailedGif.getDrawable()).start();
            frontContainer.setInterceptTouchEvent(false);
            // With real-time rendering on, the expanded period may have left only a preview result
            // or none, so marking the render pending makes the collapse produce a full render.
            // With it off, any request made while expanded runs here.
            if ((renderResult == null || renderResult.isPreview())
                    && PreferenceManager.getDefaultSharedPreferences(App.app.app)
                    .getBoolean("real_time_render", false)) {
                renderPending = true;
            }
            startRenderIfNeeded();
        } else {
            // Expanded: the back layer is shown, the front is dimmed to 0.7 and the preview group
            // to 0.8, and GIF playback pauses.
            backContainer.animate().setDuration(300).alpha(1f);
            frontInnerContainer.animate().setDuration(300).alpha(0.7f);
            expandButton.setVisibility(View.VISIBLE);
            upperGroup.animate().setDuration(300).alpha(0.8f);
            // detailedGif's drawable is cast to GifDrawable; within this class it is set only
            // through setImageURI with a GIF output file.
            if (detailedGif.getDrawable() != null) ((GifDrawable) detailedGif.getDrawable()).stop();
            backInnerContainer.setInterceptTouchEvent(false);
            frontContainer.setInterceptTouchEvent(true);
        }
    }

    private void startRenderIfNeeded() {
        // Nothing happens unless a render is owed or the last one failed. A failure is retried on
        // each call that gets past the checks below, until one render succeeds.
        if (!renderFailed && !renderPending) {
            return;
        }
        // Renders run when collapsed, or while expanded only with real_time_render on. Otherwise
        // renderPending stays set, and the collapse in updateBackdropState starts the render.
        // preview copies expanded: with real-time on and a page open it is true, and when
        // collapsed it is false.
        if (PreferenceManager.getDefaultSharedPreferences(App.app.app).getBoolean("real_time_render", false)
                || !expanded) {
            // renderPending is cleared before the thread starts, so a requestRender that arrives
            // during the render sets it again and can start a further render.
            setPreviewLoading(true);
            renderPending = false;
            boolean preview = expanded;
            new Thread(() -> renderInBackground(preview)).start();
        }
    }

    /**
     * The expanded value taken on the main thread when the render was started is passed to the
     * render. On success and on failure both fields and views are updated on the main thread.
     */
    private void renderInBackground(boolean preview) {
        // Each listener callback posts to the main looper before touching fields and views,
        // whatever thread the store calls it on.
        App.app.results.render(App.app.renderOptions, preview, new ResultStore.RenderListener() {
            @Override
            public void onRenderComplete(RenderResult result) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    renderFailed = false;
                    renderResult = result;
                    setPreviewLoading(false);
                });
            }

            @Override
            public void onRenderFailed() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    renderFailed = true;
                    renderResult = null;
                    setPreviewLoading(false);
                });
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setPreviewLoading(boolean flag) {
        // Loading: the tools are disabled and dimmed, the failure indicator is hidden, the last
        // result is redrawn at half alpha with its GIF paused, and the progress bar fades in.
        if (flag) {
            toolContainer.setInterceptTouchEvent(true);
            toolContainer.animate().setDuration(0).alpha(0.5f);
            failIndicator.animate().setDuration(0).alpha(0);
            // The views are refreshed from renderResult so the dimmed image shows the previous
            // result. With no result, the views are left as they were.
            if (renderResult != null) {
                if (renderResult.getType() == RenderResult.OutputType.GIF) {
                    detailedImage.setVisibility(View.GONE);
                    detailedGif.setImageURI(Uri.fromFile(renderResult.getGifOutputFile()));
                    detailedGif.setVisibility(View.VISIBLE);
                } else {
                    detailedGif.setVisibility(View.GONE);
                    detailedImage.setImageBitmap(renderResult.getBitmap());
                    detailedImage.setVisibility(View.VISIBLE);
                }
            }
            detailedImage.animate().setDuration(0).alpha(0.5f);
            if (detailedGif.getDrawable() != null) {
                ((GifDrawable) detailedGif.getDrawable()).stop();
            }
            detailedGif.animate().setDuration(0).alpha(0.5f);
            // Every call sets its own listener, because a ViewPropertyAnimator keeps the last
            // listener for later animations. The bar becomes visible as the fade-in starts and
            // gone when a fade-out ends.
            progressBar.animate().setDuration(300).alpha(1).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // No result: the failure indicator is shown, both image views are hidden and the tools
            // stay intercepted and dimmed.
            if (renderResult == null) {
                toolContainer.setInterceptTouchEvent(true);
                toolContainer.animate().setDuration(300).alpha(0.5f);
                failIndicator.animate().setDuration(300).alpha(1);
                detailedImage.setVisibility(View.GONE);
                detailedGif.setVisibility(View.GONE);
                progressBar.animate().setDuration(300).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                // Result: the view matching the output type is shown and faded to full alpha, and
                // the other one is hidden.
                if (renderResult.getType() == RenderResult.OutputType.GIF) {
                    detailedImage.setVisibility(View.GONE);
                    detailedGif.setImageURI(Uri.fromFile(renderResult.getGifOutputFile()));
                    detailedGif.setVisibility(View.VISIBLE);
                    detailedGif.animate().setDuration(300).alpha(1);
                } else {
                    detailedGif.setVisibility(View.GONE);
                    detailedImage.setImageBitmap(renderResult.getBitmap());
                    detailedImage.setVisibility(View.VISIBLE);
                    detailedImage.animate().setDuration(300).alpha(1);
                }
                // The blurred copy is made from a 64×64 scaled bitmap. getBitmap is used for GIF
                // results too, so those must also carry a bitmap.
                blurredImage.setImageBitmap(StackBlur.blur(Bitmap.createScaledBitmap(renderResult.getBitmap(), 64, 64, true)));
                failIndicator.animate().setDuration(300).alpha(0);
                // Fullscreen is offered only for Blend outputs.
                fullscreenButton.setVisibility((renderResult.getType() == RenderResult.OutputType.Blend) ? View.VISIBLE : View.GONE);
                toolContainer.setInterceptTouchEvent(false);
                toolContainer.animate().setDuration(300).alpha(1);
                progressBar.animate().setDuration(300).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
    }

    private void saveImage() {
        // Saving reads App.app.results.lastResult, not renderResult. It returns silently when
        // there is nothing to write: a GIF without its output file, or any other type without a
        // bitmap.
        if (App.app.results.lastResult == null) return;
        if (App.app.results.lastResult.getType() == RenderResult.OutputType.GIF
                && App.app.results.lastResult.getGifOutputFile() == null) return;
        if (App.app.results.lastResult.getType() != RenderResult.OutputType.GIF
                && App.app.results.lastResult.getBitmap() == null) return;
        // Without storage permission, the request is made and this call ends. On a grant,
        // onRequestPermissionsResult calls saveImage again, which reruns these checks.
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE_SAVE);
            return;
        }
        // The save button shows its waiting state until hideSaveProgress runs from the worker's
        // finally block.
        saveWrapper.setAwaiting(true);
        // The thread keeps the activity taken here, since getActivity() is null once the fragment
        // has been detached.
        MainActivity activity = (MainActivity) getActivity();
        new Thread(() -> saveImageInBackground(activity)).start();
    }

    private void saveImageInBackground(MainActivity activity) {
        FileOutputStream fos = null;
        FileChannel in = null, out = null;
        try {
            File file;
            // Non-GIF results are encoded to PNG in memory (PNG is lossless, so quality 100 is
            // ignored) and written under a name from DateTimeHelper. GIF results are copied byte
            // for byte from the output file through file channels.
            if (App.app.results.lastResult.getType() != RenderResult.OutputType.GIF) {
                file = new File(FileUtils.getSaveDirectory()
                        , DateTimeHelper.getDateTimeId() + ".png");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                App.app.results.lastResult.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                fos = new FileOutputStream(file);
                fos.write(bitmapData);
            } else {
                file = new File(FileUtils.getSaveDirectory()
                        , DateTimeHelper.getDateTimeId() + ".gif");
                in = new FileInputStream(App.app.results.lastResult.getGifOutputFile()).getChannel();
                out = new FileOutputStream(file).getChannel();
                out.transferFrom(in, 0, in.size());
            }
            // After writing, the cache size is recomputed and the new file is passed to
            // FileUtils.scanMedia.
            FileUtils.computeCacheSizeAsync();
            FileUtils.scanMedia(activity, file);
            final File finalFile = file;
            // finalFile exists because the lambda needs an effectively final variable.
            activity.runOnUiThread(() -> onImageSaved(activity, finalFile));
        } catch (Exception e) {
            activity.runOnUiThread(() -> onSaveFailed(activity, e));
        } finally {
            // runOnUiThread from this worker thread posts in call order, so hideSaveProgress runs
            // after the success or failure message. Each close sits in its own try, so one failing
            // close doesn't skip the others.
            activity.runOnUiThread(this::hideSaveProgress);
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ignored) {
            }
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onImageSaved(MainActivity activity, File file) {
        activity.showSnackbar(activity.getString(R.string.image_saved_to_s, file.getAbsolutePath()));
    }

    private void onSaveFailed(MainActivity activity, Exception e) {
        activity.showSnackbar(activity.getString(R.string.failed_to_save_image, e.getMessage()));
    }

    private void hideSaveProgress() {
        saveWrapper.setAwaiting(false);
    }

    @SuppressLint("StringFormatInvalid")
    private void shareImage() {
        // Same guards and permission flow as saveImage, with its own request code so that a grant
        // resumes sharing.
        if (App.app.results.lastResult == null) return;
        if (App.app.results.lastResult.getType() == RenderResult.OutputType.GIF
                && App.app.results.lastResult.getGifOutputFile() == null) return;
        if (App.app.results.lastResult.getType() != RenderResult.OutputType.GIF
                && App.app.results.lastResult.getBitmap() == null) return;
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE_SHARE);
            return;
        }
        shareWrapper.setAwaiting(true);
        MainActivity activity = (MainActivity) getActivity();
        new Thread(() -> shareImageInBackground(activity)).start();
    }

    private void shareImageInBackground(MainActivity activity) {
        FileOutputStream fos = null;
        FileChannel in = null, out = null;
        try {
            String type;
            File file;
            if (App.app.results.lastResult.getType() != RenderResult.OutputType.GIF) {
                type = "image/png";
                // Shares use fixed names in the external cache directory, so each share overwrites
                // the previous temporary file.
                file = new File(App.app.app.getExternalCacheDir(), "TEMP.PNG");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                App.app.results.lastResult.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                fos = new FileOutputStream(file);
                fos.write(bitmapData);
            } else {
                type = "image/gif";
                file = new File(App.app.app.getExternalCacheDir(), "TEMP.GIF");
                in = new FileInputStream(App.app.results.lastResult.getGifOutputFile()).getChannel();
                out = new FileOutputStream(file).getChannel();
                out.transferFrom(in, 0, in.size());
            }
            FileUtils.computeCacheSizeAsync();
            FileUtils.scanMedia(activity, file);
            final File finalFile = file;
            String finalType = type;
            // The MIME type and file are copied into finals for the lambda, and the share intent
            // is built on the UI thread.
            activity.runOnUiThread(() -> startShareIntent(activity, finalType, finalFile));
        } catch (Exception e) {
            activity.runOnUiThread(() -> onShareFailed(activity, e));
        } finally {
            activity.runOnUiThread(this::hideShareProgress);
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ignored) {
            }
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void startShareIntent(MainActivity activity, String type, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // The content URI comes from FileProvider with the authority package name plus
        // ".FileProvider", which has to match the provider declared for the app.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                App.app.app,
                App.app.app.getPackageName() + ".FileProvider",
                file
        ));
        // A chooser titled with share_to lets the user pick the target app on every share.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
    }

    private void onShareFailed(MainActivity activity, Exception e) {
        activity.showSnackbar(activity.getString(R.string.failed_to_share_image, e.getMessage()));
    }

    private void hideShareProgress() {
        shareWrapper.setAwaiting(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first entry is checked, which matches the single permission requested. An empty
        // grantResults array, as on a cancelled request, counts as denied.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_SAVE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage();
                } else {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.failed_to_save_image,
                            getString(R.string.permission_denied)));
                }
                break;
            }
            case REQUEST_EXTERNAL_STORAGE_SHARE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                } else {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.failed_to_share_image,
                            getString(R.string.permission_denied)));
                }
                break;
            }
        }
    }

    /**
     * requireNonNull throws at once when the fragment is detached instead of returning a null
     * activity, so call this only while attached. The bar is the toolbar installed in
     * onCreateView.
     */
    private ActionBar getSupportActionBarSafe() {
        return ((MainActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) Objects.requireNonNull(getActivity());
    }

    /**
     * Marks a render as owed; startRenderIfNeeded decides whether it starts now or at the next
     * collapse.
     */
    public final void requestRender() {
        renderPending = true;
        startRenderIfNeeded();
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        // The old options are recycled before a fresh default RenderOptions replaces them, and the
        // stored result and failure flag are cleared.
        App.app.renderOptions.recycle();
        App.app.renderOptions = new RenderOptions();
        renderFailed = false;
        renderResult = null;
        // If the backdrop is expanded with real-time rendering off, requestRender only leaves
        // renderPending set. The showPage(null) that follows then starts the render through
        // updateBackdropState.
        requestRender();
        showPage(null);
        ((MainActivity) getActivity())
                .showSnackbar(((MainActivity) getActivity()).getString(R.string.reset_all_hint));
    }

    /**
     * Empty handler for the cancel button; the dialog dismisses itself after any button click.
     */
    private static void onDialogCancel(DialogInterface dialog, int which) {
    }

}
