/*
 * Lets the user type a feedback message and send it along with account, device, city and app
 * details. The send button calls sendFeedback, which builds a FeedbackInfo, hands it to
 * RequestSender and shows a loader. The reply comes back later through onEvent, which hides the
 * loader and then either closes the screen or reports the failure. Tapping the background hides
 * the soft keyboard.
 */
package est.taxi.android.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.FeedbackInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;

public class FeedbackFragment extends BaseStatusBarFragment {

	private EditText messageInput;

	public static FeedbackFragment newInstance()
	{
		return new FeedbackFragment();
	}

	@Override
	public void onEvent(ArgsBuilder e) {
		// 17 is the result of sending feedback
		if (e.code == 17) {
			hideLoader();
			String s;
			// codeOnly marks success here: the message is shown, the keyboard closed and the input
			// cleared before leaving through onBackPressed. Any other reply keeps the typed text
			// so it can be sent again.
			if (e.codeOnly) {
				showMessage(getStringRes(R.string.feedback_message_sent), false);

				hideKeyboard();
				Logger.debug("FeedbackFragment", "Broadcast received - feedback sended!");
				messageInput.setText("");
				getAct().onBackPressed();
			} else {
				s = getStringRes(R.string.feedback_message_not_sent);
				showMessage(s, false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
		View v = inflateWithMenu(layoutinflater, viewgroup, R.layout.fr_feedback);

		messageInput = (EditText) v.findViewById(R.id.fr_feedback_message);
		messageInput.setTypeface(getAct().getLightFont());

		LinearLayout llBackground = (LinearLayout) v.findViewById(R.id.llFeedBackBackground);
		// Taps on the background outside the text field dismiss the keyboard.
		llBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
			}
		});

		Button sendBtn = (Button) v.findViewById(R.id.txv_send);
		sendBtn.setTypeface(getAct().getRegularFont());
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
		return v;
	}

	@Override
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		// Without a focused view there is no window token to pass, so the keyboard is left alone.
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	private void sendFeedback() {
		// Blank or whitespace-only text is rejected before any request goes out, so no loader is
		// shown in that case.
		if (isMessageEmpty()) {
			showMessage(getStringRes(R.string.please_enter_message), true);
		} else {
			FeedbackInfo info = new FeedbackInfo();
			info.phone = App.instance.getAuthClient().getPhone(true);
			info.email = App.instance.getAuthClient().getEmail();
			info.userName = getFirstName();
			info.appVersion = App.instance.getVersionName();

			info.message = messageInput.getText().toString().trim() + "";
			info.deviceName = Build.BRAND + " " + Build.MODEL;
			info.deviceVersion = Build.VERSION.RELEASE;

			info.cityName = App.instance.preferences.getDeviceProfile().getCityName();
			info.taxiName = App.instance.preferences.getDeviceProfile().getTaxiName();

			info.deviceId = App.instance.preferences.getDeviceId();

			RequestSender.sendFeedback(getAct(), info);

			// The loader stays up until onEvent receives the send result and hides it.
			showLoader();
		}
	}

	private boolean isMessageEmpty() {
		return messageInput.getText().toString().trim().matches("");
	}

	public String getFirstName() {
		// Takes the first space-separated word of the full name, e.g. "Anna Petrova" gives "Anna".
		// A name without spaces is returned whole.
		return App.instance.getAuthClient().getFullName().split(" ")[0];
	}

	@Override
	protected String getLogName() {
		return "FeedbackFragment";
	}

	@Override
	public String getScreenName() {
		return "FFeedback";
	}
}
