package com.telvenor.ic.base.util;

import java.util.List;

/**
 * JSON arrays of strings.
 */
public final class ListJsonUtils {

    private ListJsonUtils() {
    }

    /**
     * The list as a JSON array of strings; a null list (not persisted) gives [].
     */
    public static String toJsonArray(List<String> list) {
        if (list == null) {
            return "[]";
        }
        // An empty list gives []. The result is still null if the mapper fails.
        return JsonHelper.getInstance().toJson(list);
    }
}
