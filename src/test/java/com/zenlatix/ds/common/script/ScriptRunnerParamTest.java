/*
 * Checks that ScriptRunnerParam's per-instance execution ID is unique, 28 chars long and has a
 * valid checksum first char, the same rules GIDTest applies to GID.nextID.
 */
package com.zenlatix.ds.common.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zenlatix.ds.common.TestSupport;

import org.junit.Test;

public class ScriptRunnerParamTest {

    @Test
    public void eachParamGetsItsOwnExecutionID() {
        String first = new ScriptRunnerParam().getID();
        String second = new ScriptRunnerParam().getID();
        assertNotEquals(first, second);
        for (String id : new String[] { first, second }) {
            assertEquals(id, 28, id.length());
            TestSupport.assertChecksum(id);
        }
    }

}
