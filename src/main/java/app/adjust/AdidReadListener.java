/*
 * Forwards the result of Adjust's timed ADID read to the activity's main handler as
 * IdentityUpdateTask code 0, and drops it once the activity is destroyed.
 */
package app.adjust;

import com.evnovia.a567vip.ShellContentActivity;

/**
 * Adjust ADID 异步读取回调。
 * 将结果 post 到主线程后更新 Activity 身份状态。
 */
public final class AdidReadListener implements com.adjust.sdk.OnAdidReadListener {
    public final ShellContentActivity activity;

    public AdidReadListener(ShellContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdidRead(String adid) {
        if (activity.destroyed) return;
        activity.mainHandler.post(new IdentityUpdateTask(activity, adid, 0));
    }
}
