// Replacement for the android-wheel library (kankan.wheel.widget), which no registry serves: a vertical wheel
// of items from an AbstractWheelTextAdapter, the current one in the middle. Dragging turns it (round when cyclic),
// a tap picks the tapped item; listeners hear of each change of the current item. Subclasses may draw the centre
// band and shadows (drawCenterRect, drawShadows when drawShadows is set) and read the view's XML attributes
// (processAttribute, once inflated).
package kankan.wheel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

    protected boolean drawShadows;

    private AbstractWheelTextAdapter viewAdapter;
    private final SparseArray<View> itemViews = new SparseArray<>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private int currentItem;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean isCyclic;
    private boolean isScrollingPerformed;
    private int scrollingOffset;
    private float lastTouchY;
    private float touchDownY;
    private int itemHeight;
    private AttributeSet attrs;
    private Paint centerPaint;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            itemViews.clear();
            invalidate();
        }
    };

    public WheelView(Context context) {
        super(context);
        initData(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.attrs = attrs;
        initData(context);
    }

    protected void initData(Context context) {
        if (centerPaint == null) {
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(Color.GRAY);
            centerPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            int attrId = attrs.getAttributeNameResource(i);
            if (attrId == 0) continue;
            TypedArray values = getContext().obtainStyledAttributes(attrs, new int[]{attrId});
            try {
                processAttribute(attrs.getAttributeName(i), values, 0);
            } finally {
                values.recycle();
            }
        }
    }

    // Called once inflated, for each XML attribute of the view
    protected void processAttribute(String name, TypedArray attribute, int attributeIndex) {
    }

    /**
     * Empty in this stub. The android-wheel WheelView loads its centre drawable and the shadow
     * gradients here before drawing.
     */
    protected void initResourcesIfNecessary() {
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        if (viewAdapter != null) viewAdapter.unregisterDataSetObserver(dataObserver);
        viewAdapter = adapter;
        if (viewAdapter != null) viewAdapter.registerDataSetObserver(dataObserver);
        itemViews.clear();
        itemHeight = 0;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public boolean isScrollingPerformed() {
        return isScrollingPerformed;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    // A stand-in: the change is shown at once, not animated
    public void setCurrentItemAnimated(int index) {
        setCurrentItem(index, true);
    }

    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) return;
        if (index < 0 || index >= count) {
            if (!isCyclic) return;
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    private int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    protected int getItemHeight() {
        if (itemHeight != 0) return itemHeight;
        View item = getItemView(currentItem);
        if (item != null) {
            item.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = item.getMeasuredHeight();
        }
        if (itemHeight == 0) {
            itemHeight = Math.round(DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }
        return itemHeight;
    }

    private View getItemView(int index) {
        int count = getItemsCount();
        if (count == 0) return null;
        if (index < 0 || index >= count) {
            if (!isCyclic) return null;
            index = ((index % count) + count) % count;
        }
        View view = itemViews.get(index);
        if (view == null) {
            view = viewAdapter.getItem(index, null, null);
            if (view != null) itemViews.put(index, view);
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int wanted = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = wanted;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, wanted);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initResourcesIfNecessary();
        if (getItemsCount() > 0) {
            int h = getItemHeight();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int centerTop = (getHeight() - h) / 2 + scrollingOffset;
            int half = visibleItems / 2 + 1;
            for (int i = -half; i <= half; i++) {
                View item = getItemView(currentItem + i);
                if (item == null) continue;
                item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                item.layout(0, 0, width, h);
                canvas.save();
                canvas.translate(getPaddingLeft(), centerTop + i * h);
                item.draw(canvas);
                canvas.restore();
            }
        }
        drawCenterRect(canvas);
        if (drawShadows) drawShadows(canvas);
    }

    // The band that marks the current item
    protected void drawCenterRect(Canvas canvas) {
        int h = getItemHeight();
        float top = (getHeight() - h) / 2f;
        // This stub draws two grey lines around the band, while the library draws its centre
        // drawable over it.
        canvas.drawLine(0, top, getWidth(), top, centerPaint);
        canvas.drawLine(0, top + h, getWidth(), top + h, centerPaint);
    }

    /**
     * Empty in this stub, so no shadows appear. The library's version draws gradient shadows over
     * the top and bottom items.
     */
    protected void drawShadows(Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) return false;
        int h = getItemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = touchDownY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                isScrollingPerformed = true;
                scrollBy(Math.round(event.getY() - lastTouchY));
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isScrollingPerformed && event.getAction() == MotionEvent.ACTION_UP) {
                    // Here a tap makes the tapped item current. In the library a tap only notifies
                    // its clicking listeners and leaves the current item unchanged.
                    int items = Math.round((touchDownY - getHeight() / 2f) / h);
                    if (items != 0) setCurrentItem(currentItem + items, true);
                } else if (Math.abs(scrollingOffset) > h / 2) {
                    int target = currentItem - Integer.signum(scrollingOffset);
                    scrollingOffset = 0;
                    setCurrentItem(target, true);
                }
                scrollingOffset = 0;
                isScrollingPerformed = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    // Moves the wheel by a drag of dy pixels: each whole item passed changes the current item
    private void scrollBy(int dy) {
        int h = getItemHeight();
        scrollingOffset += dy;
        int items = scrollingOffset / h;
        if (items != 0) {
            int count = getItemsCount();
            int target = currentItem - items;
            if (!isCyclic) target = Math.max(0, Math.min(count - 1, target));
            scrollingOffset -= items * h;
            setCurrentItem(target, false);
            if (!isCyclic && (target == 0 || target == count - 1)) scrollingOffset = 0;
        }
        invalidate();
    }
}
