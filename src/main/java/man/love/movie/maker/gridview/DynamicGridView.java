/*
 * Adds dragging to a GridView: startEditMode snapshots a visible cell into a bitmap, hides the
 * real cell and starts following the finger. onTouchEvent records every finger-down point, and in
 * edit mode reports each change of the cell under the finger to the listener. dispatchDraw paints
 * the snapshot at the finger after the grid, and lifting or cancelling the gesture ends edit mode
 * and shows the cell again. startEditMode must be called during a gesture, since it uses the last
 * finger-down point to place the snapshot.
 */
package man.love.movie.maker.gridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * Grid whose cells can be picked up and dragged over other cells. The view only reports the
 * positions; the listener moves the items.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDragListener dragListener;
    private boolean editMode = false;
    /**
     * Position currently reported as holding the dragged item; updated on every reported move.
     */
    private int draggedPosition = INVALID_POSITION;
    /**
     * The real cell made invisible during the drag, kept so stopEditMode can show it again.
     */
    private View hiddenCell;
    /**
     * Snapshot of the picked cell, drawn under the finger while dragging.
     */
    private Bitmap dragBitmap;

    // Finger position of the last ACTION_DOWN, and the current one while dragging.
    private float downX;
    private float downY;
    private float touchX;
    private float touchY;
    // Finger offset inside the picked-up cell.
    private float offsetX;
    private float offsetY;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDragListener(OnDragListener listener) {
        this.dragListener = listener;
    }

    public void startEditMode(int position) {
        // getChildAt counts from the first visible row, so a cell scrolled off screen gives null
        // and the drag does not start.
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null) {
            return;
        }
        // Each side is at least 1 because createBitmap rejects a zero width or height, as for a
        // cell not yet laid out.
        dragBitmap = Bitmap.createBitmap(Math.max(1, cell.getWidth()), Math.max(1, cell.getHeight()),
                Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(dragBitmap));

        // Finger down at (130, 260) on a cell whose top-left is (100, 200) gives an offset of (30,
        // 60), which keeps the snapshot under the same spot of the finger.
        offsetX = downX - cell.getLeft();
        offsetY = downY - cell.getTop();
        touchX = downX;
        touchY = downY;

        // The real cell is hidden so only the moving snapshot is seen.
        cell.setVisibility(View.INVISIBLE);
        hiddenCell = cell;
        draggedPosition = position;
        editMode = true;
        invalidate();

        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        editMode = false;
        draggedPosition = INVALID_POSITION;
        if (hiddenCell != null) {
            hiddenCell.setVisibility(View.VISIBLE);
            hiddenCell = null;
        }
        dragBitmap = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Recorded even outside edit mode, since startEditMode reads it when a drag begins.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        if (!editMode) {
            // Outside a drag the grid scrolls and clicks as usual.
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchX = ev.getX();
                touchY = ev.getY();
                invalidate();
                // pointToPosition gives INVALID_POSITION between or outside cells, and such moves
                // report nothing.
                int position = pointToPosition((int) touchX, (int) touchY);
                if (position != INVALID_POSITION && position != draggedPosition) {
                    int oldPosition = draggedPosition;
                    // Updated first so the same move is not reported again.
                    draggedPosition = position;
                    if (dragListener != null) {
                        dragListener.onDragPositionsChanged(oldPosition, position);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling always ends the drag and shows the hidden cell again.
                stopEditMode();
                break;
            default:
                break;
        }
        // Every event is consumed while dragging, so the grid neither scrolls nor clicks.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (editMode && dragBitmap != null) {
            // With the offset of (30, 60), a finger at (400, 500) draws the snapshot's top-left at
            // (370, 440).
            canvas.drawBitmap(dragBitmap, touchX - offsetX, touchY - offsetY, null);
        }
    }
}
