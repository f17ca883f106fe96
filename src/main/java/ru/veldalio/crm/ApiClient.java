/*
 * HTTPS JSON client of the shop's server at AppLink.HOST. Every call carries the stored bearer
 * token; a non-2xx reply fails with the reply's error text. The asynchronous calls run one at a
 * time on a background thread and call back on the main thread; close stops that thread.
 */
package ru.veldalio.crm;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ApiClient {
    interface Callback { void onSuccess(JSONObject data); void onError(String message); }

    private final SessionStore session;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    ApiClient(SessionStore session) { this.session = session; }

    boolean adminRole() { return "admin".equals(session.role()); }

    /** Synchronous; AdminActivity calls it on its own worker. */
    JSONObject adminRequest(String method, String endpoint, JSONObject body) throws Exception { return request(method, endpoint, body); }

    void login(String login, String password, Callback callback) { call("POST", "/v1/unified/auth/login", callback, "login", login, "password", password); }
    void ask(String question, Callback callback) { call("POST", "/v1/unified/ai/ask", callback, "question", question); }
    void rateAnswer(int id, int rating, String comment, Callback callback) { call("POST", "/v1/unified/ai/messages/" + id + "/rating", callback, "rating", rating, "comment", comment); }
    void order(int id, Callback callback) { call("GET", "/v1/unified/orders/" + id, callback); }

    void close() { worker.shutdownNow(); }

    /** fields are the body's name and value pairs; none means no body. */
    private void call(String method, String endpoint, Callback callback, Object... fields) {
        worker.execute(() -> {
            try {
                JSONObject body = fields.length == 0 ? null : new JSONObject();
                for (int i = 0; i < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
                JSONObject data = request(method, endpoint, body);
                main.post(() -> callback.onSuccess(data));
            } catch (Exception e) {
                String message = e.getMessage() == null ? AppLanguage.t("Ошибка запроса") : e.getMessage();
                main.post(() -> callback.onError(message));
            }
        });
    }

    /** Synchronous; endpoint starts with "/" and may carry a query. */
    JSONObject request(String method, String endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + AppLink.HOST + endpoint).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            String token = session.token();
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            InputStream input = ok ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (input != null) try (InputStream in = input) { byte[] buffer = new byte[8192]; for (int read; (read = in.read(buffer)) != -1; ) text.write(buffer, 0, read); }
            JSONObject reply = text.size() == 0 ? new JSONObject() : new JSONObject(text.toString("UTF-8"));
            if (!ok) throw new IOException(reply.optString("error", AppLanguage.t("Ошибка запроса")));
            return reply;
        } finally {
            connection.disconnect();
        }
    }
}
