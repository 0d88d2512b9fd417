/*
 * Binds side menu entries to list rows of two kinds: headers, which are not clickable, and items
 * with a title, an optional counter and an icon. Each entry's header flag picks both the view type
 * and the layout, and the two-type count lets the list recycle a view only into a row of the same
 * kind. setSelectedPosition and clearSelection change each entry's checked flag and refresh the
 * list, and getView reads that flag to choose icon, background and pressed state.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.models.SideMenuEntry;

import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    private final List<SideMenuEntry> items;
    private final Context context;
    private Typeface titleTypeface;
    private Typeface counterTypeface;

    @Override
    public Object getItem(int i) {
        return getMenuItem(i);
    }

    public NavigationAdapter(Context context, List<SideMenuEntry> items, Typeface titleTypeface, Typeface counterTypeface) {
        this.items = items;
        this.context = context;
        this.titleTypeface = titleTypeface;
        this.counterTypeface = counterTypeface;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    public SideMenuEntry getMenuItem(int position) {
        return items.get(position);
    }

    /**
     * Headers are type 0 and items type 1, matching the count of 2 from getViewTypeCount.
     */
    public int getItemViewType(int position) {
        return getMenuItem(position).header ? 0 : 1;
    }

    /**
     * Header rows report as disabled, so the list does not treat them as clickable.
     */
    public boolean isEnabled(int position) {
        return !getMenuItem(position).header;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        SideMenuEntry item = items.get(position);

        NavigationViewHolder viewHolder;

        // A view is inflated only when none is recycled; since recycling stays within a view type,
        // the layout chosen here from the header flag fits later entries of the same kind.
        if (convertView == null) {
            viewHolder = new NavigationViewHolder();

            int resId = item.header ? R.layout.navigation_header_title : R.layout.navigation_item_counter;
            convertView = LayoutInflater.from(context).inflate(resId, null);

            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.counterView = (TextView) convertView.findViewById(R.id.counter);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.navigationView = convertView.findViewById(R.id.viewNavigation);
            viewHolder.dividerView = convertView.findViewById(R.id.sideMenuItemDivider);

            viewHolder.titleView.setTypeface(titleTypeface);
            viewHolder.counterView.setTypeface(counterTypeface);

            viewHolder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ns_menu_row);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NavigationViewHolder) convertView.getTag();
        }

        // Child views are checked for null because findViewById returns null for an id the
        // inflated layout does not contain.
        if (viewHolder.titleView != null) {
            viewHolder.titleView.setText(item.title.toUpperCase());
        }

        if (viewHolder.counterView != null) {
            // A counter of zero or less hides the counter view.
            if (item.counter > 0) {
                viewHolder.counterView.setVisibility(View.VISIBLE);
                viewHolder.counterView.setText(Integer.toString(item.counter));
            } else {
                viewHolder.counterView.setVisibility(View.GONE);
            }
        }

        if (viewHolder.iconView != null) {
            // An icon id of 0 hides the icon; otherwise a checked entry shows activeIcon, an
            // enabled one iconSelector and a disabled one icon.
            if (item.icon != 0) {
                viewHolder.iconView.setVisibility(View.VISIBLE);
                if (item.isChecked()) {
                    viewHolder.iconView.setImageResource(item.activeIcon);
                } else {
                    viewHolder.iconView.setImageResource(item.isEnabled() ? item.iconSelector : item.icon);
                }
            } else {
                viewHolder.iconView.setVisibility(View.GONE);
            }
        }


        // Disabled entries draw the icon at alpha 76 of 255, about 30 percent, with the title in a
        // fixed dark color; enabled ones are fully opaque with the hint color, and both branches
        // run on each bind so a recycled row drops its earlier state.
        if (!item.isEnabled()) {
            viewHolder.iconView.setAlpha(76);
            viewHolder.titleView.setTextColor(Color.parseColor("#404045"));
        } else {
            viewHolder.iconView.setAlpha(255);
            viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.color_text_hint));
        }


        // For item rows the background is chosen as checked first, then enabled, then disabled;
        // header rows keep their layout background.
        if (!item.header) {
            if (item.hidden) {
                viewHolder.navigationView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.navigationView.setVisibility(View.GONE);
            }
            if (item.isChecked()) {
                convertView.setBackgroundResource(R.color.color_side_menu_item_pressed);
            } else if (item.isEnabled()){
                convertView.setBackgroundResource(R.drawable.selector_item_navigation);
            } else {
                convertView.setBackgroundResource(R.color.color_side_menu_background);
            }
        }
        // Checked rows are also set pressed.
        if (item.isChecked()) {
            convertView.setPressed(true);
        }
        return convertView;
    }

    /**
     * Checks only the entry at pos and unchecks the rest; a pos outside the list unchecks all, the
     * same as clearSelection.
     */
    public void setSelectedPosition(int pos) {
        for (int i = 0; i < items.size(); i++) {
            if (i == pos) {
                items.get(i).setChecked(true);
            } else {
                items.get(i).setChecked(false);
            }

        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (SideMenuEntry entry: items) {
            entry.setChecked(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    class NavigationViewHolder {
        public TextView titleView;
        public TextView counterView;
        public ImageView iconView;
        public LinearLayout rowLayout;
        public View navigationView;
        public View dividerView;
    }
}
