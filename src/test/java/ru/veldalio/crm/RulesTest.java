/*
 * Unit tests for the app's local rules: parsing deep links, building messenger links from phone
 * numbers, cleaning AI answers, rendering markdown into views, checking banner URLs, and moving
 * the zoomable image under touch. touch builds multi-pointer MotionEvents and matrix reads the
 * image transform back, so the zoom test asserts on raw matrix values.
 */
package ru.veldalio.crm;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Returns null when AppLink rejects the URL, otherwise the parsed order id, which is 0 for a
     * link without an order.
     */
    private static Integer order(String url) { AppLink.Target target = AppLink.parse(url); return target == null ? null : target.orderId; }

    @Test public void appLinkAcceptsOnlyAppPathsOfItsHosts() {
        assertEquals(Integer.valueOf(0), order("https://gateway.example/app/"));
        assertEquals(Integer.valueOf(0), order("https://portal.example"));
        // Scheme and host match case-insensitively, and a trailing slash after the id is accepted.
        assertEquals(Integer.valueOf(42), order("HTTP://Gateway.Example/app/orders/42/"));
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), order("https://gateway.example/app/orders/2147483647"));
        // Integer.MAX_VALUE parses but one more overflows and is rejected. Leading zeros, explicit
        // ports, queries, fragments, /app on the portal host, other schemes or hosts, non-URLs and
        // null are all refused.
        for (String bad : new String[]{"https://gateway.example/app/orders/2147483648", "https://gateway.example/app/orders/012", "https://gateway.example:8443/app",
                "https://gateway.example/app?x=1", "https://gateway.example/app#top", "https://portal.example/app", "ftp://gateway.example/app", "https://evil.example/app", "not a url", null})
            assertNull(bad, order(bad));
    }

    @Test public void contactLinksNormalisePhones() {
        // Punctuation and spaces are stripped and a leading 8 becomes 7, so "8 (912) 345-67-89"
        // gives 79123456789. The Telegram link keeps the leading plus.
        assertEquals("https://wa.me/79123456789", ContactLinks.whatsapp("8 (912) 345-67-89"));
        assertEquals("https://t.me/+442079460958", ContactLinks.telegram("+44 20 7946 0958"));
        // Letters, too few digits, a leading zero, sixteen digits and null all yield an empty
        // string instead of a link.
        for (String bad : new String[]{"нет", "123456", "0123456789", "1234567890123456", null}) assertEquals(bad, "", ContactLinks.whatsapp(bad));
    }

    @Test public void answerPresentationRules() {
        // Surrounding spaces are ignored. "Not enough tokens for this request" counts as a quota
        // error but "Not enough tokens left" does not, so sharing the first words is not enough.
        assertTrue(AiAnswerPresentation.isQuotaError(" Недостаточно токенов. "));
        assertTrue(AiAnswerPresentation.isQuotaError("Not enough tokens for this request"));
        assertFalse(AiAnswerPresentation.isQuotaError("Not enough tokens left"));
        assertFalse(AiAnswerPresentation.isQuotaError(null));
        // A line holding only the notice, in Russian or English and with stray spaces, tabs or CR
        // around it, is removed together with its line ending. The newline after "b" stays even
        // though the last line is dropped.
        assertEquals("a\nb\n", AiAnswerPresentation.withoutTokenNotice("a\n  Токены не списаны.\t\r\nb\nNo tokens charged."));
        // A notice embedded in other text on the same line is left alone.
        assertEquals("Note: Токены не списаны.", AiAnswerPresentation.withoutTokenNotice("Note: Токены не списаны."));
    }

    @Test public void markdownBuildsOneViewPerBlock() {
        // The source mixes CRLF and LF and puts bold, inline code and link syntax inside a fenced
        // block, where all of it must stay literal.
        AiMarkdownView view = new AiMarkdownView(RuntimeEnvironment.getApplication(),
                "## Pins\r\n```java\nint x;\nf(**a, **b); `c` [x](https://y.example)\n```\n| a | b |\n|---|:---:|\n| 1 | 2 |\n\n  * see **pin 5** at https://gateway.example/app\n> [docs](https://portal.example)\n---\n#tag");
        assertEquals(8, view.getChildCount());
        TextView heading = (TextView) view.getChildAt(0);
        assertEquals("Pins", heading.getText().toString());
        // The fenced code sits inside a HorizontalScrollView with its markers untouched, and the
        // newline before the closing fence is not kept.
        assertEquals("int x;\nf(**a, **b); `c` [x](https://y.example)", ((TextView) ((HorizontalScrollView) view.getChildAt(1)).getChildAt(0)).getText().toString());
        // Header plus one body row make two rows; the |---|:---:| alignment line does not become a
        // row.
        assertEquals(2, ((TableLayout) ((HorizontalScrollView) view.getChildAt(2)).getChildAt(0)).getChildCount());
        // Child 4 is the indented bullet, rendered with a "• " prefix.
        Spanned bullet = (Spanned) ((TextView) view.getChildAt(4)).getText();
        assertTrue(heading.getTextSize() > ((TextView) view.getChildAt(4)).getTextSize());
        assertEquals("• see pin 5 at https://gateway.example/app", bullet.toString());
        // The bold markers vanish and leave exactly one StyleSpan, while the bare URL becomes a
        // URLSpan.
        assertEquals(1, bullet.getSpans(0, bullet.length(), StyleSpan.class).length);
        assertEquals("https://gateway.example/app", bullet.getSpans(0, bullet.length(), URLSpan.class)[0].getURL());
        // The quote marker and the link brackets are stripped, leaving "docs" linked to its
        // target.
        Spanned quote = (Spanned) ((TextView) view.getChildAt(5)).getText();
        assertEquals("docs", quote.toString());
        assertEquals("https://portal.example", quote.getSpans(0, 4, URLSpan.class)[0].getURL());
        // "---" stays literal text, and "#tag" with no space after the hash is not treated as a
        // heading.
        assertEquals("---", ((TextView) view.getChildAt(6)).getText().toString());
        assertEquals("#tag", ((TextView) view.getChildAt(7)).getText().toString());
    }

    @Test public void bannerAcceptsOnlyPlainHttps() {
        assertTrue(HomeBanner.validHttps("https://banner-api.example/banner.png"));
        // A fragment is allowed only when the second argument is true; the same URL without the
        // flag is rejected below.
        assertTrue(HomeBanner.validHttps("https://gateway.example/app#promo", true));
        for (String bad : new String[]{"https://gateway.example/app#promo", "http://banner-api.example/a.png", "https://user@banner-api.example/a.png", "https:///a.png", null})
            assertFalse(String.valueOf(bad), HomeBanner.validHttps(bad));
    }

    /**
     * Each x,y pair becomes one pointer, with ids 0..n-1 in order. The action is passed through
     * unchanged, so the caller must encode any pointer-index bits.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) { ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; at[i] = new MotionEvent.PointerCoords(); at[i].x = xy[2 * i]; at[i].y = xy[2 * i + 1]; }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * getValues fills the 3x3 matrix row-major, so the first six values are scaleX, skewX, transX,
     * skewY, scaleY and transY.
     */
    private static float[] matrix(AiZoomImageView view) { float[] values = new float[9]; view.getImageMatrix().getValues(values); return values; }

    @Test public void zoomImageFitsPinchesAndPansWithinEdges() {
        AiZoomImageView view = new AiZoomImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 400, 400);
        // A 100x50 bitmap in a 400x400 view fits at min(400/100, 400/50) = 4, making it 400x200.
        // Centring it vertically gives translateY = (400 - 200) / 2 = 100.
        assertArrayEquals(new float[]{4, 0, 0, 0, 4, 100}, java.util.Arrays.copyOf(matrix(view), 6), 0.01f);
        // Unzoomed, a pan keeps the image centred.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 260, 260));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 260, 260));
        assertArrayEquals(new float[]{4, 0, 0, 0, 4, 100}, java.util.Arrays.copyOf(matrix(view), 6), 0.01f);
        // A wide pinch zooms in, but never past 8x the fitted size.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 200));
        // Pointer index 1 goes down with the two fingers 100 px apart.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 250, 200));
        // After 20 steps the fingers sit at -50 and 450, a 500 px spread. The check accepts any
        // zoom above the fitted 4 up to 8 × 4 = 32, plus a small tolerance.
        for (int step = 1; step <= 20; step++) view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150 - 10 * step, 200, 250 + 10 * step, 200));
        float scale = matrix(view)[Matrix.MSCALE_X];
        assertTrue("scale " + scale, scale > 4.5f && scale <= 32.01f);
        // Lifting the first finger, the second pans on from where it is.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, -50, 200, 450, 200));
        float left = matrix(view)[Matrix.MTRANS_X];
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 440, 200));
        // Moving that finger from 450 to 440 shifts translateX by exactly -10, so the image does
        // not jump when the tracked pointer changes.
        assertEquals(left - 10, matrix(view)[Matrix.MTRANS_X], 0.01f);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 440, 200));
        // Panned far right, the zoomed image's left edge stops at the view's left edge.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 200));
        // Because the zoomed image is wider than the view, a huge drag to the right clamps
        // translateX at 0.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 200));
        assertEquals(0f, matrix(view)[Matrix.MTRANS_X], 0.01f);
    }
}
