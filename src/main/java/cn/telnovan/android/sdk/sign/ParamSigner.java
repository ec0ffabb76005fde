/*
 * Signs a parameter map with a shared secret. Parameters are sorted by key, empty values are
 * dropped, and the remaining values are URL-encoded and joined as name=value pairs with
 * ampersands. An MD5 digest of that string is joined with the secret and digested again. The class
 * also holds static helpers for the last known location and for mock-location settings and apps.
 */
package cn.telnovan.android.sdk.sign;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.telnovan.android.sdk.device.Logger;
import cn.telnovan.android.sdk.net.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名计算器
 */
public final class ParamSigner implements Signer {

    private SecretProvider secretProvider;

    public ParamSigner(SecretProvider secretProvider) {
        this.secretProvider = secretProvider;
    }

    /**
     * 计算签名
     */
    @Override
    public final String sign(Map<String, ?> parameters) {
        String unsignedString = encodeParams(parameters);

        // sign
        String uniqueUnsignedString = DeviceUtils.md5(unsignedString);
        // Example: {b=2, a="x y", c=""} encodes to a=x%20y&b=2. Its digest, an ampersand and the
        // secret are then digested again, so the result changes with either the parameters or the
        // secret.
        String uniqueSignedString = uniqueUnsignedString + "&" + secretProvider.getSecret();
        return DeviceUtils.md5(uniqueSignedString);
    }

    /**
     * 对参数字典进行编码
     *
     * @param parameters 参数字典
     * @return 编码完成后的参数
     */
    private static String encodeParams(Map<String, ?> parameters) {
        try {
            // 对参数进行排序
            TreeMap<String, Object> sortMap = new TreeMap<>();
            // The TreeMap orders keys by natural String order, which is case-sensitive, so B sorts
            // before a; a null key throws NullPointerException here.
            sortMap.putAll(parameters);

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> entry : sortMap.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();
                // 参数值为空，则不参与签名
                if (value == null || TextUtils.isEmpty(String.valueOf(value))) {
                    continue;
                }
                sb.append(name).append('=').append(urlEncode(String.valueOf(value))).append('&');
            }
            // Drops the trailing ampersand; an empty or all-empty map yields an empty string.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice; if it were,
            // it would rethrow the checked exception undeclared.
            throw sneakyThrow(e);
        }
    }

    /**
     * 编码参数值
     *
     * @param value 名-值对中的值
     * @return 编码后的值
     */
    private static String urlEncode(String value)
            throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(value, "UTF-8");
        // URLEncoder turns a space into + and a literal + into %2B, so replacing + afterwards only
        // touches spaces: a b+c becomes a+b%2Bc and then a%20b%2Bc.
        if (value.indexOf(' ') != -1) {
            // URL 编码对空格编码为"+"号,要求使用 "%20" 替代
            encoded = encoded.replace("+", "%20");
        }
        return encoded;
    }

    /**
     * A signer with no secret: the signature is made with an empty one.
     */
    public ParamSigner() {
        this(() -> "");
    }

    @SuppressLint("MissingPermission")
    private static Location findLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(/*enabledOnly*/true);
        String providerName = null;
        // Among enabled providers, network is preferred, then GPS, then passive; if none is
        // enabled the method returns null.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // 基站定位
            providerName = LocationManager.NETWORK_PROVIDER;
        }
        else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // GPS定位
            providerName = LocationManager.GPS_PROVIDER;
        }
        else if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
            // 被动定位
            providerName = LocationManager.PASSIVE_PROVIDER;
        }
        if (providerName == null) {
            return null;
        }

        // M 以上版本，检查定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up, either fine or coarse location permission is enough; older
            // versions skip the runtime check.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        return locationManager.getLastKnownLocation(providerName);
    }

    private static boolean isMockLocationEnabled(Context context) {
        // Any stored value other than 0 counts as enabled.
        return !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
    }

    private static boolean hasMockLocationApp(Context context) {
        int count = 0;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Counts installed packages other than this app that request ACCESS_MOCK_LOCATION; a
        // package that vanishes between listing and lookup is logged and skipped.
        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                //Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(e);
            }
        }
        if (count > 0) return true;
        return false;
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type erasure makes the cast unchecked, so the checked exception is thrown
        // without a throws clause; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
