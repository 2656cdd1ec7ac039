/*
 * Builds 28-character IDs from two parts. One is a block fixed per instance: host and port bytes
 * from NetID, plus two random bytes, Base32-encoded. The other is a fresh TimeID value cut into
 * three 21-bit slices, each given random high bits and encoded. The parts sit at fixed offsets,
 * and a checksum letter leads the ID.
 */
package com.zenlatix.ds.common.script.id;

import com.zenlatix.ds.common.fw.id.Codec.Base32;

import java.util.Random;

class ExecutionID {
    private final NetID nid;

    private final TimeID tid;

    private final Random random;

    /**
     * Big-endian block: a random 0–14, six host-and-port bytes, then a random 0–254.
     */
    private final byte[] vmidBytes = new byte[8];

    private final char[] vmidChar;

    private final int vmidChecksum;

    public ExecutionID(int port) {
        nid = new NetID(port);
        tid = new TimeID();
        random = new Random();
        byte[] bNetID = nid.getNetID();
        // nextInt(15) yields 0–14, so the top byte stays below 16 and the assembled long fits in
        // 60 bits.
        vmidBytes[0] = (byte) (random.nextInt(15) & 0x0f);
        // host address and port bytes, interleaved
        vmidBytes[1] = bNetID[0];
        vmidBytes[2] = bNetID[5];
        vmidBytes[3] = bNetID[1];
        vmidBytes[4] = bNetID[2];
        vmidBytes[5] = bNetID[4];
        vmidBytes[6] = bNetID[3];
        vmidBytes[7] = (byte) (random.nextInt(255) & 0xff);
        long lvmid = 0;
        for (int i = 0; i < vmidBytes.length; i++) {
            // The shifted bytes never overlap, so adding works as OR: vmidBytes[0] fills bits
            // 56–63 and vmidBytes[7] fills bits 0–7.
            lvmid += ((long) (vmidBytes[vmidBytes.length - 1 - i] & 0xff) << (8 * i));
        }
        vmidChar = Base32.encode60bit(lvmid);
        int sum = 0;
        for (int i = 0; i < vmidChar.length; i++) {
            sum += vmidChar[i];
        }
        vmidChecksum = sum;
    }

    public char[] nextID() {
        char[] id = new char[28];
        int checksum = vmidChecksum;
        // Layout: 0 is the checksum, 1–5 the high time slice, 6–17 this block, 18–22 the low
        // slice, and 23–27 the middle slice.
        System.arraycopy(vmidChar, 0, id, 6, 12);
        long lTime = tid.next();
        int[] time = new int[3];
        // Slices hold bits 42–62, 21–41 and 0–20 of the time.
        time[0] = (int) ((lTime & 0x7ffffc0000000000L) >> 42);
        time[1] = (int) ((lTime & 0x3ffffe00000L) >> 21);
        time[2] = (int) (lTime & 0x1fffffL);
        char[][] timeChar = new char[3][];
        for (int i = 0; i < time.length; i++) {
            // Adds a random 0–14 above bit 20. For example, slice 5 with random 3 gives 5 + 3·2^21
            // = 6291461.
            time[i] = (time[i] + (random.nextInt(15) << 21));
            timeChar[i] = Base32.encode25bit(time[i]);
            for (int j = 0; j < timeChar[i].length; j++) {
                checksum += timeChar[i][j];
            }
        }
        System.arraycopy(timeChar[0], 0, id, 1, 5);
        System.arraycopy(timeChar[1], 0, id, 23, 5);
        System.arraycopy(timeChar[2], 0, id, 18, 5);

        // The remainder picks one of the 22 letters 'a' to 'v'.
        id[0] = (char) ('a' + (checksum % 22));
        return id;
    }

}
