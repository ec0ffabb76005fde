/*
 * Runnable that asks the DeviceInfo's checker for the registration status and passes the result to
 * its reporter; a NetworkException is logged and rethrown, ending the run.
 */
package cn.telnovan.android.sdk.net;

import cn.telnovan.android.sdk.exception.NetworkException;
import cn.telnovan.android.sdk.device.Logger;

/**
 * 异步检测设备状态变化任务
 */
final class CollectTask implements Runnable {

    private DeviceInfo deviceInfo;

    CollectTask(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void run() {
        try {
            deviceInfo.reporter.onRegistrationChecked(deviceInfo.checker.checkRegistration());
        } catch (NetworkException e) {
            Logger.log("network layer error", e);
            throw e;
        }
    }
}
