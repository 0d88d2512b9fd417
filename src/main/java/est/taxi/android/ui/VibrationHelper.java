/*
 * Wraps the system vibrator for one-shot buzzes, waveforms and cancelling. It uses VibrationEffect
 * from API 26 and the older calls below that. When the reference is null, as after release, each
 * method fetches the service again and retries itself.
 */
package est.taxi.android.ui;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationHelper {
	
	private Vibrator vibrator;
	/**
	 * Default buzz length in milliseconds, used by vibrateDefault.
	 */
	private long vibrationDuration = 15;
	private Context context;
	
	public VibrationHelper(Context context) {
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.context = context;
	}
	
	public void vibrateDefault() {
		vibrate(vibrationDuration);
	}
	
	public void vibrate(long vibrationDuration) {
		if (vibrator != null) {
			if(vibrator.hasVibrator()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Amplitude 100 on the platform's 1 to 255 scale, a little under half
					// strength.
					vibrator.vibrate(VibrationEffect.createOneShot(vibrationDuration, 100));
				} else {
					vibrator.vibrate(vibrationDuration);
				}
			}
		} else {
			this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrate(vibrationDuration);
		}
	}
	
	public void vibratePattern(long[] pattern, int[] amplitudes, int repeat) {
		if (vibrator != null) {
			if(vibrator.hasVibrator()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, repeat));
				} else {
					// Before API 26 the amplitudes array is ignored; repeat is an index into
					// pattern, or -1 to play it once.
					vibrator.vibrate(pattern, repeat);
				}
			}
		} else {
			this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibratePattern(pattern, amplitudes, repeat);
		}
	}
	
	public void cancelVibration(){
		if (vibrator != null) {
			if(vibrator.hasVibrator()) {
				vibrator.cancel();
			}
		} else {
			this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			cancelVibration();
		}
	}
	
	public void release() {
		cancelVibration();
		this.vibrator = null;
	}

}
