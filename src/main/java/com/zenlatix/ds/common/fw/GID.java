/*
 * Static facade over one GlobalID shared by every caller in the JVM, turning its plain and secure
 * character-array IDs into strings.
 */
package com.zenlatix.ds.common.fw;

import com.zenlatix.ds.common.fw.id.GlobalID;

import java.security.GeneralSecurityException;

public class GID {

    private static final GlobalID gid = new GlobalID();

    private GID() {
        // NOP
    }

    public static String nextID() {
        return new String(gid.nextID());
    }

    public static String nextSecureID() throws GeneralSecurityException {
        return new String(gid.nextSecureID());
    }

}
