/*
 * Opens and connects HttpURLConnection objects for http and https URLs with fixed timeouts and
 * headers, rethrowing I/O failures unchecked.
 */
package cn.telnovan.android.sdk.net;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * HTTP 工具类
 */
final class HttpUtil {

    // 读取超时
    private static final int READ_TIMEOUT = 1 * 60 * 1000;

    // 连接超时
    private static final int CONNECT_TIMEOUT = 10 * 60 * 1000;

    /**
     * Returns null when the URL is neither http nor https or the method is empty. Otherwise the
     * connection is already connected on return, so the request headers and method cannot be
     * changed afterwards. Timeouts are 10 × 60 × 1000 = 600,000 ms to connect and 60,000 ms to
     * read.
     */
    static HttpURLConnection openConnection(String url, String method) {
        try {
            HttpURLConnection connection = null;
            if (URLUtil.isHttpsUrl(url)) {
                connection = (HttpsURLConnection) new URL(url).openConnection();
            }
            else if (URLUtil.isHttpUrl(url)) {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }

            if (connection != null && !TextUtils.isEmpty(method)) {
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // Only the exact, case-sensitive string POST enables a request body; any other
                // method is sent without one.
                if (method.equals("POST")) {
                    connection.setDoOutput(true);
                }
                connection.setDoInput(true);
                connection.setRequestMethod(method);
                connection.setRequestProperty("User-Agent", "x-android-sw/0.0.1");
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.connect();

                return connection;
            }
            return null;
        }
        catch (IOException e) {
            // The original IOException, for example a MalformedURLException or a failed connect,
            // propagates as is, without being wrapped or declared.
            throw sneakyThrow(e);
        }
    }

    // disable verification of SSL
    private static SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        TrustManager[] tm = { new TrustAllManager() };

        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tm, new SecureRandom());

        return sc.getSocketFactory();
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
