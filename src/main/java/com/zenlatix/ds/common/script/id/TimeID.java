/*
 * Returns millisecond timestamps that strictly increase for each instance, even if the clock
 * repeats or steps back.
 */
package com.zenlatix.ds.common.script.id;

class TimeID {

    private final long start = System.currentTimeMillis();

    private long last;

    public TimeID() {
    }

    public long next() {
        long timeid;
        synchronized (this) {
            timeid = System.currentTimeMillis();
            // With last=1000 and a clock reading 1000 or less, this returns 1001.
            timeid = last < timeid ? timeid : last + 1;
            last = timeid;
        }
        return timeid;
    }

}
