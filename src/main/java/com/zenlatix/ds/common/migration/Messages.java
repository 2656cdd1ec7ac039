/*
 * Loads the migration bundle once, at class initialization. getString throws
 * MissingResourceException for an unknown key, and a missing bundle fails class initialization.
 */
package com.zenlatix.ds.common.migration;

import java.util.ResourceBundle;

/**
 * Texts of the migration helpers, from messages.properties beside this class.
 */
class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.zenlatix.ds.common.migration.messages");

    private Messages() {
        // NOP
    }

    static String getString(final String key) {
        return RESOURCE_BUNDLE.getString(key);
    }

}
