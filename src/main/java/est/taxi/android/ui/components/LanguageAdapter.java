/*
 * Shows languages as grid cells with enabled ones first, showing every enabled one and filling up
 * to limit cells, with an add more cell last when fewer cells than items are shown.
 * notifyDataSetChanged re-sorts the items and recounts the enabled ones; getCount uses that count
 * to set shownCount, and getView reads shownCount to decide whether the last cell is the add more
 * cell, so getCount must run before getView.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.models.Language;
import est.taxi.android.models.Option;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanguageAdapter extends BaseAdapter {

    private List<Language> items;

    /**
     * Number of enabled items, refreshed only by notifyDataSetChanged, which callers must call
     * after toggling a language.
     */
    private int selectedCount = 0;
    private int shownCount = 0;
    private int limit = 5;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Static, so it is shared by all instances and each constructor call replaces it.
     */
    static Typeface typeface;

    public LanguageAdapter(Context context, List<Language> items, Typeface typeface) {
        this.context = context;
        this.items = items;
        this.typeface = typeface;
        this.inflater = LayoutInflater.from(context);
        sortItems();
        notifyDataSetChanged();
    }

    // Shows all selected items plus one "add more" cell, and at least `limit` cells when there are enough items.
    @Override
    public int getCount() {
        // With limit 5 and 8 items: 2 enabled gives 5 cells, 4 enabled gives 5, 6 enabled gives 7,
        // and all 8 enabled gives 8; with 5 or fewer items every item is shown.
        shownCount = 0;
        if (selectedCount == items.size()) {
            shownCount = selectedCount;
        } else {
            if (items.size() < limit + 1) {
                shownCount = items.size();
            } else {
                if (selectedCount >= (limit - 1)) {
                    shownCount = selectedCount + 1;
                } else {
                    shownCount = limit;
                }
            }
        }
        return shownCount;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The add more cell is inflated fresh each time with no tag, so when it is recycled it
        // fails the tag check below and is inflated again as a language cell.
        if (i == (shownCount - 1) && shownCount != items.size()) {
            Option option = new Option("addMore", R.drawable.sn_drivercard_plus, R.drawable.sn_drivercard_plus, false);

            view = inflater.inflate(R.layout.gridview_social_network_item, null);
            ImageView img = (ImageView) view.findViewById(R.id.image);
            FrameLayout frm = (FrameLayout) view.findViewById(R.id.frame);

            frm.setBackgroundResource(R.drawable.sn_drivercard_empty);
            img.setBackgroundResource(option.getHeight());

        } else {
            Language language = items.get(i);
            LanguageViewHolder viewHolder;
            if (view == null || view.getTag() == null) {
                viewHolder = new LanguageViewHolder();
                view = inflater.inflate(R.layout.gridview_language_item, null);
                viewHolder.title = (TextView) view.findViewById(R.id.shortName);
                viewHolder.frame = (FrameLayout) view.findViewById(R.id.frame);
                view.setTag(viewHolder);
            } else {
                viewHolder = (LanguageViewHolder) view.getTag();
            }

            viewHolder.title.setTypeface(typeface);
            viewHolder.title.setText(language.getCode());
            // Enabled languages get the filled frame and color_drivercard_gray text, disabled ones
            // the empty frame and color_drivercard_gray3 text.
            if (language.isEnabled()) {
                viewHolder.frame.setBackgroundResource(R.drawable.sn_drivercard_filled);
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.color_drivercard_gray));
            } else {
                viewHolder.frame.setBackgroundResource(R.drawable.sn_drivercard_empty);
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.color_drivercard_gray3));
            }
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting before counting keeps enabled items at the front, which getCount relies on when
        // it shows only the first cells.
        sortItems();
        selectedCount = countSelected();
        super.notifyDataSetChanged();
    }

    private int countSelected() {
        int result = 0;
        if (items != null && items.size() > 0) {
            for (Language l : items) {
                if (l.isEnabled()) {
                    result++;
                }
            }
        }
        return result;
    }

    private Comparator<Language> comparator;

    // Enabled items first.
    private void sortItems() {
        if (comparator == null) {
            comparator = new Comparator<Language>() {
                @Override
                public int compare(Language obj1, Language obj2) {
                    return compareSelected(obj1, obj2);
                }

                public int compareSelected(Language o1, Language o2) {
                    int res = 0;
                    int v1 = o1.isEnabled() ? 1 : 0;
                    int v2 = o2.isEnabled() ? 1 : 0;

                    // v2 - v1 is negative when only o1 is enabled, putting it first;
                    // Collections.sort is stable, so items keep their relative order within each
                    // group.
                    res = v2 - v1;

                    return res;
                }
            };
        }
        java.util.Collections.sort(items, comparator);
    }

    class LanguageViewHolder {
        public TextView title;
        public FrameLayout frame;
    }
}
