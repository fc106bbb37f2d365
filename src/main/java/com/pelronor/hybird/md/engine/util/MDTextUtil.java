/*
 * Null and zero-length text both count as empty.
 */
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
