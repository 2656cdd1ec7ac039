/*
 * Shares one ExecutionID, built with a random port 0–65534, and returns its IDs as strings.
 */
package com.zenlatix.ds.common.script.id;

import java.util.Random;

public class Generator {

    private static ExecutionID id = new ExecutionID(new Random().nextInt(65535));

    public static String nextID() {
        return new String(id.nextID());
    }

}
