/*
 * Plain holder for the badge, icon, arrow, title and subtitle views of a list item.
 */
package est.taxi.android.ui.views;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder {
    public ImageView badge;
    public ImageView icon;
    public ImageView arrowIcon;
    public TextView title;
    public TextView subtitle;
}
