// Stand-in for the support library's android.support.v7.widget.RecyclerView (recyclerview-v7): a scrolling
// list of the adapter's items. An inner GridView shows them in as many columns as the layout manager asks;
// view holders are created per view type and bound again as rows scroll into view or the adapter reports a
// change. Item touch listeners (ItemTouchHelper) see touches before the rows; decorations draw behind them.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerView extends FrameLayout {

    private static final int NO_POSITION = -1;

    private final GridView grid;
    private final HashMap<View, ViewHolder> holders = new HashMap<View, ViewHolder>();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private final ArrayList<OnItemTouchListener> itemTouchListeners = new ArrayList<OnItemTouchListener>();
    private OnItemTouchListener activeItemTouchListener;
    private OnTouchListener touchListener;
    private Adapter adapter;
    private ItemListAdapter itemListAdapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        grid = new GridView(context);
        grid.setNumColumns(1);
        // Rows show their own pressed state; a list selector would paint over them.
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLayoutManager(LayoutManager layout) {
        grid.setNumColumns(layout.getSpanCount());
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observable.unregisterObserver(itemListAdapter.changes);
        }
        holders.clear();
        this.adapter = adapter;
        itemListAdapter = null;
        if (adapter != null) {
            itemListAdapter = new ItemListAdapter();
            adapter.observable.registerObserver(itemListAdapter.changes);
        }
        grid.setAdapter(itemListAdapter);
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        invalidate();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.add(listener);
    }

    /**
     * The row shown at the point (in this view's coordinates, the row's translation included), or null.
     */
    public View findChildViewUnder(float x, float y) {
        float gridX = x - grid.getLeft();
        float gridY = y - grid.getTop();
        for (int i = grid.getChildCount() - 1; i >= 0; i--) {
            View child = grid.getChildAt(i);
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            if (gridX >= left && gridX < left + child.getWidth() && gridY >= top && gridY < top + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        return holders.get(child);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return grid.canScrollVertically(direction);
    }

    /**
     * The rows take touches before this view could see them, so the listener is kept here and given
     * every touch first; returning true consumes the touch.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null && isEnabled() && touchListener.onTouch(this, event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        for (OnItemTouchListener listener : itemTouchListeners) {
            if (listener.onInterceptTouchEvent(this, event)) {
                activeItemTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (activeItemTouchListener == null) {
            return super.onTouchEvent(event);
        }
        activeItemTouchListener.onTouchEvent(this, event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activeItemTouchListener = null;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Decorations get the rows' coordinates, so they draw in the grid's space, behind the rows.
        int saved = canvas.save();
        canvas.translate(grid.getLeft(), grid.getTop());
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this);
        }
        canvas.restoreToCount(saved);
        super.dispatchDraw(canvas);
    }

    /**
     * Feeds the grid from the adapter, reusing a row's holder when its view type still fits.
     */
    private class ItemListAdapter extends BaseAdapter {

        final DataSetObserver changes = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        };

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null || holder.itemViewType != viewType) {
                if (holder != null) {
                    holders.remove(convertView);
                }
                holder = adapter.onCreateViewHolder(RecyclerView.this, viewType);
                holder.itemViewType = viewType;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {

        final DataSetObservable observable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Shows the items again from the adapter's current data.
         */
        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }

        /**
         * The item at the position has left the data; the rows after it move up.
         */
        public final void notifyItemRemoved(int position) {
            // The position is ignored and every row is bound again, with no removal animation;
            // RecyclerView updates only the removed item and the rows after it.
            observable.notifyChanged();
        }
    }

    public static abstract class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * The adapter position this holder was last bound to.
         */
        public final int getAdapterPosition() {
            // This stays the last bound position until the row is bound again; RecyclerView gives
            // the new position at once after a change, or NO_POSITION for a removed item.
            return position;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public static abstract class LayoutManager {

        /**
         * Columns the items are laid out in.
         */
        public abstract int getSpanCount();
    }

    /**
     * Only onDraw is offered, without RecyclerView's State argument; the library's ItemDecoration
     * also has onDrawOver and getItemOffsets, and its methods are not abstract.
     */
    public static abstract class ItemDecoration {

        /**
         * Draws behind the rows, in the rows' coordinates.
         */
        public abstract void onDraw(Canvas canvas, RecyclerView parent);
    }

    /**
     * There is no onRequestDisallowInterceptTouchEvent here, unlike the library's
     * OnItemTouchListener.
     */
    public interface OnItemTouchListener {

        /**
         * Sees each touch before the rows; returning true takes the rest of the gesture.
         */
        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent event);
    }
}
