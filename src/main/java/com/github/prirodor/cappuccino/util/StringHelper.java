/*
 * Checks whether user-entered text is a web link.
 */
package com.github.prirodor.cappuccino.util;

import java.net.URI;
import java.net.URL;

public final class StringHelper {
    /**
     * True for an absolute http or https URL with a host.
     */
    public static boolean isValidURL(String text) {
        if (text == null) return false;
        try {
            new URL(text);
            URI uri = new URI(text);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
