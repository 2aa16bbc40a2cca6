package com.telvenor.ic.base.util;

/**
 * Log tags named after the class.
 */
public final class TagUtils {

    private TagUtils() {
    }

    /**
     * The simple name of the class, used as its log tag.
     */
    public static String buildTag(Class<?> cls) {
        // Anonymous classes have an empty simple name, which gives an empty tag.
        return cls.getSimpleName();
    }
}
