/*
 * Shows the bitmap of the last result in a black, tap-to-close full-screen view built in code.
 */
package com.github.prirodor.awesomeqrsample.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.github.prirodor.awesomeqrsample.App;

/**
 * Shows the last rendered code full screen. A tap closes it.
 */
public class ImagePreviewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Before any render there is no result and the view stays black; a GIF result shows only
        // its first frame.
        if (App.app.results.lastResult != null) imageView.setImageBitmap(App.app.results.lastResult.getBitmap());
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
    }
}
