/*
 * Base fragment for screens that sit below the status bar and listen to Rx streams. Subclasses
 * re-subscribe on each resume, because nothing is kept across a pause. The top inset is stored for
 * subclasses to read when they lay out.
 */
package com.github.prirodor.cappuccino.fragment;

import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Fragment that remembers the last top window inset and holds subscriptions made in onResume
 * until the next onPause.
 */
public class CappuccinoFragment extends Fragment {
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Stays zero until updateWindowInsets or the setter is first called.
     */
    private int systemWindowInsetTop = 0;

    public void updateWindowInsets(WindowInsetsCompat windowInsets) {
        setSystemWindowInsetTop(windowInsets.getSystemWindowInsetTop());
    }

    public int getSystemWindowInsetTop() {
        return systemWindowInsetTop;
    }

    public void setSystemWindowInsetTop(int systemWindowInsetTop) {
        this.systemWindowInsetTop = systemWindowInsetTop;
    }

    public void subscribe(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear() disposes every held subscription but leaves the container usable, so
        // subscriptions added on the next resume are kept again.
        disposables.clear();
    }
}
