/*
 * Shows an intro screen with a next button, and sets its texts in the activity's regular font.
 * Pressing the button reads a stored device id from preferences and asks the auth client for the
 * phone and country linked to it. A found pair opens password registration. An error response
 * opens email login instead. A failure stays on this screen and shows the error.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import est.auth.callback.CountryErrorCallback;
import est.taxi.android.App;
import est.taxi.android.R;

public class RocketFragment extends BaseSearchFragment {
	private FrameLayout nextButton;
	private TextView headText;
	private TextView bodyText;
	private ImageView rocketImage;
	private TextView endingText;
	private TextView buttonText;

	public static RocketFragment newInstance() {
		return new RocketFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_rocket, container, false);
		// The font is fetched once here and applied to the four text views after the click
		// listener is attached.
		Typeface typeface = getAct().getRegularFont();
		headText = view.findViewById(R.id.tvHead);
		bodyText = view.findViewById(R.id.tvBody);
		endingText = view.findViewById(R.id.tvEnding);
		buttonText = view.findViewById(R.id.loginButtonText);
		rocketImage = view.findViewById(R.id.ivRocket);
		nextButton = view.findViewById(R.id.btnNext);

		/**
		 * Нажатие на кнопку "Далее": проверяем сохранённый номер телефона.
		 */
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value passed as the phone is the stored device id, not a typed number; the
				// auth client resolves it to a phone and country.
				String phone = App.instance.preferences.getDeviceId();
				App.instance.getAuthClient().getPhoneAndCountryByDeviceId(phone, new CountryErrorCallback() {
					@Override
					public void onSelectionChanged(String phone, Country country) {
						// Phone and country come from the callback rather than local state; the
						// null and boolean arguments go to the activity unchanged.
						getAct().showPasswordRegistration(phone, null, country, false, true);
					}

					@Override
					public void onError(APIError error) {
						// Unlike onFailure below, which keeps the user here and shows the error,
						// this branch leaves the screen for email login.
						getAct().showEmailLogin();
					}

					@Override
					public void onFailure(APIError error) {
						showError(error);
					}
				});
			}
		});

		headText.setTypeface(typeface);
		bodyText.setTypeface(typeface);
		endingText.setTypeface(typeface);
		buttonText.setTypeface(typeface);
		return view;
	}

	@Override
	public String getScreenName() {
		return "FRocket";
	}
}
