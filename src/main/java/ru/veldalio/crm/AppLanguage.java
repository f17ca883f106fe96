/*
 * The app's two languages: English when the device language is English, Russian otherwise. t gives
 * the English text of each Russian string that the app shows.
 */
package ru.veldalio.crm;

import java.util.Locale;

final class AppLanguage {
    private AppLanguage() {}

    static boolean isEnglish() { return "en".equals(Locale.getDefault().getLanguage()); }

    static String code() { return isEnglish() ? "en" : "ru"; }

    static String t(String russian) {
        if (!isEnglish()) return russian;
        switch (russian) {
            case "‹  Управление · Вернуться": return "‹  Admin · Back";
            case "Недопустимый запрос": return "Request not allowed";
            case "Ошибка запроса": return "Request failed";
            case "Уведомления": return "Notifications";
            case "Проверка уведомлений": return "Checking for notifications";
            case "Логин": return "Login";
            case "Пароль": return "Password";
            case "Запомнить меня": return "Remember me";
            case "Войти": return "Sign in";
            case "Управление": return "Admin";
            case "Вопрос ассистенту": return "Question for the assistant";
            case "Спросить": return "Ask";
            case "Открыть изображение": return "Open image";
            case "Заказ №": return "Order #";
            case "Статус: ": return "Status: ";
            case "Написать в ": return "Message on ";
            case "Нет приложения для этой ссылки": return "No app can open this link";
            default: return russian;
        }
    }
}
