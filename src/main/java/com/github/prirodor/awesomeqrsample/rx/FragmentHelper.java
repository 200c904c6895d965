/*
 * Lets a child fragment ask its parent CustomizeFragment to render again. The parent is cast
 * without a type check, so callers must be nested directly inside a CustomizeFragment; a fragment
 * with no parent is ignored.
 */
package com.github.prirodor.awesomeqrsample.rx;

import androidx.fragment.app.Fragment;

import com.github.prirodor.awesomeqrsample.fragment.CustomizeFragment;

public final class FragmentHelper {
    private static CustomizeFragment getParentHost(Fragment fragment) {
        return fragment.getParentFragment() != null ? (CustomizeFragment) fragment.getParentFragment() : null;
    }

    public static void notifyHostDone(Fragment fragment) {
        CustomizeFragment host = getParentHost(fragment);
        if (host != null)
            host.requestRender();
    }
}
