// Stand-in for the stickers library's SingleFingerView: a full-size overlay that draws one sticker,
// moved by dragging it with one finger and turned/scaled about its centre by a push handle at its
// bottom-right corner.
package com.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SingleFingerView extends View {

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_PUSH = 2;

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final float minSize;

    private Drawable drawable;
    private boolean placePending;
    private boolean pushVisible;

    // Sticker state in view coordinates: centre, unrotated size, angle in degrees (clockwise).
    private float centerX;
    private float centerY;
    private float stickerWidth;
    private float stickerHeight;
    private float angle;

    // Touch state.
    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;
    private float startAngle;
    private float startWidth;
    private float startHeight;
    private double startTouchAngle;
    private double startTouchDistance;

    public SingleFingerView(Context context) {
        this(context, null);
    }

    public SingleFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        minSize = 24 * density;
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.WHITE);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (getWidth() > 0 && getHeight() > 0) {
            placeSticker();
        } else {
            placePending = true;   // sized in onSizeChanged
        }
        invalidate();
    }

    public Drawable getBitmapDrawable() {
        return drawable;
    }

    public void showPushView() {
        pushVisible = true;
        invalidate();
    }

    public void hidePushView() {
        pushVisible = false;
        invalidate();
    }

    /** Left edge of the rotated sticker's bounding box. */
    public float getImageX() {
        return centerX - boundsWidth() / 2f;
    }

    /** Top edge of the rotated sticker's bounding box. */
    public float getImageY() {
        return centerY - boundsHeight() / 2f;
    }

    /** Unrotated on-screen width. */
    public int getImageWidth() {
        return Math.round(stickerWidth);
    }

    /** Unrotated on-screen height. */
    public int getImageHeight() {
        return Math.round(stickerHeight);
    }

    /** The sticker's angle in degrees; the View itself is never rotated. */
    @Override
    public float getRotation() {
        return angle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (placePending && w > 0 && h > 0) {
            placeSticker();
        }
    }

    /** Centres the sticker at a third of the view's width, keeping the drawable's aspect ratio. */
    private void placeSticker() {
        placePending = false;
        stickerWidth = getWidth() / 3f;
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            stickerHeight = stickerWidth * intrinsicHeight / intrinsicWidth;
        } else {
            stickerHeight = stickerWidth;
        }
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
        angle = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null || placePending) {
            return;
        }

        canvas.save();
        canvas.rotate(angle, centerX, centerY);
        drawable.setBounds(
                Math.round(centerX - stickerWidth / 2f), Math.round(centerY - stickerHeight / 2f),
                Math.round(centerX + stickerWidth / 2f), Math.round(centerY + stickerHeight / 2f));
        drawable.draw(canvas);
        canvas.restore();

        if (pushVisible) {
            float[] handle = handlePoint();
            canvas.drawCircle(handle[0], handle[1], handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawable == null || placePending) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (pushVisible && isOnHandle(x, y)) {
                    mode = MODE_PUSH;
                    startAngle = angle;
                    startWidth = stickerWidth;
                    startHeight = stickerHeight;
                    startTouchAngle = Math.atan2(y - centerY, x - centerX);
                    startTouchDistance = Math.hypot(x - centerX, y - centerY);
                } else if (isOnSticker(x, y)) {
                    mode = MODE_DRAG;
                    lastX = x;
                    lastY = y;
                } else {
                    // Not ours: lets the touch reach the views below, such as other stickers.
                    return false;
                }
                // Keeps a scrolling parent from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    centerX += x - lastX;
                    centerY += y - lastY;
                    lastX = x;
                    lastY = y;
                    invalidate();
                } else if (mode == MODE_PUSH) {
                    push(x, y);
                    invalidate();
                }
                return mode != MODE_NONE;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = mode != MODE_NONE;
                mode = MODE_NONE;
                return handled;

            default:
                return mode != MODE_NONE;
        }
    }

    /** Turns and scales the sticker so that its corner handle follows the finger. */
    private void push(float x, float y) {
        double touchAngle = Math.atan2(y - centerY, x - centerX);
        angle = (startAngle + (float) Math.toDegrees(touchAngle - startTouchAngle)) % 360f;

        float scale = (float) (Math.hypot(x - centerX, y - centerY) / startTouchDistance);
        // Keeps the shorter side from shrinking below minSize (or its starting size, if smaller).
        float minScale = Math.min(1f, minSize / Math.min(startWidth, startHeight));
        if (scale < minScale) {
            scale = minScale;
        }
        stickerWidth = startWidth * scale;
        stickerHeight = startHeight * scale;
    }

    private boolean isOnHandle(float x, float y) {
        float[] handle = handlePoint();
        // A little larger than the drawn circle, to be easy to hit.
        return Math.hypot(x - handle[0], y - handle[1]) <= handleRadius * 2;
    }

    private boolean isOnSticker(float x, float y) {
        // Turns the point back by the sticker's angle, then tests the unrotated rectangle.
        double radians = Math.toRadians(-angle);
        double dx = x - centerX;
        double dy = y - centerY;
        double localX = dx * Math.cos(radians) - dy * Math.sin(radians);
        double localY = dx * Math.sin(radians) + dy * Math.cos(radians);
        return Math.abs(localX) <= stickerWidth / 2f && Math.abs(localY) <= stickerHeight / 2f;
    }

    /** The sticker's bottom-right corner after rotation. */
    private float[] handlePoint() {
        double radians = Math.toRadians(angle);
        double dx = stickerWidth / 2f;
        double dy = stickerHeight / 2f;
        float x = (float) (centerX + dx * Math.cos(radians) - dy * Math.sin(radians));
        float y = (float) (centerY + dx * Math.sin(radians) + dy * Math.cos(radians));
        return new float[] {x, y};
    }

    private float boundsWidth() {
        double radians = Math.toRadians(angle);
        return (float) (Math.abs(stickerWidth * Math.cos(radians)) + Math.abs(stickerHeight * Math.sin(radians)));
    }

    private float boundsHeight() {
        double radians = Math.toRadians(angle);
        return (float) (Math.abs(stickerWidth * Math.sin(radians)) + Math.abs(stickerHeight * Math.cos(radians)));
    }
}
