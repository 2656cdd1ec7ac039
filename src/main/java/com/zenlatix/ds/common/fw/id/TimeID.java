/*
 * Issues strictly increasing millisecond timestamps from the system clock, with reads and updates
 * of the last value synchronized on the instance.
 */
package com.zenlatix.ds.common.fw.id;

public final class TimeID {

    /** インスタンス作成時の時刻。 */
    private final long start;
    /** 最後に発行した時刻。 */
    private long last;

    public TimeID() {
        this.start = System.currentTimeMillis();
    }

    public long getStart() {
        return this.start;
    }

    public long getLast() {
        synchronized(this) {
            return this.last;
        }
    }

    public long next() {
        synchronized(this) {
            long l = System.currentTimeMillis();
            // If the clock has not moved past the last value, last + 1 is issued instead; two
            // calls at time 1000 return 1000 and 1001.
            last = (last < l) ? l : (last + 1);
            return last;
        }
    }

    public long nextDifference() {
        return (next() - start);
    }
}
