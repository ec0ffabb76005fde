/*
 * Unchecked exception carrying the error code and message from the server; the constructor passes
 * nothing to super, so getMessage returns null and only getErrorMessage holds the text.
 */
package cn.telnovan.android.sdk.exception;

/**
 * 服务端错误
 */
public final class ServerException extends RuntimeException {

    private int code;
    private String errorMessage;

    public ServerException(int code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    /**
     * 获取服务端返回的错误码
     *
     * @return 错误码
     */
    @SuppressWarnings("WeakerAccess")
    public final int getCode() {
        return code;
    }

    /**
     * 获取服务端返回的错误信息
     *
     * @return 错误信息
     */
    @SuppressWarnings("WeakerAccess")
    public final String getErrorMessage() {
        return errorMessage;
    }
}
