/*
 * Unchecked exception for network-layer failures, built from a message or a wrapped cause; the
 * message-and-cause constructor is private.
 */
package cn.telnovan.android.sdk.exception;

/**
 * 网络异常
 */
public final class NetworkException extends RuntimeException {

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }

    private NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
