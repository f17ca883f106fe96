/*
 * An image view with pinch zoom from 1x to 8x and one-finger panning, both applied to a single
 * matrix. onSizeChanged fits and centres the image and resets zoom. Each gesture step then changes
 * the matrix, and constrain centres the image on any axis where it is smaller than the view, or
 * clamps it where it is larger so no gap shows at an edge.
 */
package ru.veldalio.crm;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class AiZoomImageView extends ImageView {
    private final Matrix transform = new Matrix(); private final ScaleGestureDetector detector;
    /**
     * zoom is the total scale relative to the fitted size; lastX and lastY hold the previous touch
     * point for pan deltas.
     */
    private float zoom = 1f, lastX, lastY;
    AiZoomImageView(Context context) { super(context); setScaleType(ScaleType.MATRIX); detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Clamps the target first and then scales by the ratio around the focus: zoom 7 with
        // factor 1.5 gives next 8 and postScale 8/7.
        @Override public boolean onScale(ScaleGestureDetector detector) { float next = Math.max(1f, Math.min(8f, zoom * detector.getScaleFactor())); transform.postScale(next / zoom, next / zoom, detector.getFocusX(), detector.getFocusY()); zoom = next; constrain(); return true; }
    }); }
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); if (getDrawable() == null || w <= 0 || h <= 0) return;
        // Maps the drawable's intrinsic bounds into the view, keeping aspect ratio and centring.
        transform.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER); zoom = 1f; setImageMatrix(transform); }
    private void constrain() { if (getDrawable() == null) return; RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()); transform.mapRect(bounds); float dx = 0, dy = 0;
        // On an axis where the image is no larger than the view it is centred; otherwise a gapping
        // edge is pulled back. View 1000 wide, image 600 at left 100: dx = 200 - 100 = 100.
        if (bounds.width() <= getWidth()) dx = (getWidth() - bounds.width()) / 2f - bounds.left; else if (bounds.left > 0) dx = -bounds.left; else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
        if (bounds.height() <= getHeight()) dy = (getHeight() - bounds.height()) / 2f - bounds.top; else if (bounds.top > 0) dy = -bounds.top; else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
        transform.postTranslate(dx, dy); setImageMatrix(transform); }
    /**
     * lastX and lastY update on every event, including DOWN, so the first MOVE delta is measured
     * from the touch-down point; moves during a pinch or with several fingers do not pan. When the
     * first finger lifts, they come from the finger that stays.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { detector.onTouchEvent(event); if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !detector.isInProgress() && event.getPointerCount() == 1) { transform.postTranslate(event.getX() - lastX, event.getY() - lastY); constrain(); } int kept = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0; lastX = event.getX(kept); lastY = event.getY(kept); if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick(); return true; }
    @Override public boolean performClick() { super.performClick(); return true; }
}
