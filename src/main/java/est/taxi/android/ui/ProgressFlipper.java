/*
 * Shows and hides a flipping progress bar in a parent layout, swapping it with a divider so only
 * one of the two is visible. The constructor looks up both views and gives the flipper linear
 * slide-in and slide-out animations. The flipper's own flipping state serves as the showing flag.
 */
package est.taxi.android.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ViewFlipper;

import est.taxi.android.R;

public class ProgressFlipper {
	
	private ViewFlipper progressFlipper;
	Animation inAnimation;
	Animation outAnimation;
	private Context context;
	private View dividerView;
	
	public ProgressFlipper(Context context, View parent) {
		this.context = context;
	    //set up progress flipper
		inAnimation = AnimationUtils.loadAnimation(context, R.anim.long_slide_left_in);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.long_slide_left_out);
        inAnimation.setInterpolator(new LinearInterpolator());
        outAnimation.setInterpolator(new LinearInterpolator());
        this.dividerView = parent.findViewById(R.id.dividerPass);
        // Both ids must exist under parent, or later calls fail on a null view.
        this.progressFlipper = (ViewFlipper) parent.findViewById(R.id.flipping_progress_bar);
        progressFlipper.setInAnimation(inAnimation);
        progressFlipper.setOutAnimation(outAnimation);
	}
	
	public boolean isProgressShowing() {
		// Reads the flipping state, so it reports true only between showProgress and hideProgress.
		return progressFlipper.isFlipping();
	}
	
	public void showProgress() {
		progressFlipper.startFlipping();
		dividerView.setVisibility(View.GONE);
		progressFlipper.setVisibility(View.VISIBLE);
	}
	
	public void hideProgress() {
		dividerView.setVisibility(View.VISIBLE);
		progressFlipper.setVisibility(View.GONE);
		progressFlipper.stopFlipping();
	}

}
