// Stand-in for the support library's android.support.v7.widget.helper.ItemTouchHelper (recyclerview-v7):
// swipe-to-dismiss for RecyclerView rows. A horizontal drag on a row, in a direction the callback allows,
// moves the row with the finger (the callback's onChildDraw); let go past half the row's width and the
// callback's onSwiped gets the row and the direction, otherwise the row goes back. Rows are not reordered
// by dragging (the project asks for none).
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int ACTION_STATE_SWIPE = 1;

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;
    private float downX;
    private float downY;
    private RecyclerView.ViewHolder touched;
    private RecyclerView.ViewHolder swiping;
    private float swipeX;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                View row = recyclerView.findChildViewUnder(downX, downY);
                touched = row == null ? null : recyclerView.getChildViewHolder(row);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (touched == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                        && (callback.getSwipeDirs(recyclerView, touched) & (dx > 0 ? RIGHT : LEFT)) != 0) {
                    swiping = touched;
                    follow(event);
                    return true;
                }
                return false;
            default:
                touched = null;
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (swiping == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                follow(event);
                break;
            case MotionEvent.ACTION_UP:
                follow(event);
                // A fling shorter than half the row leaves it in place here; the support library
                // also dismisses a row flung fast enough.
                finish(Math.abs(swipeX) > swiping.itemView.getWidth() / 2f);
                break;
            case MotionEvent.ACTION_CANCEL:
                finish(false);
                break;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        if (swiping != null) {
            callback.onChildDraw(canvas, parent, swiping, swipeX, 0f, ACTION_STATE_SWIPE, true);
        }
    }

    /**
     * The swiped row follows the finger, only in the directions the callback allows.
     */
    private void follow(MotionEvent event) {
        swipeX = event.getX() - downX;
        int allowed = callback.getSwipeDirs(recyclerView, swiping);
        if ((swipeX > 0 && (allowed & RIGHT) == 0) || (swipeX < 0 && (allowed & LEFT) == 0)) {
            swipeX = 0f;
        }
        recyclerView.invalidate();
    }

    private void finish(boolean swiped) {
        RecyclerView.ViewHolder row = swiping;
        int direction = swipeX > 0 ? RIGHT : LEFT;
        swiping = null;
        touched = null;
        swipeX = 0f;
        // The row jumps straight back here, even when swiped; the support library animates it off
        // screen or back into place.
        callback.clearView(recyclerView, row);
        recyclerView.invalidate();
        if (swiped) {
            callback.onSwiped(row, direction);
        }
    }

    public static abstract class Callback {

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /**
         * The directions (LEFT, RIGHT) the row may be swiped in.
         */
        public abstract int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /**
         * Draws the row moved by dX, dY while it is swiped.
         */
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }

        /**
         * Puts the row back in place once the gesture ends.
         */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0f);
            viewHolder.itemView.setTranslationY(0f);
        }
    }

    public static abstract class SimpleCallback extends Callback {

        private final int swipeDirs;

        /**
         * @param dragDirs directions rows may be dragged in to reorder them; this stand-in offers no
         *                 reordering, so only 0 is meaningful
         * @param swipeDirs directions (LEFT, RIGHT) rows may be swiped in
         */
        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.swipeDirs = swipeDirs;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return swipeDirs;
        }
    }
}
