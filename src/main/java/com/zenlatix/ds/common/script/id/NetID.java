/*
 * Reads the local address once and keeps its first four bytes and a 16-bit port, returned as six
 * bytes: host, then port high and low.
 */
package com.zenlatix.ds.common.script.id;

import java.net.InetAddress;

class NetID {

    private final byte[] host = new byte[4];

    private final byte[] port = new byte[2];

    NetID(int port) {
        byte[] hostByte = null;
        try {
            // If the lookup throws, the stack trace is printed and four zero bytes stand in for
            // the host.
            hostByte = InetAddress.getLocalHost().getAddress();
        } catch (Exception e) {
            e.printStackTrace();
            hostByte = new byte[] { 0, 0, 0, 0 };
        }
        for (int i = 0; i < this.host.length; i++)
            this.host[i] = hostByte[i];

        byte[] portB = new byte[2];
        // Only the low 16 bits are kept. For example, 7700 (0x1E14) becomes 0x1E, 0x14.
        portB[1] = (byte) (port & 0xff);
        portB[0] = (byte) ((port >> 8) & 0xff);

        for (int i = 0; i < this.port.length; i++)
            this.port[i] = portB[i];
    }

    byte[] getNetID() {
        byte[] netID = new byte[6];
        netID[0] = this.host[0];
        netID[1] = this.host[1];
        netID[2] = this.host[2];
        netID[3] = this.host[3];
        netID[4] = this.port[0];
        netID[5] = this.port[1];
        return netID;
    }

}
