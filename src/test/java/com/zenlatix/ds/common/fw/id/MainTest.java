/*
 * Runs the id Main in a child JVM with the sun.rmi.transport.tcp export and expects exit 0 and
 * only digits, a port number, on its output.
 */
package com.zenlatix.ds.common.fw.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlatix.ds.common.TestSupport;

import java.io.File;

import org.junit.Test;

public class MainTest {

    @Test
    public void printsAPortWithTheExportFlag() throws Exception {
        TestSupport.Result r = TestSupport.java(new File("."), "--add-exports",
            "java.rmi/sun.rmi.transport.tcp=ALL-UNNAMED", Main.class.getName());
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.trim().matches("\\d+"));
    }

}
