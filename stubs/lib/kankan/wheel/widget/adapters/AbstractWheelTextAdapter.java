// Replacement for the android-wheel library (kankan.wheel.widget), which no registry serves: the base of the
// wheel's text adapters. Each item is a view inflated from an item layout (or a plain TextView) whose text view
// shows getItemText(index); items in the disabled range are shown faded.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the wheel's item views. When no view is recycled, getItem either makes a centred, black,
 * size-18 TextView or inflates the item layout. It then finds the text view, shows
 * getItemText(index) (null shows empty), and fades items in the disabled range to alpha 0.3.
 * Changing the range notifies every observer, and indexes outside the item count give null.
 */
public abstract class AbstractWheelTextAdapter {
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
    private static final float DISABLED_ALPHA = 0.3f;

    // A range of item indexes, both ends included
    public static class Range {
        private final int first;
        private final int last;

        public Range(int first, int last) {
            this.first = first;
            this.last = last;
        }

        public boolean contains(int index) {
            return index >= first && index <= last;
        }
    }

    protected final Context context;
    private final LayoutInflater inflater;
    private final List<DataSetObserver> observers = new ArrayList<>();
    private int itemResourceId;
    private int itemTextResourceId;
    private Range disabledRange;

    protected AbstractWheelTextAdapter(Context context) {
        this(context, TEXT_VIEW_ITEM_RESOURCE, 0);
    }

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public void setDisabledRange(Range range) {
        disabledRange = range;
        notifyDataChangedEvent();
    }

    public void clearDisabledRange() {
        setDisabledRange(null);
    }

    public boolean isDisabled(int index) {
        return disabledRange != null && disabledRange.contains(index);
    }

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) return null;
        View view = convertView;
        if (view == null) {
            if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                TextView text = new TextView(context);
                text.setGravity(Gravity.CENTER);
                text.setTextColor(Color.BLACK);
                text.setTextSize(18);
                view = text;
            } else {
                view = inflater.inflate(itemResourceId, parent, false);
            }
        }
        TextView textView = itemTextResourceId == 0 && view instanceof TextView
                ? (TextView) view : (TextView) view.findViewById(itemTextResourceId);
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text != null ? text : "");
        }
        view.setAlpha(isDisabled(index) ? DISABLED_ALPHA : 1f);
        return view;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    protected void notifyDataChangedEvent() {
        for (DataSetObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }
}
