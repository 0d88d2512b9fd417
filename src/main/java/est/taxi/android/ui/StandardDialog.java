/*
 * Wraps an in-layout dialog looked up from the activity: a container, a message view and three
 * buttons. The container's visibility tells whether the dialog is showing, and clickPendingButton
 * replays a click on the button named by clickTarget.
 */
package est.taxi.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import est.taxi.android.R;

public class StandardDialog {
	private RelativeLayout dialogLayout;
	private TextView messageView;
	private Button button1;
	private Button button2;
	private Button button3;
	/**
	 * Numbers a button from 1 to 3; any other value, including the initial 0, makes
	 * clickPendingButton do nothing.
	 */
	private int clickTarget = 0;
	
	public StandardDialog (BaseActivity parent) {
		this.dialogLayout = (RelativeLayout) parent.findViewById(R.id.rlStandardDialog);
		this.messageView = (TextView) parent.findViewById(R.id.tvStandardDialogMessage);
		this.button1 = (Button) parent.findViewById(R.id.bStandardDialogButton1);
		this.button2 = (Button) parent.findViewById(R.id.bStandardDialogButton2);
		this.button3 = (Button) parent.findViewById(R.id.bStandardDialogButton3);
	}
	
	public boolean isShowing() {
		if(dialogLayout.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}
	
	public void clickPendingButton() {
		if (clickTarget == 1) {
			button1.performClick();
		} else if (clickTarget == 2) {
			button2.performClick();
		} else if (clickTarget == 3) {
			button3.performClick();
		}
	}
}
