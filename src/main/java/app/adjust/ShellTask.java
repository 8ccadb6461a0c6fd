/*
 * Runs one of several activity actions, chosen by an integer code, against shared fields of the
 * activity (destroyed, adid, retryPending, lastRetryTime, retryCount, initialized). Codes 0, 2 and
 * 3 do no work of their own; they hand a follow-up task to the UI thread: code 0 queues the
 * install-context injection (5), code 2 queues the Adjust-context injection (7), and code 3 queues
 * the interface registration (6), which in turn queues 7. Code 4 starts an asynchronous identity
 * read whose results come back through the listener classes. Any other code falls to the default
 * branch, which only posts a status update.
 */
package app.adjust;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.getcapacitor.Bridge;
import com.evnovia.a567vip.ShellContentActivity;

/**
 * 按 code 分派的 Activity 任务。
 */
public final class ShellTask implements Runnable {
    /**
     * Selects the branch in run(); 8, which IdentityUpdateTask posts after an empty ADID read, has
     * no case of its own, so it only triggers postStatusUpdate.
     */
    public final int code;
    public final ShellContentActivity activity;

    public ShellTask(ShellContentActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.code) {
            case 0:
                // WebView calls in code 5 must happen on the UI thread, so the work is re-posted
                // there rather than done on the caller's thread.
                activity.runOnUiThread(new ShellTask(activity, 5));
                break;
            case 1:
                Bridge b1 = activity.getBridge();
                // Either the bridge or its WebView can be absent early in the lifecycle; in that
                // case the branch does nothing.
                android.webkit.WebView w1 = b1 != null ? b1.getWebView() : null;
                if (w1 != null) {
                    w1.setBackgroundColor(0xFF05070D);
                }
                break;
            case 2:
                activity.runOnUiThread(new ShellTask(activity, 7));
                break;
            case 3:
                activity.runOnUiThread(new ShellTask(activity, 6));
                break;
            case 4:
                long now = SystemClock.elapsedRealtime();
                // All guards must hold. For example, with lastRetryTime 10000 and now 35000 the
                // gap is 25000 ms, so the retry is skipped; at now 40000 it proceeds. A
                // lastRetryTime of 0 or less counts as never tried.
                if (!activity.destroyed
                        && "ready".equals(activity.sdkStatus)
                        && ShellContentActivity.normalizeAdid(activity.adid).length() <= 0
                        && !activity.retryPending
                        && (activity.lastRetryTime <= 0
                                || now - activity.lastRetryTime >= 30000)) {
                    // retryPending is set before the async calls so that repeated code-4 runs are
                    // blocked until IdentityUpdateTask code 0 clears it.
                    activity.retryPending = true;
                    activity.lastRetryTime = now;
                    activity.retryCount += 1;
                    // Two reads run in parallel. The Google ad id goes through AdjustListener into
                    // IdentityUpdateTask code 1, and the ADID, limited to 15000 ms, goes through
                    // AdidReadListener into code 0.
                    Adjust.getGoogleAdId(
                            activity.getApplicationContext(), new AdjustListener(activity));
                    Adjust.getAdidWithTimeout(
                            activity.getApplicationContext(), 15000, new AdidReadListener(activity));
                }
                break;
            case 5:
                Bridge b2 = activity.getBridge();
                android.webkit.WebView w2 = b2 != null ? b2.getWebView() : null;
                if (w2 != null) {
                    SharedPreferences sp = activity.getApplicationContext()
                            .getSharedPreferences("apk_install_receipt", android.content.Context.MODE_PRIVATE);
                    String installId = ShellContentActivity.getOrCreateInstallInstanceId(sp);
                    org.json.JSONObject ctx = ShellContentActivity.loadFirstOpenPayload();
                    try {
                        // The same id is stored under both a camelCase and a snake_case key, so
                        // page code that reads either spelling finds it. If a put fails, only the
                        // exception class is logged and the script still runs with whatever ctx
                        // holds.
                        ctx.put("installInstanceId", installId);
                        ctx.put("install_instance_id", installId);
                        ctx.put("packageName", "com.evnovia.a567vip");
                    } catch (org.json.JSONException e) {
                        Log.d("ApkFirstOpenReporter", "install context unavailable: " + e.getClass().getSimpleName());
                    }
                    // The JSON text of ctx is spliced in directly as the function argument.
                    // Storage errors are swallowed so that the event is dispatched even when
                    // storage is blocked.
                    String script = "(function(ctx){"
                            + "window.__APK_INSTALL_CONTEXT__=ctx;"
                            + "var raw=JSON.stringify(ctx);"
                            + "try{localStorage.setItem('ab_apk_install_context',raw);sessionStorage.setItem('ab_apk_install_context',raw);}catch(e){}"
                            + "window.dispatchEvent(new CustomEvent('apk-install-context-ready',{detail:ctx}));"
                            + "})(" + ctx.toString() + ");";
                    w2.evaluateJavascript(script, null);
                }
                break;
            case 6:
                Bridge b3 = activity.getBridge();
                android.webkit.WebView w3 = b3 != null ? b3.getWebView() : null;
                if (w3 != null) {
                    // JS 接口只注册一次，之后注入 Adjust 上下文
                    if (activity.initialized) {
                        activity.runOnUiThread(new ShellTask(activity, 7));
                    } else {
                        activity.initialized = true;
                        w3.addJavascriptInterface(
                                new AdjustJsBridge(activity),
                                "AdjustNativeBridge");
                        activity.runOnUiThread(new ShellTask(activity, 7));
                    }
                }
                break;
            case 7:
                // Checked before touching the bridge so that a destroyed activity's WebView is
                // never scripted.
                if (activity.destroyed) break;
                Bridge bridge = activity.getBridge();
                android.webkit.WebView webView = bridge == null ? null : bridge.getWebView();
                if (webView == null) {
                    break;
                }
                // The script puts the context on four global names and writes it to both storages.
                // It writes the adid (taken from adjust_adid or adid) and the gps_adid into
                // cookies with a max-age of 2592000 s (30 days) and into storage, skipping blank
                // values. It then polls AdjustNativeBridge.getContext every 500 ms until any id
                // appears or the tick count passes 120, which is about 60.5 s. The global timer
                // guard prevents a second poll while one is running.
                String adjustScript =
                        "(function(ctx){"
                                + "window.__APP_CONTAINER__='apk';"
                                + "window.__UNIAPP_ADJUST_CONTEXT__=ctx;"
                                + "window.__ADJUST_NATIVE_CONTEXT__=ctx;"
                                + "window.__NATIVE_ADJUST_CONTEXT__=ctx;"
                                + "window.__APP_ADJUST_CONTEXT__=ctx;"
                                + "function adjustS(v){return v==null?'':String(v).trim();}"
                                + "function adjustPersist(n,v){v=adjustS(v);if(!v)return;"
                                + "var m=';path=/;max-age=2592000;SameSite=Lax';"
                                + "document.cookie=n+'='+encodeURIComponent(v)+m;"
                                + "try{localStorage.setItem(n,v);sessionStorage.setItem(n,v);}catch(e){}}"
                                + "function adjustStore(k){k=k||{};"
                                + "window.__APP_CONTAINER__='apk';"
                                + "window.__UNIAPP_ADJUST_CONTEXT__=k;"
                                + "window.__ADJUST_NATIVE_CONTEXT__=k;"
                                + "window.__NATIVE_ADJUST_CONTEXT__=k;"
                                + "window.__APP_ADJUST_CONTEXT__=k;"
                                + "try{localStorage.setItem(\"ab_uniapp_adjust_context\",JSON.stringify(k));"
                                + "sessionStorage.setItem(\"ab_uniapp_adjust_context\",JSON.stringify(k));}catch(e){}"
                                + "var adid=adjustS(k.adjust_adid||k.adid);"
                                + "if(adid){adjustPersist('_adjust_adid',adid);adjustPersist('adid',adid);}"
                                + "var gpsAdid=adjustS(k.gps_adid);"
                                + "if(gpsAdid){adjustPersist('_adjust_gps_adid',gpsAdid);adjustPersist('gps_adid',gpsAdid);}"
                                + "window.dispatchEvent(new CustomEvent('uniapp-adjust-context-ready',{detail:k}));"
                                + "window.dispatchEvent(new CustomEvent('adjust-native-context-ready',{detail:k}));"
                                + "}"
                                + "adjustStore(ctx);"
                                + "try{"
                                + "if(!window.__ADJUST_NATIVE_CONTEXT_POLL__){"
                                + "window.__ADJUST_NATIVE_CONTEXT_POLL_COUNT__=0;"
                                + "window.__ADJUST_NATIVE_CONTEXT_POLL__=setInterval(function(){"
                                + "try{"
                                + "var raw=window.AdjustNativeBridge&&window.AdjustNativeBridge.getContext&&window.AdjustNativeBridge.getContext();"
                                + "if(raw){var next=JSON.parse(raw);adjustStore(next);"
                                + "if(next.adjust_adid||next.adid||next.gps_adid){"
                                + "clearInterval(window.__ADJUST_NATIVE_CONTEXT_POLL__);"
                                + "window.__ADJUST_NATIVE_CONTEXT_POLL__=0;return;}}"
                                + "}catch(e){}"
                                + "window.__ADJUST_NATIVE_CONTEXT_POLL_COUNT__=(window.__ADJUST_NATIVE_CONTEXT_POLL_COUNT__||0)+1;"
                                + "if(window.__ADJUST_NATIVE_CONTEXT_POLL_COUNT__>120){"
                                + "clearInterval(window.__ADJUST_NATIVE_CONTEXT_POLL__);"
                                + "window.__ADJUST_NATIVE_CONTEXT_POLL__=0;}"
                                + "},500);"
                                + "}"
                                + "}catch(e){}"
                                + "})("
                                + activity.buildAdjustContext().toString()
                                + ");";
                webView.evaluateJavascript(adjustScript, null);
                break;
            default:
                // The default branch covers every code without a case, including 8.
                activity.postStatusUpdate();
                break;
        }
    }
}
