package cn.telnovan.android.sdk.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Allow all hostname verify when access server.
 */
final class AllowAllHostnameVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(String s, SSLSession sslSession) {
        return true;
    }
}
