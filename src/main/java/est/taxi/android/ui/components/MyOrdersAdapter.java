/*
 * Shows current orders (PsgrOrder) and past orders (HistorycalOrder) in one list and picks the row
 * layout through getItemViewType. Current rows show the addresses, status icon, plate image or
 * status text, and a preorder time. History rows follow a load state kept in each item. State 0
 * shows the order, 1 sends a history request and moves to 2, 2 shows a spinner, and 3 shows an
 * error whose button sets the state back to 1 and refreshes the list. Each getView inflates a new
 * row and never reuses convertView.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.HistorycalOrder;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.utils.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MyOrdersAdapter extends ArrayAdapter<Object> {

	/**
	 * The ordinals serve as view type ids, which is why getViewTypeCount returns the number of
	 * constants.
	 */
	public enum Order {
		CURRENT, COMPLETED;
	}

	/**
	 * The same list is passed to ArrayAdapter; getCount and getItem read this field.
	 */
	private ArrayList<Object> orders;
	/**
	 * History rows inflate through this reference and take the context for their request from it.
	 */
	private final WeakReference<LayoutInflater> inflaterRef;

	public MyOrdersAdapter(LayoutInflater inflater, ArrayList<Object> orders) {
		super(inflater.getContext(), 0, orders);
		this.orders = orders;
		inflaterRef = new WeakReference<LayoutInflater>(inflater);
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int pos) {
		return orders.get(pos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		// An item of neither type reports 0, the CURRENT ordinal, and so takes the current-order
		// path, which casts it to PsgrOrder.
		boolean created = getItemViewType(position) == Order.CURRENT.ordinal() ? true : false;

		if (created) {
			view = createCurrentOrderView(parent, position);
		} else {
			view = createHistoryOrderView(parent, position);
		}

		return view;
	}

	private View createCurrentOrderView(ViewGroup parent, int position) {
		OrderViewHolder currentOrderHolder;
		
		// The holder only gathers views for this call and is not stored as a tag.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.ad_order_row, parent, false);
		
		currentOrderHolder = new OrderViewHolder();
		currentOrderHolder.fromAddress = (TextView) view.findViewById(R.id.ad_order_row_address_from);
		currentOrderHolder.toAddress = (TextView) view.findViewById(R.id.ad_order_row_address_to);
		currentOrderHolder.statusIcon = (ImageView) view.findViewById(R.id.ad_order_row_status_icon);
		currentOrderHolder.carNumberImage = (ImageView) view.findViewById(R.id.ad_order_row_car_number_image);
		currentOrderHolder.subText = (TextView) view.findViewById(R.id.ad_order_row_sub_text);
		currentOrderHolder.preorderTime = (TextView) view.findViewById(R.id.ad_order_row_preorder_time);
		
		PsgrOrder order = (PsgrOrder) getItem(position);
		if (order != null) {
			currentOrderHolder.fromAddress.setText(order.getFromAddress().getTitle());
			// Without any destination addresses, the row shows the unknown-direction text.
			if (order.getAddresses() != null && order.getAddresses().size() > 0)
				currentOrderHolder.toAddress.setText(order.getAddressesText());
			else
				currentOrderHolder.toAddress.setText(getContext().getString(R.string.order_status_unknown_direction));
			currentOrderHolder.statusIcon.setImageResource(order.getStatusIconRes());

			// A non-blank plate shows the plate bitmap and the car description; otherwise the
			// image is hidden and the status text is shown.
			if (order.getCarNumber() != null && order.getCarNumber().trim().length() > 0) {
				currentOrderHolder.carNumberImage.setVisibility(View.VISIBLE);
				Bitmap carBitmap = BitmapUtils.createCarNumberBitmap(getContext(), order.getCarNumber());
				currentOrderHolder.carNumberImage.setImageBitmap(carBitmap);
				currentOrderHolder.subText.setText(getContext().getString(R.string.taxi_description, order.getCarName(), order.getCarColor()));
			} else {
				currentOrderHolder.carNumberImage.setVisibility(View.GONE);
				currentOrderHolder.subText.setText(order.getStatusTextRes());
			}

			// Set preorder time if it exists (more than 20 minutes after current time)
			PsgrSessionParam sessionParam = App.instance.config.getSessionParam();
			// The preorder time shows only when the tariff time is more than 20 minutes (1,200,000
			// ms) past the session elapsed time: 25 minutes ahead shows it, 15 minutes hides it
			// and clears the text.
			if((order.getTariffTime()-sessionParam.getElapsedTime())>20*60*1000){
				currentOrderHolder.preorderTime.setText(order.getTariffTimeText(sessionParam.getTimeZoneOffset()));
				currentOrderHolder.preorderTime.setVisibility(View.VISIBLE);
			}else{
				currentOrderHolder.preorderTime.setText("");			
				currentOrderHolder.preorderTime.setVisibility(View.GONE);
			}
		}
		
		
		
		return view;
		
	}
	
	private View createHistoryOrderView(ViewGroup parent, int position) {

		View view = inflaterRef.get().inflate(R.layout.ad_history_item, parent, false);
		
		final HistorycalOrder item = (HistorycalOrder) getItem(position);
		// A null item counts as state -1, which hides the order info, and none of the branches
		// below touches the spinner or the error view.
		final int state = item != null ? item.getState() : -1;

		if (state != 0) {
			view.findViewById(R.id.llOrderInfo).setVisibility(View.GONE);

			// The request is sent once: the state then becomes 2 even if sending threw, so later
			// redraws only show the spinner.
			if (state == 1) {
				view.findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
				view.findViewById(R.id.llError).setVisibility(View.GONE);

				try {

					Context context = inflaterRef.get().getContext();
                    // With the old auth system disabled, the V2 request goes out only when
                    // getDefaultPhone returns a value and the client is authorized. With it
                    // enabled, the request uses the trimmed device id.
                    if(App.instance.preferences.isOldAuthSystemDisabled()){
                        String token = App.instance.getAuthClient().getDefaultPhone(false);
                        if (token != null && App.instance.getAuthClient().isAuthorized()) {
                            String username = App.instance.getAuthClient().getAccessToken();
                            RequestSender.sendGetHistoryV2(context, token, App.instance.config.history.count, 10, username);
                        }
                    }else
                        RequestSender.sendGetHistory(context, App.instance.preferences.getDeviceId().trim(), App.instance.config.history.count, 10);

				} catch (Exception e) {
					e.printStackTrace();
				}

				item.setState(2);

			} else if (state == 2) {
				view.findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
				view.findViewById(R.id.llError).setVisibility(View.GONE);
			} else if (state == 3) {// error
				view.findViewById(R.id.pbLoading).setVisibility(View.GONE);
				view.findViewById(R.id.llError).setVisibility(View.VISIBLE);

				// Retry sets the state back to 1 and redraws, so the next getView sends the
				// request again.
				view.findViewById(R.id.tvErrorButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						item.setState(1);
						MyOrdersAdapter.this.notifyDataSetChanged();
					}
				});

			}

		} else {
			// State 0 hides the spinner and error and fills in the order details.
			view.findViewById(R.id.llOrderInfo).setVisibility(View.VISIBLE);
			view.findViewById(R.id.pbLoading).setVisibility(View.GONE);
			view.findViewById(R.id.llError).setVisibility(View.GONE);

			long beginDate = item.getStartTime();
			long finishDate = item.getFinishTime();

			Time time = new Time();
			time.set(beginDate);
			// The day comes from the start time; the month name is taken from the months array by
			// the zero-based Time.month, so January uses the first entry.
			String day = time.format("%d");
			int month = time.month;
			String[] months = parent.getResources().getStringArray(R.array.months);
			((TextView) view.findViewById(R.id.tvDate)).setText(getContext().getString(R.string.order_date, day, months[month], time.year));
			((TextView) view.findViewById(R.id.tvFrom)).setText(item.getFromAddress());
			((TextView) view.findViewById(R.id.tvTo)).setText(item.getToAddress());
			Time time2 = new Time();
			time2.set(finishDate);
			((TextView) view.findViewById(R.id.tvTime)).setText(time.format("%H:%M") + "-" + time2.format("%H:%M"));				
		}
		
		return view;

	}

	@Override
	public int getItemViewType(int position) {
		final Object item = getItem(position);
		if (item instanceof PsgrOrder) {
			return Order.CURRENT.ordinal();
		} else if (item instanceof HistorycalOrder) {
			return Order.COMPLETED.ordinal();
		}
		// Items of neither type fall back to 0, the CURRENT ordinal.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return Order.values().length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static final class OrderViewHolder {

		private TextView fromAddress;
		private TextView toAddress;
		private ImageView statusIcon;
		private ImageView carNumberImage;
		private TextView subText;
		private TextView preorderTime;

	}

}
