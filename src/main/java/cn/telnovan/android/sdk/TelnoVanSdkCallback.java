package cn.telnovan.android.sdk;

public interface TelnoVanSdkCallback {
    /**
     * Get unique id from server success.
     *
     * @param uniqueId unique id returned by the server
     * @param desc     description returned by the server
     */
    void onSuccess(String uniqueId, String desc);

    /**
     * Get unique id from server failed.
     *
     * @param code error code
     */
    void onError(int code);
}
