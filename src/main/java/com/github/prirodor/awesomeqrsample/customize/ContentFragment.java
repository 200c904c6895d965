/*
 * Mirrors the stored content into the text field on resume, then stores every later edit and tells
 * the host each time.
 */
package com.github.prirodor.awesomeqrsample.customize;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.prirodor.awesomeqrsample.App;
import com.github.prirodor.awesomeqrsample.rx.FragmentHelper;
import com.zgm.bzdq.R;

/**
 * Edits the content of App.app.renderOptions. Every edit is stored and reaches the host.
 */
public class ContentFragment extends Fragment implements TextWatcher {
    private EditText contentText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vf_content, container, false);
        contentText = rootView.findViewById(R.id.content_text);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is removed while the text is set from the options, so that is no edit.
        contentText.removeTextChangedListener(this);
        contentText.setText(App.app.renderOptions.content());
        contentText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every keystroke is stored; clearing the field stores "", which render refuses as empty
        // content.
        App.app.renderOptions.content(s.toString());
        FragmentHelper.notifyHostDone(this);
    }
}
