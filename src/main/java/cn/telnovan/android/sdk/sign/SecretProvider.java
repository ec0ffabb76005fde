/*
 * Supplies the secret ParamSigner joins to the parameter digest before the second digest.
 */
package cn.telnovan.android.sdk.sign;

/**
 * 密钥提供器
 */
public interface SecretProvider {
    String getSecret();
}
