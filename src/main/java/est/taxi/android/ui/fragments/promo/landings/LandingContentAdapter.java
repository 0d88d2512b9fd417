/*
 * Adapts one LandingContent to a list, one row per content item. Each row gets the item's title in
 * the typeface given to the constructor and a drawable looked up by the item's image name. Rows
 * are inflated once and reused through convertView.
 */
package est.taxi.android.ui.fragments.promo.landings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.models.promo.LandingContent;
import est.taxi.android.models.promo.LandingContentItem;

/**
 * Lists the content items of one landing: title and image of each.
 */
public class LandingContentAdapter extends BaseAdapter {
    private final LandingContent content;
    private final LayoutInflater inflater;
    private final Context context;
    private final Typeface typeface;

    LandingContentAdapter(Context context, LandingContent content, Typeface typeface) {
        this.context = context;
        this.content = content;
        this.typeface = typeface;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null content or a null item list yields an empty list rather than an exception.
        return content != null && content.getItems() != null ? content.getItems().size() : 0;
    }

    @Override
    public LandingContentItem getItem(int position) {
        // Indexes the list directly; callers go through getCount first, which keeps position in
        // range.
        return content.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the only identity; items have no stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when there is no row to reuse; a reused row is refilled below, so every
        // field must be set on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.f_landings_one_element, parent, false);
        }
        LandingContentItem item = getItem(position);
        TextView titleView = (TextView) convertView.findViewById(R.id.txvLandingTitle);
        titleView.setTypeface(typeface);
        titleView.setText(item.getTitle());
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imvLandingImage);
        // Resolves the drawable resource named by the item in this app's package, so an image name
        // "car" maps to R.drawable.car; an unknown name gives 0.
        int imageId = context.getResources().getIdentifier("drawable/" + item.getImageName(), null, context.getPackageName());
        // On 0 the ImageView keeps whatever image it already has.
        if (imageId != 0) {
            imageView.setImageResource(imageId);
        }
        return convertView;
    }
}
