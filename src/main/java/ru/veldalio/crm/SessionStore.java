/*
 * Holds the token and role from sign-in. A remembered session goes to SharedPreferences and
 * survives restarts; any other lives in memory for this process only.
 */
package ru.veldalio.crm;

import android.content.Context;
import android.content.SharedPreferences;

final class SessionStore {
    /** The session of this process; null until a sign-in in this process. */
    private static String memoryToken, memoryRole;
    private final SharedPreferences prefs;

    SessionStore(Context context) { prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    void save(String token, String role, boolean remember) {
        memoryToken = token; memoryRole = role;
        // A session that is not remembered also drops any remembered one.
        if (remember) prefs.edit().putString("token", token).putString("role", role).apply(); else prefs.edit().clear().apply();
    }

    String token() { return memoryToken != null ? memoryToken : prefs.getString("token", ""); }
    String role() { return memoryRole != null ? memoryRole : prefs.getString("role", ""); }
    boolean hasPersistentSession() { return !prefs.getString("token", "").isEmpty(); }
}
