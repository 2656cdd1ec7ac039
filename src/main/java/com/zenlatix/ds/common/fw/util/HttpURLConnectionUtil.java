/*
 * Helpers for HTTPS connections. createHttpsURLConnection checks the URL scheme, opens the
 * connection and gives it a socket factory from a freshly built SSL context.
 * isRedirectResponseCode classifies HTTP status codes.
 */
package com.zenlatix.ds.common.fw.util;

import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class HttpURLConnectionUtil {

    /**
     * 指定URLの<CODE>HttpsURLConnection</CODE>を作成します。
     * SSLの設定がコンフィグ可能な場合はこのメソッド内で行います。
     *
     * @param urlStr URL文字列
     * @return 設定を終えたHttpsURLConnection
     */
    public static HttpsURLConnection createHttpsURLConnection(final String urlStr) throws Exception {
        final URL url = new URL(urlStr);
        final String protocol = url.getProtocol();
        // The scheme is compared case-insensitively, and any scheme other than https throws before
        // a connection is opened, so the cast below only sees https URLs.
        if (!"https".equals(protocol.toLowerCase())) {
            throw new IllegalArgumentException("Protocol cannot be https.:" + protocol);
        }
        final HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
        configureSSLConfiguration(httpsConnection);
        return httpsConnection;
    }

    /**
     * 指定コードがリダイレクトに関するレスポンスコードかどうかを判定します。
     *
     * @param res 検証するレスポンスコード
     * @return レスポンスコードがリダイレクトに関するものであれば<CODE>true</CODE>返す。
     */
    public static boolean isRedirectResponseCode(final int res) {
        // Returns true for 300, 301, 302, 303, 305 and 307; 304 and 306 are excluded.
        return (300 <= res && res <= 307 && res != 306 && res != 304);
    }

    /**
     * <CODE>HttpsURLConnection</CODE>のSSL設定を行います。
     *
     * KeyManagerとTrustManagerはデフォルトのものを使用します。
     *
     */
    private static void configureSSLConfiguration(HttpsURLConnection httpsConnection) throws Exception {
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key and trust managers make the context use the default ones; a new context is
        // built for every connection.
        sslContext.init(
            null,
            null,
            new SecureRandom());
        httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
    }

}
