/*
 * Receives Adjust SDK callbacks and copies their results into fields of the activity. Attribution
 * changes re-queue ShellTask code 7 so that the page receives the new context. Event results set
 * status, reason and callback id; session results set sessionStatus and may replace the adid.
 * Google ad id reads are passed to IdentityUpdateTask on the main handler.
 */
package app.adjust;

import android.util.Log;

import com.evnovia.a567vip.ShellContentActivity;

/**
 * 所有 Adjust 异步回调监听器。
 * 包含 OnAttributionChangedListener、OnEventTrackingSucceededListener、OnEventTrackingFailedListener、
 * OnSessionTrackingSucceededListener、OnSessionTrackingFailedListener、OnGoogleAdIdReadListener。
 */
public final class AdjustListener implements com.adjust.sdk.OnAttributionChangedListener,
        com.adjust.sdk.OnEventTrackingSucceededListener,
        com.adjust.sdk.OnEventTrackingFailedListener,
        com.adjust.sdk.OnSessionTrackingSucceededListener,
        com.adjust.sdk.OnSessionTrackingFailedListener,
        com.adjust.sdk.OnGoogleAdIdReadListener {
    public final ShellContentActivity activity;

    public AdjustListener(ShellContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttributionChanged(com.adjust.sdk.AdjustAttribution attribution) {
        if (activity.destroyed) return;
        activity.attribution = attribution;
        activity.runOnUiThread(new ShellTask(activity, 7));
    }

    @Override
    public void onEventTrackingFailed(com.adjust.sdk.AdjustEventFailure failure) {
        // A null failure, or one with willRetry false, is recorded as "rejected".
        activity.lastEventStatus =
                (failure != null && failure.willRetry) ? "retrying" : "rejected";
        // 原因：合并空白并截断到 160 字符
        String reason;
        // Whitespace runs collapse to one space and the result is trimmed and capped at 160 chars;
        // for example, "  net\n  down " becomes "net down". A null message gives "".
        if (failure == null) {
            reason = "event_failed";
        } else if (failure.message == null) {
            reason = "";
        } else {
            reason = failure.message.replaceAll("\\s+", " ").trim();
            if (reason.length() > 160) {
                reason = reason.substring(0, 160);
            }
        }
        activity.lastEventReason = reason;
        // callbackId：去掉首尾空白并截断到 64 字符
        String callbackId = "";
        // The callback id is empty when absent, otherwise trimmed and cut to 64 chars.
        if (failure != null && failure.callbackId != null) {
            callbackId = failure.callbackId.trim();
            if (callbackId.length() > 64) {
                callbackId = callbackId.substring(0, 64);
            }
        }
        activity.lastEventCallbackId = callbackId;
        Log.w(
                "AdjustBridge",
                (failure != null && failure.willRetry)
                        ? "Adjust event request failed and will retry"
                        : "Adjust event request rejected");
        activity.schedulePeriodicUpdates();
    }

    @Override
    public void onEventTrackingSucceeded(com.adjust.sdk.AdjustEventSuccess success) {
        activity.lastEventStatus = "accepted";
        String reason;
        // Uses the same normalization as the failure path, with "event_accepted" standing in for a
        // null success.
        if (success == null) {
            reason = "event_accepted";
        } else if (success.message == null) {
            reason = "";
        } else {
            reason = success.message.replaceAll("\\s+", " ").trim();
            if (reason.length() > 160) {
                reason = reason.substring(0, 160);
            }
        }
        activity.lastEventReason = reason;
        String callbackId = "";
        if (success != null && success.callbackId != null) {
            callbackId = success.callbackId.trim();
            if (callbackId.length() > 64) {
                callbackId = callbackId.substring(0, 64);
            }
        }
        activity.lastEventCallbackId = callbackId;
        Log.i("AdjustBridge", "Adjust event request accepted");
        activity.schedulePeriodicUpdates();
    }

    @Override
    public void onGoogleAdIdRead(String adid) {
        if (activity.destroyed) return;
        // Posted so that gpsAdid is written on the main thread; code 1 takes IdentityUpdateTask's
        // default branch.
        activity.mainHandler.post(new IdentityUpdateTask(activity, adid, 1));
    }

    @Override
    public void onSessionTrackingFailed(com.adjust.sdk.AdjustSessionFailure failure) {
        if (activity.destroyed) return;
        activity.sessionStatus = (failure != null && failure.willRetry) ? "retrying" : "failed";
        activity.schedulePeriodicUpdates();
    }

    @Override
    public void onSessionTrackingSucceeded(com.adjust.sdk.AdjustSessionSuccess success) {
        if (activity.destroyed) return;
        activity.sessionStatus = "accepted";
        // Only a non-empty normalized adid overwrites, so an empty session adid keeps the earlier
        // value.
        String sessionAdid = ShellContentActivity.normalizeAdid(success == null ? null : success.adid);
        if (sessionAdid.length() > 0) {
            activity.adid = sessionAdid;
        }
        activity.postStatusUpdate();
        activity.schedulePeriodicUpdates();
    }
}
