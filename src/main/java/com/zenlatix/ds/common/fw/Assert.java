/*
 * Static argument checks; notNull throws an unchecked IllegalArgumentException whose message is
 * the given name plus " must not be null.", e.g. "text must not be null.".
 */
package com.zenlatix.ds.common.fw;

/**
 * Argument checks that throw <CODE>IllegalArgumentException</CODE>.
 */
public final class Assert {

    private Assert() {
        // NOP
    }

    /**
     * Throws when the value is null, naming the argument in the message.
     */
    public static void notNull(final Object value, final String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null.");
        }
    }

}
