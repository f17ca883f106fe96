package ru.veldalio.crm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
    private static String serve(WebView web, String url) throws Exception {
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends a bridge request as the page does and returns the reply handed to window.receive. */
    private static JSONObject call(WebView web, String id, String method, String endpoint, String body) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        ((AdminActivity.Bridge) shadow.getJavascriptInterface("VeldaLioAdmin")).request(id, method, endpoint, body);
        String prefix = "window.receive(\"" + id + "\",";
        Stub.waitFor(() -> shadow.getLastEvaluatedJavascript() != null && shadow.getLastEvaluatedJavascript().startsWith(prefix));
        String script = shadow.getLastEvaluatedJavascript();
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    @Test public void adminPageServesOnlyItselfAndBridgeReachesServer() throws Exception {
        Stub.signIn("admin", false);
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class).setup();
        WebView web = Stub.find(controller.get().findViewById(android.R.id.content), WebView.class).get(0);
        assertEquals("https://appassets.androidplatform.net/admin.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(serve(web, "https://appassets.androidplatform.net/admin.html").contains("VeldaLioAdmin.request("));
        assertEquals("", serve(web, "https://appassets.androidplatform.net/admin.js"));
        assertEquals(3, call(web, "1", "GET", "/v1/unified/admin/data", "").getJSONObject("data").getJSONArray("orders").length());
        JSONObject changed = call(web, "2", "POST", "/v1/unified/admin/action", "{\"order_id\":2,\"status\":\"Готов\"}");
        assertEquals("Готов", changed.getJSONObject("data").getJSONObject("order").getString("status"));
        assertEquals("Заказ не найден", call(web, "3", "POST", "/v1/unified/admin/action", "{\"order_id\":99,\"status\":\"Готов\"}").getString("error"));
        assertEquals("Request not allowed", call(web, "4", "GET", "/v1/unified/orders/1", "").getString("error"));
        controller.pause().stop().destroy();
    }

    @Test public void nonAdminIsSentBack() throws Exception {
        Stub.signIn("manager", false);
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        assertTrue(Stub.find(controller.get().getWindow().getDecorView(), WebView.class).isEmpty());
    }
}
