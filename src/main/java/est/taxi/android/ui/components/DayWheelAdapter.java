/*
 * Feeds a three-row day wheel: row 0 shows a fixed near-time string, and rows 1 and 2 show the
 * base day and the following day in the session's fixed time-zone offset. updateLabels must run
 * before rows 1 and 2 are shown or getTimeAt is used. Until then those labels are null and the
 * base time is zero. getTimeAt maps a row back to a millisecond value taken from the same base
 * time.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.PsgrSessionParam;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DayWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {

    private PsgrSessionParam session;
    private String nearTimeText;
    private String[] dayLabels;
    private long baseTime;

    private boolean loaded = false;

    String[] monthNames;
    String[] weekdayNames;

    public DayWheelAdapter(Context context, PsgrSessionParam session) {
        super(context, R.layout.ad_day, 0);
        this.session = session;

        nearTimeText = context.getString(R.string.preorder_near_time);

        dayLabels = new String[3];

        Resources res = context.getResources();
        monthNames = res.getStringArray(R.array.months);
        weekdayNames = res.getStringArray(R.array.weakdays);

        setItemTextResource(R.id.ad_day_name);
    }

    public void updateLabels(long baseTime) {
        org.joda.time.format.DateTimeFormat.forPattern("dd MMMM, EEEE").withZone(
                DateTimeZone.forOffsetMillis((int) session.getTimeZoneOffset()));

        this.baseTime = baseTime;

        // Slot 0 stays null because getItemText returns the near-time text for index 0 instead.
        for (int i = 0; i < dayLabels.length; ++i) {
            if (i == 0) {
                dayLabels[i] = null;
            } else {
                DateTime date = new DateTime(
                        this.baseTime + (i - 1) * 1000 * 60 * 60 * 24,
                        DateTimeZone.forOffsetMillis((int) session.getTimeZoneOffset()));
                int day   = date.dayOfMonth().get();
                int weekD = date.dayOfWeek().get();
                int month = date.monthOfYear().get();
                // Joda months run 1 to 12 and weekdays run from 1 (Monday) to 7, hence the minus
                // one, so the weekday array must start at Monday; day 5 becomes "05".
                dayLabels[i] =
                        (day >= 10 ? day + "" : "0" + day) + " " +
                         monthNames[month-1] + ", " +
                         weekdayNames[weekD-1];
            }
        }
        notifyDataChangedEvent();

    }

    public long getTimeAt(int pos) {
        // Position 1 is the base time itself, 2 adds one day and 0 subtracts one. The session
        // offset is then added and the value rounded down to a whole multiple of 86,400,000 ms, so
        // base 90,000,000 with offset 0 gives 86,400,000 for position 1.
        long day = baseTime + (pos - 1) * 1000 * 60 * 60 * 24;

        long time = day + session.getTimeZoneOffset();
        return time - time % (24 * 60 * 60 * 1000);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);

        TextView dt = (TextView) view.findViewById(R.id.ad_day_val);
        // Hides the secondary text on every bind, including recycled views.
        dt.setVisibility(TextView.GONE);

        return view;
    }

    @Override
    public int getItemsCount() {
        return dayLabels.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        if (index == 0) {
            return nearTimeText;
        }
        return dayLabels[index];
    }
}
