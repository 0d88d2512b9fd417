/*
 * Grid adapter over a list of options that keeps selected ones first and caps how many cells are
 * shown, turning the last cell into a "more" button when some options stay hidden.
 * notifyDataSetChanged re-sorts the list in place and recounts selections. getCount derives
 * visibleCount from that count and the limit, and getView and isAddMorePosition read visibleCount,
 * so they rely on getCount having run first. expandLimit raises the cap by one.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import est.taxi.android.R;
import est.taxi.android.models.Option;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SocialNetworkAdapter extends BaseAdapter {
	class ViewHolder {
		public FrameLayout frame;
		public ImageView image;
	}

	private Context context;

	private List<Option> items;
	private LayoutInflater inflater;
	private Comparator<Option> comparator;
	private int checkedCount = 0; // количество выбраных опций

	private int visibleCount = 0; // количество отображаемых полей(+1 - кнопка +)
	private int limit = 5;

	public SocialNetworkAdapter(Context context, List<Option> options) {
		this.context = context;
		this.items = options;
		this.inflater = LayoutInflater.from(context);
		this.sortItems();
		this.notifyDataSetChanged();
	}

	/**
	 * see how adapter is used by GridView to easily understand when adding
	 * plus-button and when not
	 */
	@Override
	public int getCount() {
		// With limit 5 and 8 options, 2 selected gives 5 cells (4 options plus the button) and 4
		// selected also gives 5. 6 selected gives 7, so every selected option stays visible. Five
		// or fewer options, or all selected, shows every option with no button.
		visibleCount = 0;

		if (checkedCount == items.size()) {
			visibleCount = checkedCount;
		} else if (items.size() < limit + 1) {
			visibleCount = items.size();
		} else if (checkedCount >= limit - 1) {
			visibleCount = checkedCount + 1;
		} else {
			visibleCount = limit;
		}

		return visibleCount;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isAddMorePosition(int pos) {
		return pos == visibleCount - 1 && visibleCount != items.size();
	}

	public void expandLimit() {
		limit++;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Option item = null;

		// если достигли надписи "Ещё"
		if (position == visibleCount - 1 && visibleCount != items.size()) {
			// A throwaway unselected option makes the button cell draw with the empty frame and
			// the plus image.
			item = new Option("addMore", R.drawable.sn_drivercard_plus,
					R.drawable.sn_drivercard_plus, false);
		} else {
			item = items.get(position);
		}

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(
					R.layout.gridview_social_network_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.frame = (FrameLayout) convertView.findViewById(R.id.frame);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Selected options draw the drawable read through getHeight and others the one read
		// through getWidth, matching the two resource ids passed to Option.
		if (item.isSelected()) {
			holder.frame.setBackgroundResource(R.drawable.sn_drivercard_filled);
			holder.image.setBackgroundResource(item.getHeight());
		} else {
			holder.frame.setBackgroundResource(R.drawable.sn_drivercard_empty);
			holder.image.setBackgroundResource(item.getWidth());
		}

		return convertView;
	}

	@Override
	// cache checked nodes count to easily compute if need to show additional
	// cell
	public void notifyDataSetChanged() {
		// Sorting and recounting come before the super call so the redraw it triggers sees the new
		// order and count.
		sortItems();
		checkedCount = countChecked();
		super.notifyDataSetChanged();
	}

	/* Метод подсчета количества выбранных пунктов */
	private int countChecked() {
		int count = 0;
		if (items != null && items.size() > 0) {
			for (Option item : items) {
				if (item.isSelected()) {
					count++;
				}
			}
		}

		return count;
	}

	private void sortItems() {
		if (comparator == null) {
			comparator = new Comparator<Option>() {
				@Override
				public int compare(Option lhs, Option rhs) {
					int checkLhs = lhs.isSelected() ? 1 : 0;
					int checkRhs = rhs.isSelected() ? 1 : 0;
					// Selected sorts before unselected, and since Collections.sort is stable,
					// order within each group is kept.
					return checkRhs - checkLhs;
				}
			};
		}
		Collections.sort(items, comparator);
	}
}
