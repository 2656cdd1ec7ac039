/*
 * Builds unique identifiers from a per-instance VMID, a strictly increasing millisecond clock and
 * random bits, all encoded with Codec.Base32. The constructor fixes the VMID once, from NetID's
 * host and port bytes plus two random values, and caches its 60-bit value, its 12 encoded chars
 * and the sum of those chars. nextID places three 25-bit groups of time plus random bits around
 * the VMID chars and prefixes a checksum letter. nextSecureID hashes the VMID bytes, the low 48
 * time bits and 20 secure random bytes, then encodes the 20-byte digest as 32 chars. The two
 * methods draw on separate TimeID clocks.
 */
package com.zenlatix.ds.common.fw.id;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class GlobalID {

    /** Global IDを生成する際に使用するインスタンス。 */
    private final NetID nid;
    private final Random random;
    private final TimeID normal;
    private final TimeID secure;
    private final byte[] vmidBytes = new byte[8];
    private final long vmidLong;
    private final char[] vmidChar;
    private final int vmidChecksum;

    /** Secure IDを生成する際に同期を取るためのmutexオブジェクト。 */
    private final Object messageDigestMutex = new Object();
    /** Secure IDを生成するために使用する<CODE>MessageDigest</CODE>。 */
    private MessageDigest messageDigest;
    /** Secure IDを生成する際に使用する乱数生成器。 */
    private final SecureRandom secureRandom = new SecureRandom();

    public GlobalID() {
        this.nid = new NetID();
        this.random = new Random();
        this.normal = new TimeID();
        this.secure = new TimeID();
        this.messageDigest = null;

        // Generate VMID bytes.
        final byte[] bs = nid.getNetID();
        // Byte 0 is at most 14, so only its low 4 bits are used; this keeps vmidLong below 2^60,
        // which fits the 12 chars of the 60-bit encoding.
        vmidBytes[0] = (byte)(random.nextInt(15) & 0xF);
        // NetID returns host bytes 0..3 at indexes 0..3 and the port high and low bytes at 4 and
        // 5, so bytes 1 to 6 hold host0, port low, host1, host2, port high and host3.
        vmidBytes[1] = bs[0];
        vmidBytes[2] = bs[5];
        vmidBytes[3] = bs[1];
        vmidBytes[4] = bs[2];
        vmidBytes[5] = bs[4];
        vmidBytes[6] = bs[3];
        vmidBytes[7] = (byte)(random.nextInt(255) & 0xFF);
        // Generate VMID value.
        long l = 0L;
        for (int i = 0; i < vmidBytes.length; i++) {
            // Big-endian assembly: at i=0, vmidBytes[7] fills the lowest 8 bits, and at i=7,
            // vmidBytes[0] goes to bits 56 to 63. For example, vmidBytes[0]=0x0E adds
            // 0x0E00000000000000.
            l += (vmidBytes[vmidBytes.length - 1 - i] & 0xFFL) << 8 * i;
        }
        vmidLong = l;
        vmidChar = Codec.Base32.encode60bit(l);
        // Generate checksum out of VMID.
        int cs = 0;
        for (int i = 0; i < vmidChar.length; i++) {
            // This sum is the starting value of every nextID checksum, so each call only adds its
            // time chars.
            cs += vmidChar[i];
        }
        vmidChecksum = cs;
    }

    /**
     * 28文字のIDを生成します。
     * <PRE>
     * [0]      : チェックサム文字('a'-'v')
     * [1-5]    : 時刻の上位21bit + 乱数4bit
     * [6-17]   : VMID
     * [18-22]  : 時刻の下位21bit + 乱数4bit
     * [23-27]  : 時刻の中位21bit + 乱数4bit
     * </PRE>
     */
    public char[] nextID() {
        final char[] id = new char[28];
        int cs = vmidChecksum;
        // The VMID chars fill id[6..17]; slots 0 to 5 and 18 to 27 are filled below.
        System.arraycopy(vmidChar, 0, id, 6, 12);
        // Generate and set part TimeID#1.
        final long l = normal.next();
        // Splits the millisecond value into bits 42 to 62, 21 to 41 and 0 to 20, each 21 bits
        // wide; the top mask leaves out the sign bit.
        int tid[] = new int[] {
            (int)((l & 0x7FFFFC0000000000L) >> 42)
            ,
            (int)((l & 0x0000000003FFFFE00000L) >> 21)
            ,
            (int)(l & 0x00000000000000001FFFFFL)
        };
        char[][] tcs = new char[tid.length][];
        for (int i = 0; i < tid.length; i++) {
            // A random value from 0 to 14 lands in bits 21 to 24, which makes each group 25 bits,
            // or five 5-bit chars; each char is also added to the checksum.
            tid[i] += (random.nextInt(15) << 21);
            tcs[i] = Codec.Base32.encode25bit(tid[i]);
            for (int j = 0; j < tcs[i].length; j++) {
                cs += tcs[i][j];
            }
        }
        // The high group goes to id[1..5], the middle to id[23..27] and the low to id[18..22].
        System.arraycopy(tcs[0], 0, id, 1, 5);
        System.arraycopy(tcs[1], 0, id, 23, 5);
        System.arraycopy(tcs[2], 0, id, 18, 5);
        // cs % 22 picks one of the 22 letters 'a' to 'v'; for example, cs = 2300 gives 2300 % 22 =
        // 12, which is 'm'.
        id[0] = (char)('a' + cs % 22);
        return id;
    }

    public char[] nextSecureID() throws GeneralSecurityException {
        long l = secure.next();
        // Keeps the low 48 bits, which the loop writes as six bytes, least significant first.
        l = l & 0x0000FFFFFFFFFFFFL;

        final byte[] src = new byte[6];
        for (int i = 0; i < src.length; i++) {
            src[i] = (byte)(l & 0xFF);
            l >>= 8;
        }

        final byte[] rnd = new byte[20];
        secureRandom.nextBytes(rnd);

        // The digest input is 34 bytes: 8 VMID bytes, 6 time bytes and 20 random bytes.
        final byte[] digesting = new byte[vmidBytes.length + src.length + rnd.length];
        System.arraycopy(vmidBytes, 0, digesting, 0, vmidBytes.length);
        System.arraycopy(src, 0, digesting, vmidBytes.length, src.length);
        System.arraycopy(rnd, 0, digesting, vmidBytes.length + src.length, rnd.length);
        final byte[] digested = digest(digesting);

        final char[] id = new char[32];
        // A SHA digest has 20 bytes (160 bits), read as four 40-bit blocks; s * j / 8 is each
        // block's first byte: 0, 5, 10 and 15.
        final int s = 40;

        // Each 40bit block of the digest becomes 8 chars (30bit + 10bit).
        for (int j = 0; j < 4; j++) {
            int a = 0;
            a = a + ((digested[s * j / 8 + 0] & 0xFF) <<  0);
            a = a + ((digested[s * j / 8 + 1] & 0xFF) <<  8);
            a = a + ((digested[s * j / 8 + 2] & 0xFF) << 16);
            // a takes bytes 0 to 2 whole plus the low 6 bits of byte 3, 30 bits in all; b takes
            // the top 2 bits of byte 3 plus byte 4 shifted left by 2, 10 bits in all.
            a = a + ((digested[s * j / 8 + 3] & 0x3F) << 24);

            int b = 0;
            b = b + ((digested[s * j / 8 + 3] & 0xC0) >> 6);
            b = b + ((digested[s * j / 8 + 4] & 0xFF) << 2);

            final char[] ac = Codec.Base32.encode30bit(a);
            final char[] bc = Codec.Base32.encode10bit(b);

            // Six chars for a and two for b make 8 chars per block, 32 in all.
            System.arraycopy(ac, 0, id, j * 8, ac.length);
            System.arraycopy(bc, 0, id, j * 8 + 6, bc.length);
        }

        return id;
    }

    private byte[] digest(final byte[] s) throws GeneralSecurityException {
        // MessageDigest is not thread-safe, so the shared instance is created on first use and
        // only ever used under this mutex; reset clears any leftover state before hashing.
        synchronized(messageDigestMutex) {
            if (messageDigest == null) {
                messageDigest = MessageDigest.getInstance("SHA");
            }
            messageDigest.reset();
            messageDigest.update(s);
            return messageDigest.digest();
        }
    }
}
