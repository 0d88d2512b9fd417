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

public class DayWheelAdapter extends kankan.wheel.widget.a.b {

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

        e(R.id.ad_day_name);
    }

    public void updateLabels(long baseTime) {
        org.joda.time.format.a.a("dd MMMM, EEEE").a(
                DateTimeZone.a((int) session.getTimezoneOffset()));

        this.baseTime = baseTime;

        for (int i = 0; i < dayLabels.length; ++i) {
            if (i == 0) {
                dayLabels[i] = null;
            } else {
                DateTime date = new DateTime(
                        this.baseTime + (i - 1) * 1000 * 60 * 60 * 24,
                        DateTimeZone.a((int) session.getTimezoneOffset()));
                int day   = date.c().f();
                int weekD = date.d().f();
                int month = date.b().f();
                dayLabels[i] =
                        (day >= 10 ? day + "" : "0" + day) + " " +
                         monthNames[month-1] + ", " +
                         weekdayNames[weekD-1];
            }
        }
        b();

    }

    public long getTimeAt(int pos) {
        long day = baseTime + (pos - 1) * 1000 * 60 * 60 * 24;

        long time = day + session.getTimezoneOffset();
        return time - time % (24 * 60 * 60 * 1000);
    }

    @Override
    public View a(int index, View cachedView, ViewGroup parent) {
        View view = super.a(index, cachedView, parent);

        TextView dt = (TextView) view.findViewById(R.id.ad_day_val);
        dt.setVisibility(TextView.GONE);

        return view;
    }

    @Override
    public int a() {
        return dayLabels.length;
    }

    @Override
    protected CharSequence b(int index) {
        if (index == 0) {
            return nearTimeText;
        }
        return dayLabels[index];
    }
}
