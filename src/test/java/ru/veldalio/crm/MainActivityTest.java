package ru.veldalio.crm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static View content(ActivityController<MainActivity> controller) { return controller.get().findViewById(android.R.id.content); }
    private static LinearLayout root(ActivityController<MainActivity> controller) { return (LinearLayout) Stub.find(content(controller), ScrollView.class).get(0).getChildAt(0); }

    @Test public void signInShowsServerErrorThenRemembersSession() throws Exception {
        Stub.signIn("", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<EditText> fields = Stub.find(content(controller), EditText.class);
        fields.get(0).setText("manager"); fields.get(1).setText("wrong");
        Button enter = Stub.withText(content(controller), Button.class, "Sign in");
        enter.performClick();
        Stub.waitFor(enter::isEnabled);
        assertEquals("Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
        fields.get(1).setText("manager-pass");
        Stub.find(content(controller), CheckBox.class).get(0).setChecked(true);
        enter.performClick();
        Stub.waitFor(() -> Stub.withText(content(controller), Button.class, "Ask") != null);
        assertTrue(new SessionStore(controller.get()).hasPersistentSession());
        assertEquals(NotificationService.class.getName(), shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());
        assertNull("no admin button for a manager", Stub.withText(content(controller), Button.class, "Admin"));
        controller.pause().stop().destroy();
    }

    /**
     * Attaches the window before onResume: on a device both happen in one main-thread step, while
     * setup() runs the main looper between them, so a quick banner load could find its view detached.
     */
    private static ActivityController<MainActivity> shown() { return Robolectric.buildActivity(MainActivity.class).create().start().visible().resume(); }

    @Test public void bannerShowsOpensBrowserAndReusesCachedBitmap() throws Exception {
        Stub.signIn("manager", false);
        ActivityController<MainActivity> first = shown();
        ImageView banner = (ImageView) root(first).getChildAt(0);
        Stub.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Spring sale", banner.getContentDescription());
        Bitmap bitmap = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        assertEquals(400, bitmap.getWidth());
        banner.performClick();
        assertEquals(Uri.parse("https://gateway.example/app"), shadowOf(first.get()).getNextStartedActivity().getData());
        assertNull("no notifications without a remembered session", shadowOf(first.get()).getNextStartedService());
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = shown();
        ImageView again = (ImageView) root(second).getChildAt(0);
        Stub.waitFor(() -> again.getVisibility() == View.VISIBLE);
        assertSame(bitmap, ((BitmapDrawable) again.getDrawable()).getBitmap());
        second.pause().stop().destroy();
    }

    @Test public void answerShowsMarkdownWithoutNoticeZoomableImageAndRating() throws Exception {
        Stub.signIn("admin", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Stub.withText(content(controller), Button.class, "Admin").performClick();
        assertEquals(AdminActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        Stub.find(content(controller), EditText.class).get(0).setText("Распиновка разъёма X1");
        Button ask = Stub.withText(content(controller), Button.class, "Ask");
        for (int round = 0; round < 2; round++) { ask.performClick(); Stub.waitFor(ask::isEnabled); }
        List<AiMarkdownView> answers = Stub.find(content(controller), AiMarkdownView.class);
        assertEquals(2, answers.size());
        // The second answer of the same question is free and carries the notice, which is removed.
        for (TextView line : Stub.find(answers.get(0), TextView.class)) assertFalse(line.getText().toString().contains("Токены не списаны"));
        assertNotNull(Stub.withText(answers.get(0), TextView.class, "Ответ"));
        LinearLayout item = (LinearLayout) answers.get(0).getParent();
        assertNotNull(Stub.withText(item, Button.class, "👍"));
        ImageView thumb = (ImageView) item.getChildAt(1);
        thumb.performClick();
        AiZoomImageView zoom = Stub.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AiZoomImageView.class).get(0);
        assertEquals(240, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth());
        controller.pause().stop().destroy();
    }

    @Test public void quotaErrorDisablesAskAndStays() throws Exception {
        Stub.signIn("trial", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Stub.find(content(controller), EditText.class).get(0).setText("Сколько стоит?");
        Button ask = Stub.withText(content(controller), Button.class, "Ask");
        ask.performClick();
        Stub.waitFor(() -> Stub.withText(content(controller), TextView.class, "Недостаточно токенов") != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ask.isEnabled());
        assertNull(ShadowToast.getLatestToast());
        // An empty question is another error: a toast, and Ask comes back.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        Button again = Stub.withText(content(other), Button.class, "Ask");
        again.performClick();
        Stub.waitFor(again::isEnabled);
        assertEquals("Пустой вопрос", ShadowToast.getTextOfLatestToast());
    }

    @Test public void orderLinkShowsOrderWithContactButtons() throws Exception {
        Stub.signIn("manager", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gateway.example/app/orders/2"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        Stub.waitFor(() -> Stub.withText(content(controller), Button.class, "Message on Telegram") != null);
        Stub.withText(content(controller), Button.class, "Message on WhatsApp").performClick();
        assertEquals(Uri.parse("https://wa.me/442079460958"), shadowOf(controller.get()).getNextStartedActivity().getData());
        // Order 3 has no usable phone: the order shows without contact buttons.
        ActivityController<MainActivity> none = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://gateway.example/app/orders/3"))).setup();
        Stub.waitFor(() -> Stub.find(content(none), TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith("Order #3")));
        assertNull(Stub.withText(content(none), Button.class, "Message on WhatsApp"));
    }
}
