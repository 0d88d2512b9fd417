/*
 * Lets the user pick a preorder moment from a day wheel and hour and minute wheels, and writes the
 * result to the shared take-order settings when OK is pressed. Day item 0 means no fixed time.
 * Item 1 (mode 1) restricts the hour and minute wheels so that no time earlier than 20 minutes
 * after the server time can be picked. Item 2 enables both wheels with no limits. A runnable
 * posted between onResume and onPause refreshes the server-time label, the day labels and the
 * mode-1 limits every 3 seconds. Validation in applySelectedTime repeats the 20-minute rule before
 * anything is stored.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.ui.components.DayWheelAdapter;
import est.taxi.android.utils.MessageUtils;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PreorderTimeFragment extends BaseActionBarFragment {
    private TextView serverTimeText;
    private WheelView dayWheel;
    private WheelView hoursWheel;
    private WheelView minutesWheel;
    private Button okButton;
    private DayWheelAdapter dayAdapter;
    private kankan.wheel.widget.adapters.NumericWheelAdapter hoursAdapter;
    private kankan.wheel.widget.adapters.ArrayWheelAdapter<String> minutesAdapter;
    private PsgrSessionParam session;
    private String monthNames[];
    private Handler handler = new Handler();
    private int selectedHour = 0;
    private int selectedMinute = 0;
    /**
     * Current day mode, 0 to 2, set by onDayChanged and read by updateWheelsForMode.
     */
    private int mode = 0;

    public static PreorderTimeFragment newInstance() {
        return new PreorderTimeFragment();
    }

    @Override
    protected String getLogName() {
        return "PreorderSetTimeFragment";
    }

    @Override
    public String getScreenName() {
        return "FCreateOrderParams";
    }

    /**
     * Sums the day start from the adapter, the hour index × 3,600,000 ms and the minute index ×
     * 300,000 ms. For example, hour 14 with minute index 6 adds 50,400,000 + 1,800,000 =
     * 52,200,000 ms, which is 14:30 after the day start. The session's time-zone offset is
     * subtracted before the comparison and is also stored with the order time.
     */
    private boolean applySelectedTime() {
        long time = 0;
        time += dayAdapter.getTimeAt(dayWheel.getCurrentItem());
        time += hoursWheel.getCurrentItem() * 60 * 60 * 1000;
        time += minutesWheel.getCurrentItem() * 5 * 60 * 1000;
        time -= session.getTimeZoneOffset();
        // the preorder must be at least 20 minutes ahead of the server time
        if (time > getServerTimeMillis() + 1200000L) {
            App.instance.config.getTakeOrder().setOrderTime(time, (int) session.getTimeZoneOffset());
            return true;
        } else {
            return false;
        }
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == okButton) {
                // Day item 0, and any index beyond 2, clear the order time to (0, 0) and leave.
                // Items 1 and 2 go through validation, and the screen closes only if the time is
                // accepted.
                switch (dayWheel.getCurrentItem()) {
                    case 0: {
                        App.instance.config.getTakeOrder().setOrderTime(0L, 0);
                        getAct().onBackPressed();
                        break;
                    }
                    case 1:
                    case 2: {
                        if (applySelectedTime()) {
                            getAct().onBackPressed();
                        } else {
                            MessageUtils.showMessage(getAct(), getStringRes(R.string.preorder_error_time_selected));
                        }
                        break;
                    }
                    default: {
                        App.instance.config.getTakeOrder().setOrderTime(0L, 0);
                        getAct().onBackPressed();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Sets the mode and enables or disables the hour and minute wheels. Mode 1 recomputes the
     * limits at once. Mode 2 only clears them. The default branch disables the wheels but leaves
     * mode as it was.
     */
    private void onDayChanged(int day) {
        switch (day) {
            case 0: {
                mode = 0;
                hoursWheel.setEnabled(false);
                minutesWheel.setEnabled(false);
                break;
            }
            case 1: {
                mode = 1;
                hoursWheel.setEnabled(true);
                minutesWheel.setEnabled(true);
                hoursAdapter.clearDisabledRange();
                minutesAdapter.clearDisabledRange();
                updateWheelsForMode();
                break;
            }
            case 2: {
                mode = 2;
                hoursAdapter.clearDisabledRange();
                minutesAdapter.clearDisabledRange();
                hoursWheel.setEnabled(true);
                minutesWheel.setEnabled(true);
                break;
            }
            default: {
                hoursWheel.setEnabled(false);
                minutesWheel.setEnabled(false);
                break;
            }
        }
    }

    private kankan.wheel.widget.OnWheelChangedListener wheelChangeListener = new kankan.wheel.widget.OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // An hour change re-runs the limits because the minute limit applies only when the
            // earliest allowed hour is selected. Minute changes need no recomputation.
            if (wheel == dayWheel) {
                onDayChanged(newValue);
            } else if (wheel == hoursWheel) {
                updateWheelsForMode();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = super.inflateWithMenu(inflater, container,
                R.layout.fr_preorder);
        dayWheel = (WheelView) fragmentView
                .findViewById(R.id.fr_preoprder_day_wheel);
        // Changing listeners fire while a wheel is moving, not only when it settles.
        dayWheel.addChangingListener(wheelChangeListener);
        dayWheel.setVisibleItems(3);
        hoursWheel = (WheelView) fragmentView
                .findViewById(R.id.fr_preoprder_hours_wheel);
        hoursWheel.addChangingListener(wheelChangeListener);
        hoursWheel.setCyclic(true);
        minutesWheel = (WheelView) fragmentView
                .findViewById(R.id.fr_preoprder_minutes_wheel);
        minutesWheel.addChangingListener(wheelChangeListener);
        minutesWheel.setCyclic(true);
        okButton = (Button) fragmentView
                .findViewById(R.id.fr_preoprder_ok_button);
        okButton.setOnClickListener(okClickListener);
        serverTimeText = (TextView) fragmentView
                .findViewById(R.id.fr_preorder_current_server_time);
        monthNames = inflater.getContext().getResources()
                .getStringArray(R.array.months);
        session = App.instance.config.getSessionParam();
        // Must run after session is read, because the day adapter and the server-time helper both
        // depend on it.
        setupAdapters();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs one tick at once, and the runnable then reschedules itself. onPause removes it, so
        // no ticks run while the fragment is paused.
        handler.post(timeTicker);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(timeTicker);
    }

    private Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            // The earliest allowed moment is the server time plus 20 minutes. Its hour and minute
            // become the mode-1 limits, read in the server's fixed-offset zone unless the session
            // uses local time.
            long serverTime = getServerTimeMillis();
            boolean useServerTimeZone = !session.isLocalTime();
            // A UTC zone with the raw offset replaced gives a fixed-offset zone without
            // daylight-saving rules.
            TimeZone serverTimeZone = TimeZone.getTimeZone("UTC");
            serverTimeZone.setRawOffset((int) session.getTimeZoneOffset());
            GregorianCalendar serverCalendar = new GregorianCalendar();
            serverCalendar.setTimeInMillis(serverTime + 1200000L);
            if (useServerTimeZone) {
                serverCalendar.setTimeZone(serverTimeZone);
            }
            selectedHour = serverCalendar.get(GregorianCalendar.HOUR_OF_DAY);
            selectedMinute = serverCalendar.get(GregorianCalendar.MINUTE);
            dayAdapter.updateLabels(serverTime + 1200000L);
            org.joda.time.format.DateTimeFormatter formatter1 = org.joda.time.format.DateTimeFormat
                    .forPattern("dd ");
            org.joda.time.format.DateTimeFormatter formatter2 = org.joda.time.format.DateTimeFormat
                    .forPattern(", HH:mm");
            if (useServerTimeZone) {
                DateTimeZone timeZone = DateTimeZone.forOffsetMillis((int) session
                        .getTimeZoneOffset());
                formatter1 = formatter1.withZone(timeZone);
                formatter2 = formatter2.withZone(timeZone);
            }
            DateTime dateTime = new DateTime(serverTime, DateTimeZone.forOffsetMillis((int) session
                    .getTimeZoneOffset()));
            // getMonthOfYear returns 1 to 12, so monthNames must hold at least 12 names in
            // calendar order. The label reads "dd", then the month name, then ", HH:mm".
            int month = dateTime.getMonthOfYear();
            String timeString = formatter1.print(serverTime) +
                    monthNames[month - 1] +
                    formatter2.print(serverTime);
            serverTimeText.setText(timeString);
            // Limits are refreshed only while the day wheel is idle on item 1, so the wheels are
            // not moved during a scroll.
            if (!dayWheel.isScrollingPerformed() && dayWheel.getCurrentItem() == 1) {
                updateWheelsForMode();
            }
            handler.postDelayed(this, 3000L);
        }
    };

    private void setupAdapters() {
        dayAdapter = new DayWheelAdapter(getAct(), session);
        dayWheel.setViewAdapter(dayAdapter);
        // Runs before the hour and minute adapters exist. This works only because case 0 touches
        // just the wheels, not the adapters.
        onDayChanged(0);
        // The first labels use server time plus 30 minutes (1,200,000 + 600,000 ms); later ticks
        // use plus 20 minutes.
        dayAdapter.updateLabels(getServerTimeMillis() + 1200000L
                + 600000L);
        hoursAdapter = new kankan.wheel.widget.adapters.NumericWheelAdapter(getAct(), 0, 23);
        hoursAdapter.setItemResource(R.layout.ad_time);
        hoursAdapter.setItemTextResource(R.id.ad_time_time);
        hoursWheel.setViewAdapter(hoursAdapter);
        // Twelve labels from "00" to "55" in steps of 5. Index × 5 gives the minutes, matching the
        // 5 × 60 × 1000 factor in applySelectedTime.
        String minutes[] = new String[12];
        for(int i = 0; i < 12; i++) {
            minutes[i] = String.format("%02d", i * 5);
        }
        minutesAdapter = new kankan.wheel.widget.adapters.ArrayWheelAdapter<>(getAct(), minutes);
        minutesAdapter.setItemResource(R.layout.ad_time);
        minutesAdapter.setItemTextResource(R.id.ad_time_time);
        minutesWheel.setViewAdapter(minutesAdapter);
    }

    // For today's choice, hours and minutes earlier than the allowed preorder time are limited
    private void updateWheelsForMode() {
        // Limits are cleared first, so any mode other than 1 ends with no disabled ranges.
        hoursAdapter.clearDisabledRange();
        minutesAdapter.clearDisabledRange();
        if (mode == 1) {
            int hour = selectedHour;
            int minute = selectedMinute;
            boolean newDay = false;
            // When the earliest minute is 55 or more, the limit moves to minute 0 of the next
            // hour, and hour 23 wraps to 0. For example, 13:57 becomes 14:00 with no minute limit.
            // The day labels are also refreshed with the server time plus 25 minutes.
            if (minute >= 55) {
                long time = getServerTimeMillis() + 1200000L + 300000L;
                dayAdapter.updateLabels(time);
                newDay = true;
                hour = hour == 23 ? 0 : hour + 1;
                minute = 0;
            }
            // Hours 0 to hour − 1 are disabled. For an earliest time of 14:07, hours 0 to 13 are
            // disabled.
            kankan.wheel.widget.adapters.AbstractWheelTextAdapter.Range hoursRange = new kankan.wheel.widget.adapters.AbstractWheelTextAdapter.Range(0, hour - 1);
            hoursAdapter.setDisabledRange(hoursRange);
            // If the selected hour falls in the disabled range, the wheel moves to the earliest
            // hour. Unless the limit wrapped to a new hour, the minutes are then limited as well:
            // for 14:07, 7 / 5 = 1, so minute indices 0 and 1 ("00" and "05") are disabled.
            if (hoursRange.contains(hoursWheel.getCurrentItem())) {
                hoursWheel.setCurrentItemAnimated(hour);
                if (!newDay) {
                    minute = minute / 5;
                    kankan.wheel.widget.adapters.AbstractWheelTextAdapter.Range minutesRange = new kankan.wheel.widget.adapters.AbstractWheelTextAdapter.Range(0, minute);
                    minutesAdapter.setDisabledRange(minutesRange);
                    if (minutesRange.contains(minutesWheel.getCurrentItem())) {
                        minutesWheel.setCurrentItemAnimated(minute);
                    }
                }
            } else if (hoursWheel.getCurrentItem() == hour && !newDay) {
                minute = minute / 5;
                kankan.wheel.widget.adapters.AbstractWheelTextAdapter.Range minutesRange = new kankan.wheel.widget.adapters.AbstractWheelTextAdapter.Range(0, minute);
                minutesAdapter.setDisabledRange(minutesRange);
                if (minutesRange.contains(minutesWheel.getCurrentItem())) {
                    minutesWheel.setCurrentItemAnimated(minute);
                }
            }
        }
    }

    /**
     * Session elapsed time, plus 60,000 ms when the server time zone is in use rather than local
     * time.
     */
    private long getServerTimeMillis() {
        boolean useServerTimeZone = !session.isLocalTime();
        return session.getElapsedTime() +
                (useServerTimeZone ?
                        60000 :
                        0);
    }
}
