/*
 * Turns a web URL into an in-app target: order id 0 for the app home, or the order number from
 * /app/orders/N; anything else gives null.
 */
package ru.veldalio.crm;

import java.net.URI;
import java.net.URISyntaxException;

final class AppLink {
    static final String HOST = "gateway.example";
    static final String APP_HOST = "portal.example";

    static Target parse(String value) {
        if (value == null || value.length() > 512) return null;
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            // Only http(s) is accepted, and any query or fragment leads to rejection.
            if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath();
            // The raw authority is compared as a whole, so a port or user info fails the match;
            // APP_HOST accepts only an empty or root path.
            if (APP_HOST.equalsIgnoreCase(uri.getRawAuthority())) return "".equals(path) || "/".equals(path) ? new Target(0) : null;
            if (!HOST.equalsIgnoreCase(uri.getRawAuthority())) return null;
            if ("/app".equals(path) || "/app/".equals(path)) return new Target(0);
            // Accepts 1 to 10 digits with no leading zero and an optional trailing slash;
            // 9999999999 passes the pattern but exceeds Integer.MAX_VALUE, so it returns null.
            if (path != null && path.matches("/app/orders/[1-9][0-9]{0,9}/?")) {
                long id = Long.parseLong(path.substring("/app/orders/".length()).replace("/", ""));
                return id <= Integer.MAX_VALUE ? new Target((int) id) : null;
            }
            return null;
        } catch (URISyntaxException | NumberFormatException ignored) { return null; }
    }

    static final class Target { final int orderId; Target(int value) { orderId = value; } }
}
