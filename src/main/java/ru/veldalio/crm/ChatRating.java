/*
 * Adds thumbs-up and thumbs-down buttons under an assistant message and sends the rating through
 * ApiClient.rateAnswer. Thumbs-down first opens a dialog with a choice of reason and a comment
 * field. Both buttons are disabled while a send is in flight, and afterwards they show the rating
 * the server returns.
 */
package ru.veldalio.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

/** Renders rating buttons for an assistant answer and sends the rating with an optional comment. */
final class ChatRating {
    /**
     * Chooses between the two literals directly instead of going through AppLanguage.t.
     */
    static String tr(String ru, String en) { return AppLanguage.isEnglish() ? en : ru; }

    static void add(Activity activity, LinearLayout parent, ApiClient api, JSONObject message) {
        // Prefers assistant_message_id and falls back to id; no rating row is added when neither
        // is positive.
        int id = message.optInt("assistant_message_id", message.optInt("id", 0)); if (id <= 0) return;
        LinearLayout row = new LinearLayout(activity); Button up = new Button(activity); Button down = new Button(activity); row.addView(up); row.addView(down); parent.addView(row);
        // The initial rating comes from the message; a missing field gives 0, so neither button is
        // checked.
        show(up, down, message.optInt("rating"));
        up.setOnClickListener(v -> send(activity, api, id, 1, "", up, down));
        down.setOnClickListener(v -> {
            String[] reasons = {tr("Ошибка в распиновке", "Incorrect pinout"), tr("Другой автомобиль или блок", "Wrong vehicle or ECU"), tr("Неполный ответ", "Incomplete answer"), tr("Неверная расшифровка", "Incorrect description"), tr("PDF не открывается", "PDF does not open"), tr("Другое", "Other")}; EditText comment = new EditText(activity);
            // Limits the comment to 900 characters.
            comment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(900)}); comment.setHint(tr("Комментарий по желанию", "Optional comment"));
            new AlertDialog.Builder(activity).setTitle(tr("Что не так?", "What went wrong?")).setSingleChoiceItems(reasons, -1, null).setView(comment).setNegativeButton(android.R.string.cancel, null).setPositiveButton(tr("Отправить", "Send"), (dialog, which) -> {
                // Sends the reason and comment joined by a newline and trimmed: only a reason
                // gives "Other", and neither gives "".
                int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition(); String text = ((selected < 0 ? "" : reasons[selected]) + "\n" + comment.getText()).trim(); send(activity, api, id, -1, text, up, down);
            }).show();
        });
    }

    static void show(Button up, Button down, int rating) {
        // A check mark shows the current rating: 1 marks up, -1 marks down, any other value marks
        // neither.
        up.setText((rating == 1 ? "✓ " : "") + "👍"); down.setText((rating == -1 ? "✓ " : "") + "👎"); up.setContentDescription(tr("Полезно", "Helpful")); down.setContentDescription(tr("Не помогло", "Not helpful"));
    }

    static void send(Activity activity, ApiClient api, int id, int rating, String comment, Button up, Button down) {
        // Disabling both buttons keeps a second rating from starting while the first is in flight.
        up.setEnabled(false); down.setEnabled(false);
        api.rateAnswer(id, rating, comment, new ApiClient.Callback() {
            // The buttons show the rating the server returns, not the one that was sent.
            @Override public void onSuccess(JSONObject data) { show(up, down, data.optInt("rating")); up.setEnabled(true); down.setEnabled(true); }
            // On failure the buttons keep their previous text and only a toast reports the
            // failure.
            @Override public void onError(String message) { up.setEnabled(true); down.setEnabled(true); Toast.makeText(activity, tr("Оценка не сохранена", "Could not save rating"), Toast.LENGTH_SHORT).show(); }
        });
    }
}
