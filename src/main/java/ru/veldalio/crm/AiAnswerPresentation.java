/*
 * Recognises out-of-tokens error messages and removes "no tokens charged" notice lines from answer
 * text, in Russian or English.
 */
package ru.veldalio.crm;

/** Presentation helpers for AI answer text. */
final class AiAnswerPresentation {
    private AiAnswerPresentation() {}

    static boolean isQuotaError(String message) {
        if (message == null) return false;
        String value = message.trim();
        // Only one trailing period is dropped, so "Not enough tokens." matches but "Not enough
        // tokens left" does not.
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        return value.equals("Недостаточно токенов")
            || value.equals("Недостаточно токенов для этого запроса")
            || value.equals("Not enough tokens")
            || value.equals("Not enough tokens for this request");
    }

    static String withoutTokenNotice(String text) {
        // Removes only whole lines that consist of the notice, with optional spaces or tabs, along
        // with their line break; null becomes "".
        return text == null ? "" : text.replaceAll("(?m)^[\\t ]*(?:Токены не списаны\\.|No tokens were charged\\.|No tokens charged\\.)[\\t ]*(?:\\r?\\n|$)", "");
    }
}
