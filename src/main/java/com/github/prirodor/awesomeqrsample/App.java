/*
 * Keeps the running application in a static field and builds one AppState from it in onCreate,
 * reached everywhere as App.app. AppState holds the shared render options, the last results, the
 * cached fragments and the subjects that screens use to signal each other. FragmentCache creates
 * each fragment class on first use and keeps it until released.
 */
package com.github.prirodor.awesomeqrsample;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.github.prirodor.awesomeqr.RenderOptions;
import com.github.prirodor.awesomeqrsample.decode.ResultStore;
import com.github.prirodor.awesomeqrsample.rx.LicenseChecker;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    public static AppState app;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance must be set before AppState is built, because its field initialisers read it.
        instance = this;
        app = new AppState();
    }

    /**
     * The whole state of the running app. A new one starts from the defaults of the running App.
     */
    public static final class AppState {
        /**
         * Building an AppState before App.onCreate has run would throw here on the null instance.
         */
        public final Context context = instance.getApplicationContext();
        public final App app = instance;
        /**
         * PublishSubject sends only to current subscribers; an event sent before anyone subscribes
         * is lost.
         */
        public final PublishSubject<Boolean> activationSubject = PublishSubject.create();
        public final PublishSubject<Boolean> exportSubject = PublishSubject.create();
        public final PublishSubject<Boolean> loadingSubject = PublishSubject.create();
        public final FragmentCache fragmentCache = new FragmentCache();
        public final ResultStore results = new ResultStore();
        public volatile BillingProcessor billingProcessor;
        /**
         * volatile makes a replaced options object visible to every thread; changes inside the
         * object are not covered.
         */
        public volatile RenderOptions renderOptions = new RenderOptions();
        public volatile LicenseChecker dispatcher;
        public volatile int flags;
        public volatile String versionName;
        public volatile String appSize;
    }

    /**
     * Keeps one fragment of each class, so a tab or page keeps its state while it is swapped out.
     */
    public static final class FragmentCache {
        private final Map<Class<? extends Fragment>, Fragment> fragments = new HashMap<>();

        /**
         * synchronized keeps two callers from each creating a fragment of the same class.
         */
        public synchronized Fragment get(Class<? extends Fragment> type) {
            Fragment fragment = fragments.get(type);
            if (fragment == null) {
                try {
                    // newInstance needs a public no-argument constructor; any failure becomes an
                    // IllegalStateException.
                    fragment = type.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                fragments.put(type, fragment);
            }
            return fragment;
        }

        /**
         * Replaces any cached fragment of that class, even one already shown.
         */
        public synchronized void set(Class<? extends Fragment> type, Fragment fragment) {
            fragments.put(type, fragment);
        }

        @SafeVarargs
        public final synchronized void release(Class<? extends Fragment>... types) {
            for (Class<? extends Fragment> type : types) {
                fragments.remove(type);
            }
        }
    }
}
