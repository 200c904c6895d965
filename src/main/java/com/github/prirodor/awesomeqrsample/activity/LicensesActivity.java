/*
 * Shows the licences text in a padded, scrollable TextView built in code.
 */
package com.github.prirodor.awesomeqrsample.activity;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zgm.bzdq.R;

/**
 * The libraries the app uses and their licences, as plain text.
 */
public class LicensesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        // 16 dp in px: at a density of 2.0 the padding is 32 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.licenses_text);
        // The ScrollView lets text taller than the screen be read.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
