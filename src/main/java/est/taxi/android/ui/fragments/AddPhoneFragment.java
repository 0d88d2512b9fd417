/*
 * Collects a phone number on an on-screen keypad, checks it against the selected country's mask,
 * registers it with the auth client and then asks for confirmation by call or by SMS. onCreateView
 * binds the views and wires the keypad to a PhoneMaskFormatter that edits phoneInput. It then
 * restores the last draft from shared preferences, lets fragment arguments override that draft,
 * and saves the merged result. Every text or focus change runs updateButtons, which recomputes
 * phoneValid and picks the confirm button and divider colour. The country comes from arguments,
 * app config or the picker reached through fetchCountries and onCountries; once a country is
 * chosen explicitly, later default updates are ignored.
 */
package est.taxi.android.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import est.auth.callback.ActionErrorCallback;
import est.auth.callback.CountryListCallback;
import est.auth.callback.ErrorMessageListener;
import est.auth.callback.FetchErrorCallback;
import est.auth.request.LanguageRequest;
import est.auth.request.PhoneCountryRequest;
import est.auth.request.PhoneLanguageCountryRequest;
import est.gui.controls.PhoneMaskFormatter;
import est.gui.controls.PreImeEditText;
import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.utils.PermissionHelper;
import est.taxi.android.utils.fonts.FontStorage;

import est.taxi.android.ui.fragments.listeners.CountryPickListener;

import java.util.ArrayList;

public class AddPhoneFragment extends BaseSearchFragment implements CountryListCallback, CountryPickListener {
	
	/**
	 * Shared-preferences file and keys for the unfinished draft: saveState writes them,
	 * restoreState reads them, and the static clearSavedState removes them.
	 */
	private static final String REG_SCREEN_SAVED_DATA = "regScreenSavedData";
	private static final String REG_SAVED_PHONE_CODE = "reg_saved_phone_code";
	private static final String REG_SAVED_PHONE = "reg_saved_phone";
	private static final String REG_SAVED_COUNTRY_ID = "reg_saved_country_id";
	
	/**
	 * The country is stored under "resultCountry", which prefillFromArgs reads; if that entry is
	 * null, prefillFromArgs falls back to the app config country.
	 */
	public static AddPhoneFragment newInstance(Country selectedCountry) {
		AddPhoneFragment f = new AddPhoneFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("resultCountry", selectedCountry);
		f.setArguments(bundle);
		return f;
	}
	
