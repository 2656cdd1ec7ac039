/*
 * Captures, once at construction, six bytes that identify this process on the network: the first
 * four bytes of the local host address, and a port number got by briefly binding a server socket
 * to any free port. getNetID returns a new array holding the host bytes followed by the port's
 * high and low bytes. Any failure is printed and replaced by zeros, so construction does not
 * throw.
 */
package com.zenlatix.ds.common.fw.id;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

class NetID {

    /** ホストの情報。 */
    private final byte[] host = new byte[4];
    /** ポートの情報。 */
    private final byte[] port = new byte[2];

    /**
     * <CODE>NetID</CODE>オブジェクトを初期化します。
     */
    NetID() {
        // Initialize host.
        byte[] bs;
        try {
            // Only the first four bytes of the returned address are copied below; on any failure
            // the host part is all zeros.
            bs = InetAddress.getLocalHost().getAddress();
        } catch (Exception e) {
            e.printStackTrace();
            bs = new byte[]
                { 0, 0, 0, 0 };
        }
        for (int i = 0; i < host.length; i++) {
            host[i] = bs[i];
        }
        // Initialize port.
        bs = new byte[2];
        ServerSocket ss = null;
        try {
            // Port 0 asks the system for a free port; the socket is closed in the finally block,
            // so the number is only sampled.
            ss = new ServerSocket(0, 0);
            final int portNum = ss.getLocalPort();
            // Stored big-endian: port 50000 (0xC350) gives bs[0]=0xC3 and bs[1]=0x50.
            bs[1] = (byte)(portNum & 0xFF);
            bs[0] = (byte)((portNum >> 8) & 0xFF);
        } catch (Exception e) {
            e.printStackTrace();
            // 0.0を使用する。
            bs[1] = 0;
            bs[0] = 0;
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        for (int j = 0; j < port.length; j++) {
            port[j] = bs[j];
        }
    }

    /**
     * ユニークIDの生成に使用するネットIDを取得します。
     *
     * @return ネットIDを示すバイト配列
     */
    byte[] getNetID() {
        byte[] result = new byte[6];
        result[0] = host[0];
        result[1] = host[1];
        result[2] = host[2];
        result[3] = host[3];
        result[4] = port[0];
        result[5] = port[1];
        return result;
    }
}
