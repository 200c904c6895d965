// Stand-in for a Crashlytics Answers custom event: it only carries its name.
package com.crashlytics.android.answers;

public class CustomEvent {
    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
