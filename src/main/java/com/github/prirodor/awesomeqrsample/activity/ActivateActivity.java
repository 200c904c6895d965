/*
 * Wires two buttons: one asks for a purchase through activationSubject, the other sends the three
 * typed fields to the dispatcher with a reply subject. A good reply fires loadingSubject and
 * closes the screen; a bad reply or no dispatcher shows the refusal view.
 */
package com.github.prirodor.awesomeqrsample.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.github.prirodor.awesomeqrsample.App;
import com.zgm.bzdq.R;

import io.reactivex.subjects.PublishSubject;

/**
 * Buys Pro Plus through MainActivity's billing, or sends a license key to the dispatcher for
 * verification.
 */
public class ActivateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);
        findViewById(R.id.activate_purchase).setOnClickListener(v -> App.app.activationSubject.onNext(true));
        findViewById(R.id.activate_submit).setOnClickListener(this::onActivateClick);
    }

    private void onActivateClick(View view) {
        // With no dispatcher yet, the key is refused at once rather than waiting for a reply that
        // never comes.
        if (App.app.dispatcher == null) {
            onVerified(false);
            return;
        }
        PublishSubject<Boolean> callback = PublishSubject.create();
        // The reply is subscribed to before the request is sent, so an immediate reply is not
        // lost, and it is moved to the UI thread before any view is touched.
        callback.subscribe(good -> runOnUiThread(() -> onVerified(good)));
        // The request is an Object array of the three field texts, in the order activate_m,
        // activate_i, activate_lk, followed by the reply subject.
        App.app.dispatcher.verifyRequests.onNext(new Object[]{new String[]{text(R.id.activate_m), text(R.id.activate_i), text(R.id.activate_lk)}, callback});
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void onVerified(boolean good) {
        if (good) {
            App.app.loadingSubject.onNext(true);
            finish();
        } else {
            findViewById(R.id.activate_refused).setVisibility(View.VISIBLE);
        }
    }
}
