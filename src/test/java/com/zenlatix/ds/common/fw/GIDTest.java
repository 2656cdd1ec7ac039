/*
 * Checks GID's two ID forms. nextID gives 28 chars: a checksum char, then 27 base-32 chars.
 * nextSecureID gives 32 base-32 chars, and repeated calls must differ.
 */
package com.zenlatix.ds.common.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenlatix.ds.common.TestSupport;

import org.junit.Test;

public class GIDTest {

    @Test
    public void nextIDFollowsTheGlobalIDLayout() {
        String first = GID.nextID();
        String second = GID.nextID();
        // The first char is limited to a-v, because it is 'a' plus a value below 22.
        assertTrue(first, first.matches("[a-v][0-9a-v]{27}"));
        assertNotEquals(first, second);
        // The VMID at 6-17 is the same for every ID of one instance.
        assertEquals(first.substring(6, 18), second.substring(6, 18));
        TestSupport.assertChecksum(first);
        TestSupport.assertChecksum(second);
    }

    @Test
    public void nextSecureIDIs32Base32Chars() throws Exception {
        String first = GID.nextSecureID();
        assertTrue(first, first.matches("[0-9a-v]{32}"));
        assertNotEquals(first, GID.nextSecureID());
    }

}
