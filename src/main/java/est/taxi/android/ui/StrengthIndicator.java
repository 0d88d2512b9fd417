/*
 * Rates a password by how many of four character classes it contains and paints four indicator
 * views to match. updateFromPassword checks for lowercase, uppercase, digit and special
 * characters, giving a score from 0 to 4. showLevel then recolours the bars from the first one up.
 * Colours come from the resources of whichever activity App.instance reports as current.
 */
package est.taxi.android.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrengthIndicator {

	private View indicator1;
	private View indicator2;
	private View indicator3;
	private View indicator4;
	
	public StrengthIndicator(View v) {
		indicator1 = v.findViewById(R.id.indicator1);
		indicator2 = v.findViewById(R.id.indicator2);
		indicator3 = v.findViewById(R.id.indicator3);
		indicator4 = v.findViewById(R.id.indicator4);
	}
	
	/**
	 * A null password makes the matcher throw; an empty one scores 0 and greys all bars.
	 */
	public void updateFromPassword(String password) {
		int strength = 0;
		Pattern patternLowercase = Pattern.compile("[a-z]+");
		Pattern patternUppercase = Pattern.compile("[A-Z]+");
		Pattern patternNumbers = Pattern.compile("[0-9]+");
		// Matches any character outside a-z, A-Z and 0-9, including underscore, so accented
		// letters and spaces also count as specials.
		Pattern patternSpecials = Pattern.compile("[\\W_]+");
		
		Matcher m = patternLowercase.matcher(password);
		// Each loop breaks after its first match, so a class adds at most one point however often
		// it appears; for example, "aaB1" scores 3.
		while(m.find()) {
			strength = strength + 1;
			break;
		}
		m = patternUppercase.matcher(password);
		while(m.find()) {
			strength++;
			break;
		}
		m = patternNumbers.matcher(password);
		while(m.find()) {
			strength++;
			break;
		}
		m = patternSpecials.matcher(password);
		while(m.find()) {
			strength++;
			break;
		}
		
		showLevel(strength);
	}
	
	/**
	 * The suppression covers getColor(int), which is called without a theme.
	 */
	@SuppressWarnings("deprecation")
	private void showLevel(int level) {
		// Every case sets all four bars, so no colour from an earlier level survives. A score of
		// 2, for instance, shows bar 1 low, bar 2 middle, and bars 3 and 4 inactive.
		switch (level) {
		case 0:
			((GradientDrawable)indicator4.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator3.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator2.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator1.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			break;
		case 1:
			((GradientDrawable)indicator4.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator3.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator2.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator1.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_low));
			break;
		case 2:
			((GradientDrawable)indicator4.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator3.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator2.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_middle));
			((GradientDrawable)indicator1.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_low));
			break;
		case 3:
			((GradientDrawable)indicator4.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_inactive));
			((GradientDrawable)indicator3.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_middle));
			((GradientDrawable)indicator2.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_middle));
			((GradientDrawable)indicator1.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_low));
			break;
		case 4:
			((GradientDrawable)indicator4.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_very_high));
			((GradientDrawable)indicator3.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_middle));
			((GradientDrawable)indicator2.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_middle));
			((GradientDrawable)indicator1.getBackground()).setColor(getActivity().getResources().getColor(R.color.indicator_low));
			break;
		}
	}
	
	/**
	 * A current activity must be set on App.instance when showLevel runs, since each colour lookup
	 * goes through it.
	 */
	private Act getActivity() {
		return App.instance.getCurrentActivity();
	}
	
}
