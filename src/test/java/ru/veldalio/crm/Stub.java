/* Test helpers: sign-in against the stub server, waiting on background work, finding views. */
package ru.veldalio.crm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

final class Stub {
    /** Signs in through ApiClient as the app does; an empty login signs out. */
    static ApiClient signIn(String login, boolean remember) throws Exception {
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        session.save("", "", false);
        ApiClient api = new ApiClient(session);
        if (login.isEmpty()) return api;
        JSONObject reply = api.request("POST", "/v1/unified/auth/login", new JSONObject().put("login", login).put("password", login + "-pass"));
        session.save(reply.getString("token"), reply.getString("role"), remember);
        return api;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static <T extends TextView> T withText(View root, Class<T> type, String text) {
        for (T view : find(root, type)) if (view.getText().toString().equals(text)) return view;
        return null;
    }
}
