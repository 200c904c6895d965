/*
 * Shows the customization menu and passes every click on its six items to the parent fragment,
 * which decides what each item opens. Apart from the inflated view, it keeps no state of its own.
 */
package com.github.prirodor.awesomeqrsample.customize;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.prirodor.awesomeqrsample.fragment.CustomizeFragment;
import com.zgm.bzdq.R;

public class CustomizeMenuFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.vf_customize_menu_main, container, false);
        rootView.findViewById(R.id.customize_menu_item_content).setOnClickListener(this);
        rootView.findViewById(R.id.customize_menu_item_size_and_components).setOnClickListener(this);
        rootView.findViewById(R.id.customize_menu_item_color).setOnClickListener(this);
        rootView.findViewById(R.id.customize_menu_item_background).setOnClickListener(this);
        rootView.findViewById(R.id.customize_menu_item_logo).setOnClickListener(this);
        rootView.findViewById(R.id.customize_menu_item_reset).setOnClickListener(this);
        return rootView;
    }

    /**
     * This fragment must be a child of CustomizeFragment, because the cast throws for any other
     * parent and a missing parent leaves no object to call. The clicked view is passed unchanged,
     * so the parent tells the items apart by its id.
     */
    @Override
    public void onClick(View v) {
        ((CustomizeFragment) getParentFragment()).onMenuItemClick(v);
    }
}
