/*
 * Applies an identity read on the main thread. Code 0 handles an ADID result; any other code
 * stores the normalized Google ad id. Both paths then schedule periodic updates.
 */
package app.adjust;

import com.evnovia.a567vip.ShellContentActivity;

/**
 * 在主线程更新 ADID/gpsAdid 身份信息：
 * - 规范化 ADID / gpsAdid
 * - 设置 sdkReason
 * - 触发状态刷新
 * - 如无 ADID 则调度重试
 */
public final class IdentityUpdateTask implements Runnable {
    public final int code;
    public final ShellContentActivity activity;
    public final String adid;

    public IdentityUpdateTask(ShellContentActivity activity, String adid, int code) {
        this.code = code;
        this.activity = activity;
        this.adid = adid;
    }

    @Override
    public void run() {
        switch (this.code) {
            case 0:
                if (activity.destroyed) return;
                // Clearing this flag lets ShellTask code 4 start another read.
                activity.retryPending = false;
                String normalized = ShellContentActivity.normalizeAdid(adid);
                if (normalized.length() > 0) {
                    activity.adid = normalized;
                }
                // Priority is adid, then gpsAdid, then waiting.
                activity.sdkReason =
                        ShellContentActivity.normalizeAdid(activity.adid).length() > 0
                                ? "adid_ready"
                                : ShellContentActivity.normalizeUuid(activity.gpsAdid).length() > 0
                                        ? "gps_adid_ready"
                                        : "waiting_device_identity";
                activity.schedulePeriodicUpdates();
                // An empty result with fewer than 6 attempts (counted by code 4) schedules
                // ShellTask code 8 after 30000 ms.
                if (normalized.length() == 0 && activity.retryCount < 6) {
                    activity.mainHandler.postDelayed(new ShellTask(activity, 8), 30000);
                }
                break;
            default:
                if (activity.destroyed) return;
                activity.gpsAdid = ShellContentActivity.normalizeUuid(adid);
                activity.schedulePeriodicUpdates();
                break;
        }
    }
}
