/*
 * Custom layout that counts down four hours from the moment the currently posted promo subject was
 * last posted, shown as hour, minute and second digits. On construction it inflates its layout,
 * checks the promo store for a posted subject and, if time remains, starts a CountDownTimer whose
 * ticks rewrite the six digit views. When the countdown ends, or has already run out, the
 * subject's stored value is cleared. The view becomes visible when the timer starts and invisible
 * when it stops.
 */
package est.taxi.android.ui.fragments.promo.landings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.models.promo.DriverPromoContent;
import est.taxi.android.models.promo.LandingContentItemSubject;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.format.ISODateTimeFormat;

public class TimerFrameContent extends RelativeLayout {
	private CountDownTimer timer;
	private boolean running;
	/**
	 * Id of the posted subject this countdown belongs to; onFinish clears this id in the store.
	 */
	int selectedId;

	private TextView hourTens;
	private TextView hourOnes;
	private TextView minuteTens;
	private TextView minuteOnes;
	private TextView secondTens;
	private TextView secondOnes;
	/**
	 * Milliseconds left in the four-hour window, computed by checkCountdown and used as the
	 * timer's length.
	 */
	private long remainingMillis;
	private View contentView;


	public TimerFrameContent(Context context) {
		super(context);
		running = false;
		init(context);
	}

	public TimerFrameContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		running = false;

		init(context);
	}


	private void init(Context context) {
		// Inflating with this view as root attaches the layout to it, and the returned root is
		// this view.
		contentView = inflate(context, R.layout.timer_content, this);
		checkCountdown();
		bindViews();
	}


	private DriverPromoContent landingStore;

	private void checkCountdown() {
		landingStore = getAct().getPromoContent();
		// -1 from getFirstSelectedSubjectId means no subject is posted, and nothing starts.
		selectedId = landingStore.getFirstSelectedSubjectId();

		boolean hasSelectedId = landingStore.getFirstSelectedSubjectId() != -1;
		if (hasSelectedId) {
			LandingContentItemSubject subject = landingStore.getSubjectById(selectedId);
			if (subject != null) {
				// lastTimePosted is parsed as an ISO-8601 date-time.
				DateTime dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(subject.getLastTimePosted());

				DateTime now = new DateTime();
				Duration duration = new Interval(dateTime, now).toDuration();

				// four hours
				remainingMillis =  4L * 60 * 60 * 1000;
				// Elapsed time is truncated to whole seconds. Example: posted 1 h 30 min ago gives
				// 5400 s, so 14,400,000 - 5,400,000 = 9,000,000 ms, a 2:30:00 countdown.
				long passedLongMillis = duration.getStandardSeconds() * 1000;
				remainingMillis -= passedLongMillis;

				// Zero or less means the four hours are over, so the subject is cleared and no
				// timer starts.
				if (remainingMillis > 0)
					startTimer();
				else
					landingStore.clearSubjectValue(selectedId);
			}
		}
	}

	private void bindViews() {
		Typeface typeface = getAct().getThinFont();

		secondTens = (TextView) contentView.findViewById(R.id.txvSecondTens);
		secondTens.setTypeface(typeface);
		secondOnes = (TextView) contentView.findViewById(R.id.txvSecondOnes);
		secondOnes.setTypeface(typeface);
		minuteTens = (TextView) contentView.findViewById(R.id.txvMinuteTens);
		minuteTens.setTypeface(typeface);
		minuteOnes = (TextView) contentView.findViewById(R.id.txvMinuteOnes);
		minuteOnes.setTypeface(typeface);
		hourTens = (TextView) contentView.findViewById(R.id.txvHourTens);
		hourTens.setTypeface(typeface);
		hourOnes = (TextView) contentView.findViewById(R.id.txvHourOnes);
		hourOnes.setTypeface(typeface);

		TextView txvColonHourMinute = (TextView) contentView.findViewById(R.id.txvColonHourMinute);
		txvColonHourMinute.setTypeface(typeface);
		TextView txvColonMinuteSecond = (TextView) contentView.findViewById(R.id.txvColonMinuteSecond);
		txvColonMinuteSecond.setTypeface(typeface);
	}

	private Act getAct() {
		return App.instance.getCurrentActivity();
	}


	private void startTimer() {
		// A call while the timer is running stops it and hides the view instead of restarting it.
		if (!running) {
			running = true;
			timer = new CountDownTimer(remainingMillis, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// The cast applies to millisUntilFinished before dividing; values up to
					// 14,400,000 fit in an int, and the result is whole seconds.
					int seconds = (int) millisUntilFinished / 1000;
					updateDisplay(seconds);
				}

				@Override
				public void onFinish() {
					stopTimer();
					landingStore.clearSubjectValue(selectedId);
				}
			}.start();
			setVisibility(VISIBLE);
		} else {
			stopTimer();
		}
	}

	public void stopTimer() {
		timer.cancel();
		running = false;
		setVisibility(INVISIBLE);

	}

	/**
	 * Splits seconds into two-digit fields. Example: 3725 gives 1 hour, 2 minutes and 5 seconds,
	 * shown as 0 1 : 0 2 : 0 5.
	 */
	public void updateDisplay(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds - hours * 3600) / 60;
		int secs = (seconds - hours * 3600 - minutes * 60) % 60;

		int hourTen = hours / 10;
		int hourOne = hours % 10;
		int minuteTen = minutes / 10;
		int minuteOne = minutes % 10;
		int secTen = secs / 10;
		int secOne = secs % 10;

		hourTens.setText(String.valueOf(hourTen));
		hourOnes.setText(String.valueOf(hourOne));

		minuteTens.setText(String.valueOf(minuteTen));
		minuteOnes.setText(String.valueOf(minuteOne));

		secondTens.setText(String.valueOf(secTen));
		secondOnes.setText(String.valueOf(secOne));
	}

}
