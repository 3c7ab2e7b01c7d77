/*
 * Draws a custom range picker: a grey bar, a highlighted part between two round thumbs, and an
 * optional marker for the playing position. All positions are ints from 0 to maxValue, mapped
 * linearly to the bar between the left and right padding. A touch grabs the nearer thumb, moves
 * only that thumb, keeps left at or below right, and calls the listener on every change. Setting
 * the slice as blocked ignores new grabs and freezes a thumb already held.
 */
package man.love.movie.maker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar over 0..max milliseconds. The range between the left and the right thumb is
 * highlighted, and a marker can show the playing position.
 */
public class VideoSliceSeekBar extends View {

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    /**
     * Which thumb the current gesture holds; THUMB_NONE when none.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_LEFT = 1;
    private static final int THUMB_RIGHT = 2;

    private int maxValue = 100;
    private int leftProgress = 0;
    private int rightProgress = 100;
    private int playingProgress = 0;
    private boolean showPlayingMarker = false;
    /**
     * While true, a new touch grabs nothing and a held thumb stops moving.
     */
    private boolean sliceBlocked = false;
    private int selectedThumb = THUMB_NONE;
    private SeekBarChangeListener listener;

    private float thumbRadius;
    /**
     * How far from a thumb's centre, in pixels, a touch still grabs it; larger than the thumb
     * radius to ease grabbing.
     */
    private float thumbReach;
    private float barHeight;
    private float markerWidth;

    private Paint barPaint;
    private Paint rangePaint;
    private Paint thumbPaint;
    private Paint thumbStrokePaint;
    private Paint markerPaint;

    public VideoSliceSeekBar(Context context) {
        super(context);
        init(context);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        // At density 2 the thumbs have a 20 px radius and can be grabbed from 48 px away.
        thumbReach = 24 * density;
        barHeight = 4 * density;
        markerWidth = 2 * density;

        int rangeColor = Color.parseColor("#FF4081");

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.parseColor("#BDBDBD"));

        rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rangePaint.setColor(rangeColor);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.WHITE);

        thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbStrokePaint.setColor(rangeColor);
        thumbStrokePaint.setStyle(Paint.Style.STROKE);
        thumbStrokePaint.setStrokeWidth(2 * density);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(Color.parseColor("#212121"));
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Shrinking the maximum pulls the right thumb in and then the left: with left 80 and right
        // 90, setMaxValue(50) gives 50 and 50.
        if (rightProgress > maxValue) {
            rightProgress = maxValue;
        }
        if (leftProgress > rightProgress) {
            leftProgress = rightProgress;
        }
        invalidate();
    }

    public void setLeftProgress(int progress) {
        // Clamped only to 0..maxValue, not to the right thumb, so callers keep left at or below
        // right themselves.
        leftProgress = clamp(progress, 0, maxValue);
        // Setting a thumb from code also calls the listener.
        notifyListener();
        invalidate();
    }

    public void setRightProgress(int progress) {
        rightProgress = clamp(progress, 0, maxValue);
        notifyListener();
        invalidate();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public int getSelectedThumb() {
        return selectedThumb;
    }

    public void videoPlayingProgress(int progress) {
        playingProgress = progress;
        // The marker stays visible until removeVideoStatusThumb is called.
        showPlayingMarker = true;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        showPlayingMarker = false;
        invalidate();
    }

    public void setSliceBlocked(boolean blocked) {
        sliceBlocked = blocked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float start = barStart();
        float end = barEnd();
        // Vertical centre of the area inside the top and bottom padding.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float leftX = progressToX(leftProgress);
        float rightX = progressToX(rightProgress);

        // Bar, range, marker and thumbs are drawn in that order, so the thumbs sit on top.
        canvas.drawRect(start, cy - barHeight / 2, end, cy + barHeight / 2, barPaint);
        canvas.drawRect(leftX, cy - barHeight / 2, rightX, cy + barHeight / 2, rangePaint);

        if (showPlayingMarker) {
            // The marker is clamped to the bar, so a progress past maxValue draws at the right
            // end.
            float x = progressToX(clamp(playingProgress, 0, maxValue));
            canvas.drawRect(x - markerWidth / 2, cy - thumbRadius, x + markerWidth / 2,
                    cy + thumbRadius, markerPaint);
        }

        canvas.drawCircle(leftX, cy, thumbRadius, thumbPaint);
        // Each thumb is a filled white circle with a stroked outline in the range colour.
        canvas.drawCircle(leftX, cy, thumbRadius, thumbStrokePaint);
        canvas.drawCircle(rightX, cy, thumbRadius, thumbPaint);
        canvas.drawCircle(rightX, cy, thumbRadius, thumbStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on finger-down means the view gets no more events of this
                // gesture.
                if (sliceBlocked) {
                    return false;
                }
                selectedThumb = pickThumb(x);
                if (selectedThumb == THUMB_NONE) {
                    return false;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selectedThumb == THUMB_NONE || sliceBlocked) {
                    // A thumb already held while blocked still consumes the moves, but neither
                    // thumb moves.
                    return selectedThumb != THUMB_NONE;
                }
                int progress = xToProgress(x);
                if (selectedThumb == THUMB_LEFT) {
                    // Left stays within 0..right and right within left..max, so the thumbs never
                    // cross while dragged.
                    leftProgress = clamp(progress, 0, rightProgress);
                } else {
                    rightProgress = clamp(progress, leftProgress, maxValue);
                }
                notifyListener();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = selectedThumb != THUMB_NONE;
                selectedThumb = THUMB_NONE;
                invalidate();
                // The gesture is consumed only if it was dragging a thumb.
                return wasDragging;
            default:
                return super.onTouchEvent(event);
        }
    }

    // Nearer thumb within reach; when both thumbs sit on the same spot, the one that can move.
    private int pickThumb(float x) {
        float leftX = progressToX(leftProgress);
        float rightX = progressToX(rightProgress);
        float leftDist = Math.abs(x - leftX);
        float rightDist = Math.abs(x - rightX);
        // A touch farther than thumbReach from both thumbs grabs nothing.
        if (leftDist > thumbReach && rightDist > thumbReach) {
            return THUMB_NONE;
        }
        if (leftDist < rightDist) {
            return THUMB_LEFT;
        }
        if (rightDist < leftDist) {
            return THUMB_RIGHT;
        }
        // With both thumbs at maxValue the right one cannot move further, so the left is chosen;
        // with both at 0 the right is chosen.
        if (leftProgress >= maxValue) {
            return THUMB_LEFT;
        }
        if (rightProgress <= 0) {
            return THUMB_RIGHT;
        }
        // Thumbs on the same spot elsewhere: a touch left of them takes the left thumb, otherwise
        // the right.
        return x < leftX ? THUMB_LEFT : THUMB_RIGHT;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.SeekBarValueChanged(leftProgress, rightProgress);
        }
    }

    private float barStart() {
        return getPaddingLeft();
    }

    private float barEnd() {
        return getWidth() - getPaddingRight();
    }

    private float progressToX(int progress) {
        // A maximum of zero or less puts every value at the bar start and avoids dividing by zero.
        if (maxValue <= 0) {
            return barStart();
        }
        // Linear map: with the bar from 0 to 1000 px and maxValue 60000, progress 15000 is at 250
        // px.
        return barStart() + (barEnd() - barStart()) * progress / (float) maxValue;
    }

    private int xToProgress(float x) {
        float width = barEnd() - barStart();
        if (width <= 0) {
            return 0;
        }
        // The inverse map, rounded: 250 px on that bar gives 15000, and a touch past either end is
        // clamped.
        int progress = Math.round((x - barStart()) / width * maxValue);
        return clamp(progress, 0, maxValue);
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