	private PhoneMaskFormatter phoneMask;
	FrameLayout rootFrame;
	FrameLayout topMarginsFrame;
	FrameLayout confirmByPhoneButton;
	FrameLayout confirmBySmsButton;
	LinearLayout phoneFrame;
	PreImeEditText phoneInput;
	FrameLayout codeFrame;
	FrameLayout contextTipFrame;
	View dividerView;
	TextView	codeText;
	TextView	confirmByPhoneText;
	TextView    confirmBySmsText;
	TextView contextTipPhone;
	TextView contextTipSms;
	/**
	 * phoneFocusLost is set on the first blur and never reset here, so the divider cannot turn to
	 * the error colour while the field keeps its first focus. phoneValid caches the last
	 * updateButtons result, and the confirm buttons read it through hasValidPhone.
	 */
	boolean     phoneFocusLost    = false;
	boolean     phoneValid        = false;
	/**
	 * Fallback id used by restoreState when nothing is saved. It is sent with the add and
	 * call-confirmation requests and cast to int for the mask.
	 */
	public long countryId = 643L;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_phone_add, container, false);
		rootFrame = (FrameLayout) view.findViewById(R.id.root);
		topMarginsFrame = (FrameLayout) view.findViewById(R.id.topMarginsFrame);
		phoneInput = (PreImeEditText) view.findViewById(R.id.etPhone);
		codeText = (TextView) view.findViewById(R.id.tvCode);
		confirmByPhoneText = (TextView) view.findViewById(R.id.confirmByPhoneButtonText);
		confirmBySmsText  = (TextView) view.findViewById(R.id.confirmBySMSButtonText);
		contextTipPhone = (TextView) view.findViewById(R.id.contextTipPhone);
		contextTipSms = (TextView) view.findViewById(R.id.contextTipSMS);
		
		phoneFrame = (LinearLayout) view.findViewById(R.id.framePhone);
		codeFrame = (FrameLayout) view.findViewById(R.id.frameCode);
		contextTipFrame = (FrameLayout) view.findViewById(R.id.contextTipLayout);
		confirmByPhoneButton = (FrameLayout) view.findViewById(R.id.confirmByPhoneButton);
		confirmBySmsButton = (FrameLayout) view.findViewById(R.id.confirmBySMSButton);
		
		
		final Typeface tfRegular = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
        final Typeface tfLight = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
        final Typeface tfItalic = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProItalic);
        final Typeface tfWindings2 = getAct().getFontStorage().getTypeface(FontStorage.Fonts.Wingdings2);
        final Typeface tfThin = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);
		
		phoneInput.setTypeface(tfThin);
		codeText.setTypeface(tfThin);
		confirmByPhoneText.setTypeface(tfThin);
		confirmBySmsText.setTypeface(tfThin);
		contextTipPhone.setTypeface(tfThin);
		contextTipSms.setTypeface(tfThin);
		
		// The call-confirmation path continues only once CALL_PHONE is granted, either at once in
		// the click handler or later in onRequestPermissionsResult.
		permissionHelper = new PermissionHelper(getContext(), rootFrame, this, Manifest.permission.CALL_PHONE, 124);
		
		dividerView = view.findViewById(R.id.dividerPhone);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  {
			phoneInput.setTextIsSelectable(true);
		} else {
			phoneInput.setFocusable(true);
		}

		// The touch is handed to the field under a temporarily swapped raw input type and then
		// consumed, so the field still moves its cursor or selection. The configured input type is
		// put back straight afterwards.
		phoneInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				//save current input type
				int inType = phoneInput.getInputType(); 

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  {                 
					phoneInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					phoneInput.setRawInputType(InputType.TYPE_NULL);
				}

				//directly call onTouchEvent instead of return false
				//in order to handle the event
				phoneInput.onTouchEvent(event);

				//restore the saved input type
				phoneInput.setInputType(inType);

				//since we consumed it above
				return true;
			}
		});
		
		
		setupKeypad(view);
		
		// Each edit, whether typed, restored or prefilled, resizes the text (18sp when empty, 25sp
		// otherwise) and re-runs the validity and button logic.
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length()==0) {
					phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				} else {
					phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);		
				}
				updateButtons();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		// One listener serves both the frame and the field; it only requests focus when the field
		// doesn't already have it, so repeated taps do nothing.
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!phoneInput.hasFocus()) {
					phoneInput.requestFocus();
					phoneInput.requestFocusFromTouch();
				}
			}
		};
		
		phoneFrame.setOnClickListener(ocl);
		phoneInput.setOnClickListener(ocl);
		
		// Every focus change re-evaluates the buttons and divider, and the first loss of focus
		// enables error colouring from then on.
		phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (! phoneFocusLost) {
						phoneFocusLost = true;
					}
				}
				updateButtons();
			}
		});
				
		// The draft is saved before the country fetch so it survives the trip to the picker; the
		// result arrives in onCountries, or onInit on failure.
		codeFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveState();
				App.instance.getAuthClient().fetchCountries(AddPhoneFragment.this);
			}
		});
		
		confirmBySmsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveState();
				if (hasValidPhone()) {
					addPhone(false);
				}
			}
		});
		
		// requestPermission returning true means the permission is already held, so the call path
		// starts now; otherwise addPhone(true) waits for onRequestPermissionsResult.
		confirmByPhoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveState();
				if (hasValidPhone()) {
					if (permissionHelper.requestPermission()) {
						addPhone(true);
					}
				}
			}
		});
		
		// Order matters. The mask must exist before restoreState and before setSmsMode, which only
		// calls updateButtons once the mask is set. prefillFromArgs runs after restoreState so
		// arguments win over the saved draft, and saveState then stores the merged state.
		phoneMask = new PhoneMaskFormatter(phoneInput);
		restoreState();
		setSmsMode(true);
		prefillFromArgs();
		saveState();
		
		phoneInput.requestFocus();
		phoneInput.requestFocusFromTouch();
		
		return view;
	}

	/**
	 * Once true it is never cleared in this class, so the non-explicit setCountry calls from
	 * onEvent and prefillFromArgs stop changing the country.
	 */
	private boolean countryChosenExplicitly = false;

	
	@Override
	public void onEvent(ArgsBuilder action) {
		super.onEvent(action);

		switch (action.code) {
			// Event code 50 re-applies the config country as a default; setCountry ignores it
			// after an explicit choice.
			case 50:
				setCountry(App.instance.config.getCountry(),false);
				break;
		}
	}
	private PermissionHelper permissionHelper = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a result that the helper reports as granted for its own request continues with call
		// confirmation; other results do nothing here.
		if (permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			addPhone(true);
			return;
		}
	}
	
	/**
	 * The sent number is the code label followed by the bare digits, e.g. code "+1" and digits
	 * "5551234" give "+15551234". The language id is fixed at 1. The follow-up confirmation
	 * request is issued from the add request's onStart callback: a call when callback is true, an
	 * SMS when false.
	 */
	private void addPhone(final boolean callback) {
		final PhoneLanguageCountryRequest addPhoneRequest = new PhoneLanguageCountryRequest();
		addPhoneRequest.setLanguage(1);
		final String digits = phoneMask.getDigits();
		final String phoneNumber = codeText.getText().toString() + digits;
		addPhoneRequest.setPhone(phoneNumber);
		addPhoneRequest.setCountryId(countryId);
		App.instance.getAuthClient().addPhone(addPhoneRequest, new FetchErrorCallback() {
			@Override
			public void onError(APIError aError) {
				showMessage("Не удалось добавить номер");
			}

			@Override
			public void onStart() {
				App.instance.getCodeAttemptTracker().savePhone(phoneNumber);

				// Call path: codeSent is cleared, and on success the activity shows the
				// waiting-for-call screen with the number and the message returned by the server.
				if (callback) {
					ConfirmPhoneFragment.codeSent = false;

					PhoneCountryRequest phoneCountryRequest = new PhoneCountryRequest();
					phoneCountryRequest.setCountryId(countryId);
					phoneCountryRequest.setPhone(phoneNumber);

					App.instance.getAuthClient().requestCallConfirmation(phoneCountryRequest, new ErrorMessageListener() {
						@Override
						public void onSuccess(String errorMessage) {
							getAct().showWaitingForCall(phoneNumber, errorMessage);
						}

						@Override
						public void onError(APIError error) {
							showError(error, "Не удалось запросить подтверждение по звонку");
						}
					});
				} else {

					// SMS path: codeSent is set. Starting the request records an attempt for the
					// number and opens the confirm screen with the selected country and the bare
					// digits. onError records attempts and shows a limit message, and onFailure
					// shows a generic message.
					ConfirmPhoneFragment.codeSent = true;

					LanguageRequest languageRequest = new LanguageRequest();
					languageRequest.setPhone(phoneNumber);
					languageRequest.setLanguageId(1);

					App.instance.getAuthClient().requestSmsConfirmation(languageRequest, new ActionErrorCallback() {
						@Override
						public void onStart() {
							App.instance.getCodeAttemptTracker().addAttempt(phoneNumber);
							getAct().showConfirmPhone(selectedCountry, digits);
						}

						@Override
						public void onError(APIError error) {
							App.instance.getCodeAttemptTracker().addAttempt(phoneNumber);
							App.instance.getCodeAttemptTracker().addAttempt(phoneNumber);
							showMessage("Не удалось отправить смс. Лимит попыток для данного номера исчерпан");
						}

						@Override
						public void onFailure(APIError error) {
							showMessage("Не удалось отправить смс");
						}
					});
				}
			}
		});
	}
	
	private void onPhoneChanged() {
		
	}
	
	/**
	 * Digit frames feed pressDigit, the SMS frame toggles the mode and the Del frame deletes one
	 * character. All key labels use the same thin typeface as the input.
	 */
	private void setupKeypad(View root) {
		final Typeface numbersTF = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);
		textKey1 = (TextView)root.findViewById(R.id.tvKey1);
		textKey2 = (TextView)root.findViewById(R.id.tvKey2);
		textKey3 = (TextView)root.findViewById(R.id.tvKey3);
		textKey4 = (TextView)root.findViewById(R.id.tvKey4);
		textKey5 = (TextView)root.findViewById(R.id.tvKey5);
		textKey6 = (TextView)root.findViewById(R.id.tvKey6);
		textKey7 = (TextView)root.findViewById(R.id.tvKey7);
		textKey8 = (TextView)root.findViewById(R.id.tvKey8);
		textKey9 = (TextView)root.findViewById(R.id.tvKey9);
		textKey0 = (TextView)root.findViewById(R.id.tvKey0);
		textKeySms = (TextView)root.findViewById(R.id.tvKeySMS);
		textKeyPhone = (TextView)root.findViewById(R.id.tvKeyPhone);
		textKey1.setTypeface(numbersTF);
		textKey2.setTypeface(numbersTF);
		textKey3.setTypeface(numbersTF);
		textKey4.setTypeface(numbersTF);
		textKey5.setTypeface(numbersTF);
		textKey6.setTypeface(numbersTF);
		textKey7.setTypeface(numbersTF);
		textKey8.setTypeface(numbersTF);
		textKey9.setTypeface(numbersTF);
		textKey0.setTypeface(numbersTF);
		textKeySms.setTypeface(numbersTF);
		textKeyPhone.setTypeface(numbersTF);
		
		
		frameKey1 = (FrameLayout)root.findViewById(R.id.flKey1);
		frameKey2 = (FrameLayout)root.findViewById(R.id.flKey2);
		frameKey3 = (FrameLayout)root.findViewById(R.id.flKey3);
		frameKey4 = (FrameLayout)root.findViewById(R.id.flKey4);
		frameKey5 = (FrameLayout)root.findViewById(R.id.flKey5);
		frameKey6 = (FrameLayout)root.findViewById(R.id.flKey6);
		frameKey7 = (FrameLayout)root.findViewById(R.id.flKey7);
		frameKey8 = (FrameLayout)root.findViewById(R.id.flKey8);
		frameKey9 = (FrameLayout)root.findViewById(R.id.flKey9);
		frameKey0 = (FrameLayout)root.findViewById(R.id.flKey0);
		frameKeySms = (FrameLayout)root.findViewById(R.id.flKeySMS);
		frameKeyDel = (FrameLayout)root.findViewById(R.id.flKeyDel);
		
		frameKey1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(1);
			}
		});
		frameKey2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(2);
			}
		});
		frameKey3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(3);
			}
		});
		frameKey4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(4);
			}
		});
		frameKey5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(5);
			}
		});
		frameKey6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(6);
			}
		});
		frameKey7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(7);
			}
		});
		frameKey8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(8);
			}
		});
		frameKey9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(9);
			}
		});
		frameKey0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressDigit(0);
			}
		});
		
		frameKeySms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMode();
			}
		});
		
		frameKeyDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDigit();
			}
		});
		
	}
	
	/**
	 * The mask handles insertion and formatting; the resulting text change reaches the
	 * TextWatcher, which refreshes the buttons.
	 */
	private void pressDigit(int digit) {
		phoneMask.insertDigit(digit);
		vibrateKeyPress();
	}
	
	private void deleteDigit() {
		phoneMask.deleteChar();
		vibrateKeyPress();
	}
	
	TextView textKey1;
	TextView textKey2;
	TextView textKey3;
	TextView textKey4;
	TextView textKey5;
	TextView textKey6;
	TextView textKey7;
	TextView textKey8;
	TextView textKey9;
	TextView textKey0;
	TextView textKeySms;
	TextView textKeyPhone;
	
	
	FrameLayout frameKey1;
	FrameLayout frameKey2;
	FrameLayout frameKey3;
	FrameLayout frameKey4;
	FrameLayout frameKey5;
	FrameLayout frameKey6;
	FrameLayout frameKey7;
	FrameLayout frameKey8;
	FrameLayout frameKey9;
	FrameLayout frameKey0;
	FrameLayout frameKeySms;
	FrameLayout frameKeyDel;
	
	private boolean smsMode = true;
	
	/**
	 * setSmsMode refreshes the buttons and swaps the key labels and tips; the key press then
	 * vibrates like a digit key.
	 */
	private void toggleMode() {
		if(smsMode) {
			setSmsMode(false);
		} else {
			setSmsMode(true);			
		}
		vibrateKeyPress();
	}

	public  Country selectedCountry;
	
	
	/**
	 * With no arguments nothing changes, and the restored country and digits stay. A passed
	 * country counts as an explicit choice, while the config fallback does not. A non-empty
	 * "phoneWithoutCode" replaces any restored digits.
	 */
	private void prefillFromArgs() {
		Bundle args = getArgs();
		if (args != null) {
			Country resultCountry = args.getParcelable("resultCountry");
			if (resultCountry != null) {
				setCountry(resultCountry, true);
			} else {
				setCountry(App.instance.config.getCountry(),false);
			}

			String phone = args.getString("phoneWithoutCode");
			if(phone !=null && !phone.equals("")) {
				phoneMask.clearText();
				phoneMask.insertText(phone);
			}
		}
	}
	
	/**
	 * When the number is valid, smsMode true shows the call button and false shows the SMS button;
	 * the hidden one stays INVISIBLE and keeps its layout space. When invalid, both buttons are
	 * GONE. Divider colour: focused and never blurred gives normal; focused after a blur gives
	 * normal if valid, else error; unfocused gives inactive if valid, else error.
	 */
	private void updateButtons() {
		phoneValid = isPhoneValid(String.valueOf(phoneInput.getText()));
		if (phoneValid) {
			if (smsMode) {
				confirmBySmsButton.setVisibility(View.INVISIBLE);
				confirmByPhoneButton.setVisibility(View.VISIBLE);
			} else {
				confirmBySmsButton.setVisibility(View.VISIBLE);
				confirmByPhoneButton.setVisibility(View.INVISIBLE);
			}
		} else {
			confirmByPhoneButton.setVisibility(View.GONE);
			confirmBySmsButton.setVisibility(View.GONE);
		}
		if (phoneInput.hasFocus()) {
			if (!phoneFocusLost) {
				setDividerColor(STATE_NORMAL);
			} else {
				if (phoneValid) {
					setDividerColor(STATE_NORMAL);
				} else {
					setDividerColor(STATE_ERROR);
				}
			}
		} else {
			if (phoneValid) {
				setDividerColor(STATE_INACTIVE);
			} else {
				setDividerColor(STATE_ERROR);
			}
		}
	}
	


	
	/**
	 * && binds tighter than ||. With a country mask the mask must be complete. Without one, the
	 * displayed text, formatting included, must be 8 to 16 characters long: 7 fails, 8 passes, 17
	 * fails.
	 */
	private boolean isPhoneValid(String str) {
		
		return phoneMask.isUsingCountryMask() && phoneMask.isComplete()
				|| (!phoneMask.isUsingCountryMask() && str.length() >= 8 && str.length() <= 16);
	}
	
    /**
     * Divider states mapped to colours in setDividerState.
     */
    final static int STATE_INACTIVE      = 0;
    final static int STATE_NORMAL        = 1;
    final static int STATE_ERROR         = 2;
	
	private void setDividerColor(int state) {
		setDividerState(dividerView, state);
	}
	
	private void setDividerState(View view, int state) {
		switch (state) {
			case STATE_INACTIVE:
				view.setBackgroundResource(R.color.color_side_menu_stat_panel_divider);
				break;
			case STATE_NORMAL:
				view.setBackgroundResource(R.color.color_est_orange);
				break;
			case STATE_ERROR:
				view.setBackgroundResource(R.color.color_registration_divider_error);
				break;
		}
		onPhoneChanged();
	}
	
	/**
	 * smsMode true shows the SMS key label and the phone tip; false shows the opposite pair.
	 */
	private void setSmsMode(boolean smsMode) {
		this.smsMode = smsMode;
		if(phoneMask!=null) {
			updateButtons();
		}
		if(smsMode) {
			textKeySms.setVisibility(View.VISIBLE);
			textKeyPhone.setVisibility(View.INVISIBLE);
			contextTipPhone.setVisibility(View.VISIBLE);
			contextTipSms.setVisibility(View.INVISIBLE);
		} else {
			textKeySms.setVisibility(View.INVISIBLE);			
			textKeyPhone.setVisibility(View.VISIBLE);
			contextTipPhone.setVisibility(View.INVISIBLE);
			contextTipSms.setVisibility(View.VISIBLE);
		}
	}



	@Override
	public String getScreenName() {
		return "FAddPhone";
	}
	/**
	 * Leaving by back discards the draft so the next visit starts empty; returning true reports
	 * the press as handled.
	 */
	@Override
	public boolean onBackPressed() {
		clearSavedState();
		return true;
	}
	private boolean hasValidPhone() {
		return phoneValid;
	}

	/**
	 * The picker receives the current bare digits (null if the mask isn't built yet) so they can
	 * travel along with the country choice.
	 */
	@Override
	public void onCountries(ArrayList<Country> countries) {
		hideKeyboard();
		String phoneStr = phoneMask!=null ? phoneMask.getDigits() : null;
		getAct().showSelectCountryCode(countries, phoneStr, 3);
	}
	
	/**
	 * Callback used by the country fetch; it only shows a short error toast.
	 */
	@Override public void onInit() {
		Toast.makeText(getAct(), "Ошибка получения стран", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Stores the code label, the bare digits without mask formatting, and countryId; apply writes
	 * asynchronously.
	 */
	protected void saveState() {
		SharedPreferences sp = getAct().getSharedPreferences(REG_SCREEN_SAVED_DATA,Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(REG_SAVED_PHONE_CODE, codeText.getText().toString());
		ed.putString(REG_SAVED_PHONE, phoneMask.getDigits());
		ed.putLong(REG_SAVED_COUNTRY_ID, countryId);
		ed.apply();
	}
	
	/**
	 * Static so it can run without an instance; it uses the current activity and does nothing when
	 * there is none.
	 */
	public static void clearSavedState() {
		Act act = App.instance.getCurrentActivity();
		if (act != null) {
			SharedPreferences sp  = act.getSharedPreferences(REG_SCREEN_SAVED_DATA, Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.remove(REG_SAVED_PHONE_CODE);
			ed.remove(REG_SAVED_PHONE);
			ed.remove(REG_SAVED_COUNTRY_ID);
			ed.apply();
		}
	}
	
	/**
	 * The current countryId is the default, so with no saved entry the field keeps its value.
	 * Empty saved strings leave the code label and input untouched rather than blanking them.
	 */
	protected void restoreState() {
		SharedPreferences sp = getAct().getSharedPreferences(REG_SCREEN_SAVED_DATA,Activity.MODE_PRIVATE);
		
		String phoneCode = sp.getString(REG_SAVED_PHONE_CODE, "");
		String phoneNumber = sp.getString(REG_SAVED_PHONE, "");
		countryId = sp.getLong(REG_SAVED_COUNTRY_ID, countryId);
				
		if (phoneCode.length() > 0) {
			codeText.setText(phoneCode);
		}
		
		if (phoneNumber.length() > 0) {
			phoneMask.clearText();
			phoneMask.insertText(phoneNumber);
		}
	}

	/**
	 * Both branches apply the same updates: selected country, id, code label and mask country,
	 * with the long id cast to int for the mask.
	 */
	@Override
	public void setCountry(Country country, boolean choseExplicitly) {
		//сделано так, чтобы если страна была выбрана явно то дальше она  ни когда не
		//перезописывалась на дефолтную
		if(choseExplicitly) {
			countryChosenExplicitly = true;
			selectedCountry = country;
			countryId = country.getCountryId();
			codeText.setText(country.getPhoneCode());
			phoneMask.setCountryCode((int) countryId);
			phoneMask.insertText("");
		} else if(!countryChosenExplicitly ) {
			selectedCountry = country;
			countryId = country.getCountryId();
			codeText.setText(country.getPhoneCode());
			phoneMask.setCountryCode((int) countryId);
			phoneMask.insertText("");
		}
	}
	

	
}
