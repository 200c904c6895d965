package com.github.prirodor.awesomeqrsample.customize;

import androidx.fragment.app.Fragment;

// TODO skeleton, written for real under issue 4
public class ColorFragment extends Fragment {
}
