/*
 * Runs the scan tab, which offers both a live camera scanner and decoding of a picked or launched
 * image through QrDecodeThread. After the view is created, onViewReady runs 300 ms later, handles
 * any DATA argument and checks camera permission, then shows either the viewfinder or a hint with
 * a continue button. The decoding flag marks that a result screen or an image decode is pending.
 * While it is set, onResume leaves the camera alone, and each resume callback later clears the
 * flag and starts the camera. Permission and picker outcomes return through request codes matched
 * in onRequestPermissionsResult and onActivityResult.
 */
package com.github.prirodor.awesomeqrsample.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import com.github.prirodor.awesomeqrsample.activity.MainActivity;
import com.github.prirodor.awesomeqrsample.decode.QrDecodeThread;
import com.github.prirodor.awesomeqrsample.dialog.ScanPendingSheet;
import com.github.prirodor.cappuccino.fragment.CappuccinoFragment;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.cappuccino.util.ContentHelper;
import com.google.android.material.button.MaterialButton;
import com.google.zxing.Result;
import com.zgm.bzdq.R;

import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@LoggerTag("")
public class ScanFragment extends CappuccinoFragment implements ScanMarker, ZXingScannerView.ResultHandler {
    private View fragmentView;
    /**
     * True from the moment a result is shown or an image decode starts until the matching resume
     * callback runs.
     */
    private boolean decoding = false;
    private View toolbarContainer;
    private Toolbar toolbar;
    private View scanHintContainer;
    private View viewFinderContainer;
    private MaterialButton continueButton;
    private FrameLayout viewFinderFrame;
    private ZXingScannerView scannerView;
    /**
     * Holds the latest image decode; a new pick marks the previous one cancelled before replacing
     * it.
     */
    private QrDecodeThread decodeThread;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.section_scan, container, false);
        toolbarContainer = fragmentView.findViewById(R.id.toolbarView);
        toolbar = fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.scan);
        toolbar.inflateMenu(R.menu.menu_scan);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        scanHintContainer = fragmentView.findViewById(R.id.scan_hint_container);
        viewFinderContainer = fragmentView.findViewById(R.id.scan_view_finder_container);
        continueButton = fragmentView.findViewById(R.id.scan_hint_continue_button);
        viewFinderFrame = fragmentView.findViewById(R.id.scanner_view_finder);
        // onViewReady bails out if the fragment is no longer visible when the 300 ms delay ends.
        new Handler().postDelayed(this::onViewReady, 300);
        return fragmentView;
    }

    private boolean onMenuItemClick(MenuItem item) {
        // Picking from the library needs read storage permission. Without it, a grant under code
        // 3195 opens the picker from onRequestPermissionsResult.
        if (item.getItemId() == R.id.menu_scan_open_from_photo_library) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3195);
            } else {
                openImagePicker();
            }
            return true;
        } else {
            return false;
        }
    }

    private void onViewReady() {
        if (!isVisible()) return;
        continueButton.setOnClickListener(this::onContinueClick);
        // A DATA argument holds an image URI to decode at launch. With storage permission it is
        // decoded now and the arguments are cleared so it runs once; otherwise code 3196 defers it
        // to onRequestPermissionsResult.
        if (getArguments() != null && getArguments().getString("DATA") != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3196);
            } else {
                handleLaunchData();
                setArguments(null);
            }
            // alreadyHandled true means a missing camera permission only shows the hint, without
            // prompting. When permission is held, the second argument true places the scanner
            // without opening the camera.
            checkCameraPermission(true, true);
        } else {
            checkCameraPermission(false, false);
        }
    }

    private void startScanner(boolean fullScan) {
        // The scanner view is created once and reused, with this fragment as its result handler.
        if (scannerView == null) {
            scannerView = new ZXingScannerView(getActivity());
            scannerView.setFormats(ZXingScannerView.ALL_FORMATS);
            scannerView.setResultHandler(this);
        }

        // A view can have only one parent, so it is detached from any earlier frame before being
        // added here.
        if (scannerView.getParent() != null) ((ViewGroup) scannerView.getParent()).removeView(scannerView);
        viewFinderFrame.addView(scannerView);
        // With fullScan true the view is placed but the camera stays off; onResume or a resume
        // callback starts it later.
        if (!fullScan) scannerView.startCamera();
        scanHintContainer.setVisibility(View.GONE);
        viewFinderContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateWindowInsets(WindowInsetsCompat windowInsets) {
        super.updateWindowInsets(windowInsets);
        toolbarContainer.setPadding(0, windowInsets.getSystemWindowInsetTop(), 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setFragmentAboveBottomNav(true);
        toolbarContainer.setPadding(0, (((MainActivity) getActivity()).windowInsets != null ? ((MainActivity)getActivity()).windowInsets.getSystemWindowInsetTop() : getSystemWindowInsetTop()), 0, 0);
        // There is nothing to restart before startScanner has run. While decoding is set, the
        // camera waits for the result flow to resume it.
        if (scannerView == null) return;
        if (decoding) return;
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scannerView == null) return;
        scannerView.stopCamera();
    }

    private void handleLaunchData() {
        // Hands the URI to onActivityResult as if the picker had returned it under code 3707, so
        // launch data and picked images share one decode path.
        if (getArguments() != null) {
            String data = getArguments().getString("DATA");
            if (data == null) return;
            Intent result = new Intent();
            Uri uri = Uri.parse(data);
            result.setData(uri);
            onActivityResult(3707, Activity.RESULT_OK, result);
        }
    }

    private void openImagePicker() {
        // Asks for any openable image; the user's choice comes back under code 3707.
        Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, 3707);
    }

    private void checkCameraPermission(final boolean alreadyHandled, final boolean shouldCheckArguments) {
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Without permission, the user is prompted under code 3310 unless alreadyHandled is
            // set, in which case the hint shows and the viewfinder hides.
            if (!alreadyHandled) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 3310);
            } else {
                scanHintContainer.setVisibility(View.VISIBLE);
                viewFinderContainer.setVisibility(View.GONE);
                return;
            }
        } else {
            startScanner(shouldCheckArguments);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 3195:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                }
                break;
            case 3196:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleLaunchData();
                }
                // The arguments are cleared whether or not permission was granted, so the launch
                // image is not retried by a later onViewReady.
                setArguments(null);
                break;
            case 3310:
            // Both camera codes start the scanner when permission is granted, but only 3311 passes
            // true and leaves the camera off. A denial or an empty grant array shows the hint.
            case 3311: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startScanner(requestCode == 3311);
                } else {
                    scanHintContainer.setVisibility(View.VISIBLE);
                    viewFinderContainer.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3707) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    final Uri imageUri = data.getData();
                    // The URI is resolved to a file path and the full image is loaded; the decode
                    // thread scales it down itself.
                    String absolutePath = ContentHelper.absolutePathFromUri(getActivity(), imageUri);
                    Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
                    if (decodeThread != null) decodeThread.cancelled = true;
                    decodeThread = new QrDecodeThread(bitmap, this::onDecodeFinished);
                    decodeThread.start();
                    // Set once the thread is running, so onResume will not restart the camera
                    // during the decode.
                    decoding = true;
                    MainActivity activity = getMainActivity();
                    // Closing the pending sheet goes through cancelPendingDecode, which stops the
                    // thread only if it has not yet produced a result.
                    ScanPendingSheet.DismissListener dismissListener = this::cancelPendingDecode;
                    activity.dismissDialogs();
                    activity.scanPendingSheet = new ScanPendingSheet(dismissListener);
                    activity.scanPendingSheet.show(activity.getSupportFragmentManager(), "ScanPendingBottomSheetDialogFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while resolving or starting the decode shows an empty result.
                    // decoding stays set until dismissing that result calls
                    // resumeScannerAfterError.
                    decoding = true;
                    getMainActivity().showScanResult(null, this::resumeScannerAfterError);
                }
            }
        }
    }

    private void onDecodeFinished(String result) {
        // Runs on the decode thread and moves the handling onto the UI thread; requireNonNull
        // throws if the fragment has lost its activity.
        Objects.requireNonNull(this.getActivity()).runOnUiThread(() -> handleDecodeResult(result));
    }

    private void handleDecodeResult(String result) {
        // The pending sheet closes first. A null result means no threshold matched, so a toast
        // shows and the camera resumes directly, with no result screen.
        getMainActivity().dismissDialogs();
        if (result == null) {
            Toast.makeText(getActivity(), R.string.failed_to_decode, Toast.LENGTH_SHORT).show();
            decoding = false;
            if (scannerView != null) {
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            }
            return;
        }
        getMainActivity().showScanResult(result, this::resumeScannerAfterResult);
    }

    private void resumeScannerAfterResult() {
        decoding = false;
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    private void cancelPendingDecode() {
        // Posted, since a sheet torn down with the activity is dismissed after this fragment has
        // lost its activity.
        new Handler().post(this::resumeScannerIfNotPending);
    }

    private void resumeScannerIfNotPending() {
        // decoded turns true before the thread's callback, so a sheet closed after a successful
        // decode leaves the result flow alone. Otherwise the thread is told to stop and the camera
        // restarts.
        if (!decodeThread.decoded) {
            decodeThread.cancelled = true;
            decoding = false;
            if (scannerView != null) {
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            }
        }
    }

    private void resumeScannerAfterError() {
        decoding = false;
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        String result = rawResult.getText();
        decoding = true;
        getMainActivity().showScanResult(result, this::resumeScannerAfterDecode);
    }

    private void resumeScannerAfterDecode() {
        decoding = false;
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    private MainActivity getMainActivity() {
        return ((MainActivity) Objects.requireNonNull(getActivity()));
    }

    private void onContinueClick(View view) {
        checkCameraPermission(false, false);
    }
}
