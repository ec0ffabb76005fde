package cn.telnovan.android.sdk.sign;

import java.util.Map;

/**
 * 签名器
 */
public interface Signer {
    /**
     * 计算签名 key 应当有序且唯一。
     *
     * @return 签名
     */
    String sign(Map<String, ?> parameters);
}
