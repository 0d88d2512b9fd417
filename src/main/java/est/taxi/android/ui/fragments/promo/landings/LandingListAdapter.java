/*
 * Feeds a ListView from a mixed list in which Landing objects become image-and-text rows and
 * DescriptionItem markers become a static description row. getItemViewType maps each entry to an
 * Item ordinal, and getView uses that ordinal to pick a binder. Each binder inflates a row only
 * when no recycled view is given and caches the row's views in a holder stored as the row tag.
 * Landing images are looked up by name among drawable resources and wrapped in rounded drawables.
 */
package est.taxi.android.ui.fragments.promo.landings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.models.promo.Landing;

import java.util.List;

public class LandingListAdapter extends BaseAdapter {

    /**
     * Typed as Object because the list mixes Landing and DescriptionItem entries; each entry's
     * type decides its row layout.
     */
    private List<Object> items;
    private LayoutInflater inflater;
    private final Context context;
    private Typeface typeface;

    LandingListAdapter(Context context, List<Object> items, Typeface typeface) {
        this.items = items;
        this.context = context;
        this.typeface = typeface;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Ordinals double as view type ids: LANDING is 0 and DESCRIPTION is 1.
     */
    public enum Item {
        LANDING,
        DESCRIPTION
    }

    /**
     * Marker class with no members; only its type matters, and it places a description row at its
     * position.
     */
    static class DescriptionItem {

    }

    /**
     * Resolves "drawable/<name>" in the app package; Resources.getIdentifier returns 0 when no
     * such resource exists.
     */
    private static int getDrawableId(Context context, String iconName) {
        return context.getResources().getIdentifier("drawable/" + iconName, null,
                context.getPackageName());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getViewTypeCount() {
        // Two types give ListView separate recycle pools, so a recycled convertView carries the
        // holder type its binder casts to.
        return Item.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Landing) {
            return Item.LANDING.ordinal();
        } else if (item instanceof DescriptionItem) {
            return Item.DESCRIPTION.ordinal();
        }
        // Any other entry type falls back to 0, the LANDING ordinal.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isLanding = getItemViewType(position) == Item.LANDING.ordinal();
        return isLanding ? bindLandingView(convertView, position)
                : bindDescriptionView(convertView);
    }

    private View bindLandingView(View convertView, int position) {
        LandingHolder holder;
        // Views are looked up once per inflated row; recycled rows reuse the holder from their
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.f_landings_one_element, null);
            holder = new LandingHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txvLandingTitle);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.txvLandingSubtitle);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imvLandingImage);
            convertView.setTag(holder);
        } else {
            holder = (LandingHolder) convertView.getTag();
        }

        Landing landing = (Landing) items.get(position);
        // Each null check lets the row layout leave out that view.
        if (holder.titleView != null) {
            holder.titleView.setTypeface(typeface);
            holder.titleView.setText(landing.getTitle());
        }
        if (holder.subtitleView != null) {
            holder.subtitleView.setTypeface(typeface);
            holder.subtitleView.setText(landing.getSubtitle());
        }

        if (holder.imageView != null) {
            holder.imageView.setImageDrawable(loadDrawable(landing.getImageName()));
        }
        return convertView;
    }

    private View bindDescriptionView(View convertView) {
        DescriptionHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.landing_list_description, null);
            holder = new DescriptionHolder();
            holder.descriptionView = (TextView) convertView.findViewById(R.id.txvSitesForAttractingPeople);
            convertView.setTag(holder);
        } else {
            holder = (DescriptionHolder) convertView.getTag();
        }

        // Only the font is applied here; the description text comes from the layout.
        if (holder.descriptionView != null) {
            holder.descriptionView.setTypeface(typeface);
        }
        return convertView;
    }

    /**
     * Decodes the bitmap on every bind, then rounds its corners with a 3 pixel radius and
     * anti-aliasing.
     */
    private Drawable loadDrawable(String drawableName) {
        Bitmap bMap = BitmapFactory.decodeResource(context.getResources(),
                LandingListAdapter.getDrawableId(context, drawableName));

        RoundedBitmapDrawable
                roundDrawable = RoundedBitmapDrawableFactory.create(getAct().getResources(), bMap);
        roundDrawable.setCornerRadius(3.0f);
        roundDrawable.setAntiAlias(true);

        return roundDrawable;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Current activity from the App singleton; here it supplies the resources for the rounded
     * drawable.
     */
    private Act getAct() {
        return App.instance.getCurrentActivity();
    }

    private static class LandingHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView imageView;
    }

    private static class DescriptionHolder {
        private TextView descriptionView;
    }
}
