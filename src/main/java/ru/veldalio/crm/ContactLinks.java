/*
 * Normalizes a phone string to bare digits and builds WhatsApp and Telegram links from it; when
 * digits returns empty, both link builders also return empty.
 */
package ru.veldalio.crm;

final class ContactLinks {
    static String digits(String phone) {
        String p = phone == null ? "" : phone.trim();
        if (p.isEmpty() || !p.matches("[+0-9()\\s.\\-]+")) return "";
        String d = p.replaceAll("[^0-9]", "");
        // An 11-digit number starting with 8 gets 7 instead, e.g. 89123456789 becomes 79123456789.
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        return d.length() < 7 || d.length() > 15 || d.startsWith("0") ? "" : d;
    }

    static String whatsapp(String phone) {
        String d = digits(phone);
        return d.isEmpty() ? "" : "https://wa.me/" + d;
    }

    static String telegram(String phone) {
        String d = digits(phone);
        return d.isEmpty() ? "" : "https://t.me/+" + d;
    }
}
