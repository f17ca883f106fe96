/*
 * Hosts an admin web page in a WebView, but only when ApiClient reports an admin role, and routes
 * the page's server calls through a JavaScript bridge. The WebViewClient serves only admin.html
 * from the app assets and returns empty bodies for every other request. Bridge runs the allowed
 * API calls one at a time on a background thread and posts each result back to the page through
 * window.receive, tagged with the caller's id. onDestroy detaches the bridge, destroys the
 * WebView, stops the worker and closes the client.
 */
package ru.veldalio.crm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AdminActivity extends Activity {
    private ApiClient api;
    private WebView web;
    /**
     * A single thread handles bridge requests one at a time, in the order they arrive; onDestroy
     * shuts it down.
     */
    private ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        api = new ApiClient(new SessionStore(this));
        // Non-admins leave before any view is built, so no WebView or bridge is ever created for
        // them.
        if (!api.adminRole()) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Pads the root by the system window insets so the back button and page stay clear of the
        // system bars; requestApplyInsets after setContentView triggers the first pass.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(), in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            return in;
        });
        Button back = new Button(this); back.setText(AppLanguage.t("‹  Управление · Вернуться")); back.setAllCaps(false); back.setOnClickListener(v -> finish()); root.addView(back);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.addJavascriptInterface(new Bridge(), "VeldaLioAdmin");
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation, so links and redirects can't move the page
            // away from admin.html.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Any URL other than the exact admin page gets an empty text response, including
                // scripts, images and fetches; a failure to open the asset also yields an empty
                // response.
                try { if (!request.getUrl().toString().equals("https://appassets.androidplatform.net/admin.html")) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                return new WebResourceResponse("text/html", "UTF-8", getAssets().open("admin.html")); } catch (Exception e) { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
            }
        });
        // A height of 0 with weight 1 gives the WebView all the space below the back button.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root); root.requestApplyInsets();
        web.loadUrl("https://appassets.androidplatform.net/admin.html");
    }

    @Override protected void onDestroy() {
        // web is set to null so that a reply posted later from the worker sees null and skips
        // evaluateJavascript.
        if (web != null) { web.removeJavascriptInterface("VeldaLioAdmin"); web.destroy(); web = null; }
        // shutdownNow interrupts a running request and drops queued ones, so their replies are
        // never posted.
        worker.shutdownNow();
        if (api != null) api.close();
        super.onDestroy();
    }

    /**
     * The page calls these methods as VeldaLioAdmin.getLanguage and VeldaLioAdmin.request;
     * WebView invokes them off the UI thread.
     */
    final class Bridge {
        @JavascriptInterface public String getLanguage() { return AppLanguage.code(); }
        @JavascriptInterface public void request(String id, String method, String endpoint, String body) {
            // The id is echoed into the JavaScript call, so it must be 1 to 10 digits; bodies over
            // 100000 characters are dropped; rejected calls get no reply at all.
            if (id == null || !id.matches("[0-9]{1,10}") || body.length() > 100000) return;
            worker.execute(() -> {
                JSONObject response = new JSONObject();
                try {
                    // Only a GET of the admin data endpoint or a POST of the admin action endpoint
                    // passes; && binds tighter than ||, so each method is paired with its own
                    // endpoint.
                    boolean allowed = method.equals("GET") && endpoint.equals("/v1/unified/admin/data") || method.equals("POST") && endpoint.equals("/v1/unified/admin/action");
                    if (!allowed) throw new SecurityException(AppLanguage.t("Недопустимый запрос"));
                    // An empty body is sent as null instead of being parsed; a body that isn't a
                    // JSON object throws and becomes an error reply.
                    response.put("data", api.adminRequest(method, endpoint, body.isEmpty() ? null : new JSONObject(body)));
                } catch (Exception e) { try { response.put("error", e.getMessage() == null ? AppLanguage.t("Ошибка запроса") : e.getMessage()); } catch (Exception ignored) { } }
                // The reply is built on the worker and delivered on the UI thread; the page
                // receives a quoted string id and an object holding either data or error.
                runOnUiThread(() -> { if (web != null) web.evaluateJavascript("window.receive(" + JSONObject.quote(id) + "," + response.toString() + ")", null); });
            });
        }
    }
}
