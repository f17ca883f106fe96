package ru.veldalio.crm;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatRatingTest {
    private ApiClient api;
    private Activity activity;
    private LinearLayout parent;

    @Before public void setUp() throws Exception {
        api = Stub.signIn("admin", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new LinearLayout(activity);
    }

    private Button[] rate(JSONObject answer) {
        ChatRating.add(activity, parent, api, answer);
        LinearLayout row = (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
        return new Button[]{(Button) row.getChildAt(0), (Button) row.getChildAt(1)};
    }

    private JSONObject answer(String question) throws Exception { return api.request("POST", "/v1/unified/ai/ask", new JSONObject().put("question", question)); }

    @Test public void thumbsUpShowsStoredRating() throws Exception {
        Button[] buttons = rate(answer("Как проверить реле?"));
        assertEquals("👍", buttons[0].getText().toString());
        buttons[0].performClick();
        assertFalse(buttons[1].isEnabled());
        Stub.waitFor(buttons[0]::isEnabled);
        assertEquals("✓ 👍", buttons[0].getText().toString());
        assertEquals("👎", buttons[1].getText().toString());
    }

    @Test public void thumbsDownSendsReasonAndComment() throws Exception {
        JSONObject answer = answer("Где датчик скорости?");
        Button[] buttons = rate(answer);
        buttons[1].performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().setItemChecked(2, true);
        Stub.find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("не хватает схемы");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.waitFor(() -> buttons[1].getText().toString().equals("✓ 👎"));
        JSONArray ratings = api.adminRequest("GET", "/v1/unified/admin/data", null).getJSONArray("ratings");
        JSONObject stored = null;
        for (int i = 0; i < ratings.length(); i++) if (ratings.getJSONObject(i).getInt("id") == answer.getInt("assistant_message_id")) stored = ratings.getJSONObject(i);
        assertEquals(-1, stored.getInt("rating"));
        assertEquals("Incomplete answer\nне хватает схемы", stored.getString("comment"));
    }

    @Test public void failedSendKeepsButtonsAsTheyWere() throws Exception {
        Button[] buttons = rate(new JSONObject().put("assistant_message_id", 999999).put("rating", -1));
        buttons[0].performClick();
        Stub.waitFor(buttons[0]::isEnabled);
        assertTrue(buttons[1].isEnabled());
        assertEquals("👍", buttons[0].getText().toString());
        assertEquals("✓ 👎", buttons[1].getText().toString());
        assertEquals("Could not save rating", ShadowToast.getTextOfLatestToast());
    }
}
