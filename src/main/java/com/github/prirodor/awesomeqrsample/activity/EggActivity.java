/*
 * Shows the egg_found text centred in a TextView built in code, with no layout file.
 */
package com.github.prirodor.awesomeqrsample.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zgm.bzdq.R;

public class EggActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        // The view fills the screen, so centre gravity puts the text in the middle.
        textView.setText(R.string.egg_found);
        setContentView(textView);
    }
}
