/*
 * Shows one past taxi order as a receipt-style screen. The order is stored in the fragment
 * arguments, and onCreateView reads it back to fill in the date, route, car and ride fields. When
 * closing cost details are present, it builds an itemized cost list and replaces the total with
 * the sum of those rows. addDetailCost and addDetailRow append rows to detailItemsBlock, so that
 * field must be set before either is called. Timed handlers then roll the paper block in, swap the
 * bottom background twice and fade the car info block in.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.HistorycalOrder;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.log.Logger;
import est.taxi.android.utils.BitmapUtils;
import est.taxi.android.utils.CostFormatter;
import est.taxi.android.utils.ResponseChecker;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryOrderFragment extends BaseActionBarFragment {
	private HistorycalOrder order;
	private LinearLayout paperBlock;
	private FrameLayout bottomBlock;
	private LinearLayout carInfoBlock;
	private LinearLayout detailItemsBlock;
	/**
	 * Maps cost element codes to localized row labels. It is filled once when the class loads and
	 * reads App.instance, so the application instance must already exist; a code with no entry
	 * gives a null label.
	 */
	static HashMap<String, String> orderTypeLabels = new HashMap<>();

	static {
		orderTypeLabels.put("prepay", App.instance.getString(R.string.ho_prepay));
		orderTypeLabels.put("distance", App.instance.getString(R.string.ho_by_distance));
		orderTypeLabels.put("time", App.instance.getString(R.string.ho_by_time));
		orderTypeLabels.put("driver-specified", App.instance.getString(R.string.ho_by_taximeter));
		orderTypeLabels.put("downtime", App.instance.getString(R.string.ho_by_downtime));
	}

	static public HistoryOrderFragment newInstance(HistorycalOrder order)
	{
		return new HistoryOrderFragment(order);
	}

	/**
	 * A fragment recreated by the framework through this constructor gets its order only from the
	 * restored arguments.
	 */
	public HistoryOrderFragment()
	{
	}

	/**
	 * Stores the order under the key "order", the same key onCreateView reads, so it survives
	 * recreation of the fragment.
	 */
	private HistoryOrderFragment(HistorycalOrder order)
	{
		Bundle args = new Bundle();
		args.putSerializable("order", order);
		setArguments(args);
	}

	@Override
	public View onCreateView (LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflateWithMenu(inflater, container, R.layout.fr_history_order);
		order = (HistorycalOrder) getArgs().getSerializable("order");

        //date time
		long ts = order.getStartTime();
        long ts2 = order.getFinishTime();
		Time t = new Time();
		// Time.set takes epoch milliseconds, so getStartTime and getFinishTime are treated as
		// milliseconds.
		t.set(ts);

		String date = t.format("%d");
		// Time.month is zero-based and indexes the months array directly, so 5 March becomes month
		// 2, mounts[2] and "05 <third entry> 2020"; the array must list 12 months in calendar
		// order.
		int month = t.month;
		String[] mounts =  inflater.getContext().getResources().getStringArray(R.array.months);
		((TextView)v.findViewById(R.id.tvDate)).setText(date + " " + mounts[month] + " " + t.year);

		//info
        ((TextView)v.findViewById(R.id.tvFrom)).setText(order.getFromAddress());
		((TextView)v.findViewById(R.id.tvTo)).setText(order.getToAddress());

		Time t2 = new Time();
		t2.set(ts2);
		// Only hours and minutes are shown, so a ride from 23:50 to 00:15 reads "23:50-00:15".
		String time = t.format("%H:%M") + "-" + t2.format("%H:%M");

		((TextView)v.findViewById(R.id.tvTime)).setText(time);
		((TextView)v.findViewById(R.id.tvCompany)).setText(order.getOfficeName());
		((TextView)v.findViewById(R.id.tvCity)).setText(order.getCityName());

		((TextView)v.findViewById(R.id.tvItogo)).setText(order.getPaySum() + "");

		//car info
		paperBlock = (LinearLayout)v.findViewById(R.id.llPaper);
		bottomBlock = (FrameLayout)v.findViewById(R.id.flBottom);

        String carName = order.getCarDescription();

		((TextView)v.findViewById(R.id.tvCarModel)).setText(carName);
		((TextView)v.findViewById(R.id.tvCarColor)).setText(order.getCarColor());

        String numberText = order.getCarRegNumber();
        ImageView numberView = ((ImageView)v.findViewById(R.id.ivCarNumber));
        // With no registration number the plate image is hidden; otherwise the text is drawn into
        // a bitmap.
        if(numberText == null)
        {
            numberView.setVisibility(View.GONE);
        }
        else
        {
            numberView.setVisibility(View.VISIBLE);
		    numberView.setImageBitmap(BitmapUtils.createCarNumberBitmap(getAct(), numberText));
        }

		((TextView)v.findViewById(R.id.tvRideDist)).setText(order.getDistanceKm() + "");
		((TextView)v.findViewById(R.id.tvRideTime)).setText(order.getDurationMinutes() + "");

		//hide car info block
		carInfoBlock = (LinearLayout)v.findViewById(R.id.llCarInfo);
		// The block starts hidden and fades in only if a model or a plate exists; when both are
		// null it stays hidden.
		carInfoBlock.setVisibility(View.GONE);
		if(carName != null || numberText != null)
			fadeInCarInfo();

		//show details
		detailItemsBlock = (LinearLayout)v.findViewById(R.id.llDetailItems);
		// Without usable details the total keeps the raw pay sum set above; with them it is
		// overwritten by the itemized sum.
		PsgrCalcCostResult.Details d = order.getCostDetails();

		if(d != null && (d.tripDetailsClose != null || d.contractorTripDetailsClose != null))
		{
			// Contractor details take priority when both groups exist.
			PsgrCalcCostResult.DetailsGroup trip = d.contractorTripDetailsClose != null ? d.contractorTripDetailsClose : d.tripDetailsClose;

			ArrayList<PsgrCalcCostResult.DetailsElement> costsList = trip.details;
			ArrayList<PsgrCalcCostResult.DetailsElement> minsCosts = trip.additionalDetails;

			double itogo = 0;
			HashMap<String, PsgrCalcCostResult.DetailsElement> details = new HashMap<String, PsgrCalcCostResult.DetailsElement>();

			// Elements are keyed by code, so if a code appears twice the later element wins.
			for (PsgrCalcCostResult.DetailsElement e : costsList) {
				details.put(e.getCode(), e);
			}

			// Unlike addDetailCost, this row is added even when the sum is null, with an empty
			// value, and a zero sum still gets a row.
			if(details.containsKey("driver-specified"))
			{
				Double sum = details.get("driver-specified").getSum();
				String sumText = "";

				if(sum != null)
				{
					sumText = CostFormatter.format2Decimals(sum);
					itogo += sum;
				}

				addDetailRow(App.instance.getString(R.string.ho_driver_spec), sumText);
			}

			if(details.containsKey("dispatcher-specified"))
			{
				Double sum = details.get("dispatcher-specified").getSum();
				String sumText = "";

				if(sum != null)
				{
					sumText = CostFormatter.format2Decimals(sum);
					itogo += sum;
				}

				addDetailRow(App.instance.getString(R.string.ho_dispatcher_spec), sumText);
			}

			// The order of these calls sets the on-screen row order; each returns 0 when its
			// element is missing, null or zero.
			itogo += addDetailCost(details.get("prepay"));
			itogo += addDetailCost(details.get("distance"));
			itogo += addDetailCost(details.get("time"));
			itogo += addDetailCost(details.get("downtime"));

			if(minsCosts != null && minsCosts.size() > 0)
				for (PsgrCalcCostResult.DetailsElement de : minsCosts)
				{
					Double sum = de.getSum();

					// Null and zero sums are skipped, so extras without a cost add no row.
					if(sum != null && sum != 0)
					{
						String sumText = CostFormatter.format2Decimals(de.getSum());

                        String name = de.getElementName();

						// A unit count above one is appended to the name, so 3.0 units gives "Name
						// x3".
						if(de.getUnits() > 1)
						{
							name +=  " x" + de.getUnits().intValue();
						}

						addDetailRow(name, sumText);
						itogo += de.getSum();
					}
				}

			// Discounts are subtracted, so 250 distance plus 30 extras minus a 20 discount gives a
			// total of 260.
			PsgrCalcCostResult.DetailsElement discountEl = details.get("discount");

			if(discountEl != null && discountEl.getSum() != null) {
				addDetailRow(App.instance.getString(R.string.ho_discount), "-" + CostFormatter.format2Decimals(discountEl.getSum()));
				itogo -= discountEl.getSum();
			}

			// This discount is read from tripDetailsClose even when the contractor group supplied
			// the rows, so two discount rows can appear and both are subtracted.
			if(d.tripDetailsClose != null)
				if(d.tripDetailsClose.discount > 0) {
					addDetailRow(App.instance.getString(R.string.ho_discount), "-" + CostFormatter.format2Decimals(Double.valueOf(d.tripDetailsClose.discount)));
					itogo -= d.tripDetailsClose.discount;
				}

			TextView itogoValue = (TextView)v.findViewById(R.id.tvItogo);
			itogoValue.setText(CostFormatter.format2Decimals(itogo));
		}

		playCheckAnimation();
		return v;
	}

	// adds a row for a non-zero cost and returns that cost
	double addDetailCost(PsgrCalcCostResult.DetailsElement el)
	{
		// Returns 0 when nothing is shown, so callers can add the result unconditionally.
		double itogo = 0;

		if(el != null && el.getSum() != null && el.getSum() != 0)
		{
			String labelText = orderTypeLabels.get(el.getCode());
			String valueText = CostFormatter.format2Decimals(el.getSum());

			addDetailRow(labelText, valueText);
			itogo += el.getSum();
		}

		return itogo;
	}

	void addDetailRow(String label, String value)
	{
		// Inflating with attachToRoot false gives the row the parent's layout params; addView then
		// attaches it once.
		ViewGroup vv = (ViewGroup)getAct().getLayoutInflater().inflate(R.layout.block_cost_detail, detailItemsBlock, false);
		TextView tvTmp = (TextView)vv.findViewById(R.id.tvName);
		tvTmp.setText(label);

		tvTmp = (TextView)vv.findViewById(R.id.tvCost);
		tvTmp.setText(value);

		detailItemsBlock.addView(vv);
	}

	void fadeInCarInfo()
	{
		Handler mHideHandler = new Handler();

		// The 2200 ms delay starts the fade after the paper roll (200 ms delay plus 2000 ms
		// animation) has finished.
		mHideHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					carInfoBlock.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(getAct(), R.anim.anim_fade_in);
					animation.setDuration(400);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {
							carInfoBlock.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});

					carInfoBlock.startAnimation(animation);
				} catch (Exception e) {

				}
			}
		}, 2200);
	}

	void playCheckAnimation()
	{
		// Timeline: the first background, the sound and the hidden paper happen at once; the paper
		// starts its 2000 ms roll at 200 ms; the background changes at 1900 ms and again at 2100
		// ms.
		bottomBlock.setBackgroundResource(R.drawable.check_bottom_empty_1);
		ResponseChecker.playSound(getAct(), "check.wav");
		// The paper is made INVISIBLE rather than GONE, so it keeps its layout space until the
		// roll starts.
		paperBlock.setVisibility(View.INVISIBLE);

		Handler mHideHandler = new Handler();

		mHideHandler.postDelayed(new Runnable() {
			public void run() {
				Logger.debug("LBS", "go Animation");
				// Returns without animating if the paper field is null when the delayed task runs.
				if(paperBlock == null) return;
				try {
					paperBlock.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(getAct(), R.anim.roll2);
					animation.setDuration(2000);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {
							paperBlock.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});

					paperBlock.startAnimation(animation);
				} catch (Exception e) {

				}
			}
		}, 200);

		mHideHandler = new Handler();
		mHideHandler.postDelayed(new Runnable() {
			public void run() {
				// Skips the swap if the field is null when the delayed task runs.
				if(bottomBlock != null)
					bottomBlock.setBackgroundResource(R.drawable.check_bottom_empty_2);
			}
		}, 1900);

		mHideHandler = new Handler();
		mHideHandler.postDelayed(new Runnable() {
			public void run() {
				if(bottomBlock != null)
					bottomBlock.setBackgroundResource(R.drawable.check_bottom_empty);
			}
		}, 2100);
	}

	@Override
	protected String getLogName() {
		return "HistoryOrderFragment";
	}

	@Override
	public String getScreenName() {
		return "FHistoryOrder";
	}

	@Override
	public boolean isSideMenuEnabled() {
		// Disables the side menu on this screen.
		return false;
	}
}
