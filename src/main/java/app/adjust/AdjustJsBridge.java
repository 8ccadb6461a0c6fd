/*
 * Exposed to page script as AdjustNativeBridge by ShellTask code 6. The injected poll calls
 * getContext every 500 ms, and each call triggers a status update and returns the context as JSON.
 */
package app.adjust;

import com.evnovia.a567vip.ShellContentActivity;

/**
 * WebView JavaScript 接口。
 */
public final class AdjustJsBridge {
    public final ShellContentActivity activity;

    public AdjustJsBridge(ShellContentActivity activity) {
        this.activity = activity;
    }

    @android.webkit.JavascriptInterface
    public String getContext() {
        // 先执行一次状态刷新，再返回当前 Adjust context 的快照
        activity.postStatusUpdate();
        return activity.buildAdjustContext().toString();
    }

    @android.webkit.JavascriptInterface
    public void trackEvent(String eventToken, String partnerParamsJson) {
        // 不处理网页上报的事件
    }
}
