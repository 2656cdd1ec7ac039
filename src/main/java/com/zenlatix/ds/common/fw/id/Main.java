/*
 * Command-line helpers around ID generation. main prints the port that the RMI transport's local
 * endpoint reports for port 0. main2 times nextID and then nextSecureID over a count given as the
 * first argument, and prints the average milliseconds per ID for each. When more than two
 * arguments are given, it lists every generated ID before the averages. The print helpers write
 * bytes as unsigned decimals.
 */
package com.zenlatix.ds.common.fw.id;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sun.rmi.transport.tcp.TCPEndpoint;

public class Main {

    static public void main(final String[] args) throws Exception {
        final int port = 0;
        System.out.println(TCPEndpoint.getLocalEndpoint(port).getPort());
    }

    static public void main2(final String[] args) throws Exception {
        final GlobalID gid = new GlobalID();
        long start;
        long end;

        final List gids = new ArrayList();
        start = System.currentTimeMillis();
        // args[0] is parsed again on every loop test; a non-numeric value throws
        // NumberFormatException before any ID is made.
        for (int i = 0; i < Integer.parseInt(args[0]); i++) {
            gids.add(new String(gid.nextID()));
        }
        end = System.currentTimeMillis();
        final List sids = new ArrayList();
        final long sidStart = System.currentTimeMillis();
        for (int i = 0; i < Integer.parseInt(args[0]); i++) {
            sids.add(new String(gid.nextSecureID()));
        }
        final long fin = System.currentTimeMillis();
        if (args.length > 2) {
            for (final Iterator it = gids.iterator(); it.hasNext();) {
                System.out.println(it.next());
            }
            for (final Iterator it = sids.iterator(); it.hasNext();) {
                System.out.println(it.next());
            }
            System.out.println();
        }
        // The cast to double keeps fractional averages; a count of 0 divides by zero and gives NaN
        // or Infinity instead of throwing.
        System.out.println("[GID] ave="
            + (((double)(end - start)) / Integer.parseInt(args[0])));
        System.out.println("[SID] ave="
            + (((double)(fin - sidStart)) / Integer.parseInt(args[0])));
    }

    private static void print(final byte[] bs) {
        for (int i = 0; i < bs.length; i++) {
            // Prints from the last byte to the first, each followed by a comma.
            print(bs[bs.length - i - 1]);
        }
        System.out.println();
    }

    private static void print(final byte b) {
        System.out.print(b & 0xFF);
        System.out.print(",");
    }
}
