/*
 * Single method returning a map of collected device attributes.
 */
package cn.telnovan.android.sdk.data;

import java.util.Map;

interface DeviceInfoProvider {
    Map<String, Object> collect();

}
