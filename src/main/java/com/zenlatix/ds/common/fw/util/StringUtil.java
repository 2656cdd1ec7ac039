/*
 * Static string helper; replaceAll hands off to String.replace, so regex signs such as '.' or '$'
 * match only themselves.
 */
package com.zenlatix.ds.common.fw.util;

public final class StringUtil {

    private StringUtil() {
        // NOP
    }

    /**
     * Replaces every occurrence of target with replacement, literally rather than as a regular
     * expression.
     */
    public static String replaceAll(final String s, final String target, final String replacement) {
        return s.replace(target, replacement);
    }

}
