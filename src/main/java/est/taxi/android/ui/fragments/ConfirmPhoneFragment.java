/*
 * Runs a phone-confirmation screen where the user enters a number behind a country code on an
 * on-screen keypad, then confirms it either by an incoming call or by a four-digit SMS code.
 * Keypad presses go through inputDigit and deleteDigit, which route each digit by focusedField: 0
 * is the phone formatter and 1–4 are the single-character code fields. Each code field's watcher
 * moves focus forward and calls verifyCode, which sends the code once all four fields are filled.
 * callStage switches between the call and SMS layouts, and the static codeSent flag carries the
 * SMS choice over to later instances. Phone, code and country id are persisted in the
 * "regScreenSavedData" preferences, while a one-second Timer re-evaluates the resend and skip
 * buttons from the attempt tracker; the other methods expect the views and formatters that
 * onCreateView binds.
 */
package est.taxi.android.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;
import est.auth.callback.ActionErrorCallback;
import est.auth.callback.CountryListCallback;
import est.auth.callback.CountryTaxiListener;
import est.auth.callback.ErrorMessageListener;
import est.auth.callback.FetchErrorCallback;
import est.auth.request.LanguageRequest;
import est.auth.request.PhoneCountryRequest;
import est.auth.request.PhoneLanguageCountryRequest;
import est.auth.request.VerifyCodeRequest;
import est.gui.overlay.KeyboardListener;
import est.gui.overlay.FormBuilder;
import est.gui.code.CodeFieldCallback;
import est.gui.controls.ConfirmCodeEditText;
import est.gui.controls.PhoneMaskFormatter;
import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.ui.fragments.listeners.CountryPickListener;
import est.taxi.android.utils.PermissionHelper;
import est.taxi.android.utils.fonts.FontStorage.Fonts;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements CodeFieldCallback so the code fields can call back into clearField and focusField,
 * and CountryPickListener so a chosen country arrives through setCountry.
 */
public class ConfirmPhoneFragment extends BaseSearchFragment implements CodeFieldCallback, CountryPickListener {
    @Override
    public String getScreenName() {
        return "FConfirmPhone";
    }

    /**
     * Static, so its value is shared by every instance and outlives a single fragment. It is set
     * true only after addPhone succeeds in the SMS path, read in onCreateView to choose the
     * starting mode (false means call mode), and reset by clearSavedState.
     */
    public static boolean codeSent = false;

    /**
     * Packs the country under "resultCountry" and, only when numberPart is non-null, the local
     * number under "phoneWithoutCode". restoreArguments later reads the phone key back.
     */
    public static ConfirmPhoneFragment newInstance(final Country item, final String numberPart) {
        ConfirmPhoneFragment fragment = new ConfirmPhoneFragment();

        Bundle args = new Bundle();
        args.putParcelable("resultCountry", item);
        if (numberPart != null) {
            args.putString("phoneWithoutCode", numberPart);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onEvent(ArgsBuilder event) {
        super.onEvent(event);

        // For event code 50 the configured country is re-applied as a non-user choice, so it is
        // ignored once the user has picked a country in setCountry.
        if (event.code == 50) {
            setCountry(App.instance.config.getCountry(), false);
        }
    }

    /**
     * Resets codeSent and removes the three keys that saveState writes, so the next screen starts
     * empty and in call mode.
     */
    public static void clearSavedState() {
        codeSent = false;

        // очистить параметры сохранения состояний
        Act act = App.instance.getCurrentActivity();

        // With no current activity there is no context for the preferences, so the saved keys stay
        // in place and only codeSent is reset.
        if (act != null) {
            SharedPreferences savedRegData = act.getSharedPreferences("regScreenSavedData", Context.MODE_PRIVATE);
            SharedPreferences.Editor savedRegDataEditor = savedRegData.edit();

            savedRegDataEditor.remove("reg_saved_phone_code");
            savedRegDataEditor.remove("reg_saved_phone");
            savedRegDataEditor.remove("reg_saved_country_id");
            // commit writes synchronously, so a restoreSavedState that runs right after this sees
            // the removed keys.
            savedRegDataEditor.commit();
        }
    }

    /**
     * Binds every view, wires all listeners and then restores state. The order at the end matters:
     * the formatter must exist before restoreSavedState uses it, the keypad labels must exist
     * before setCallMode touches them, and resendCodeButton must be bound before startResendTimer
     * hides it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.f_confirm_phone, container, false);

        root = fragment.findViewById(R.id.root);

        phoneField = fragment.findViewById(R.id.etPhone);
        countryCodeView = fragment.findViewById(R.id.tvCode);
        confirmByPhoneLabel = fragment.findViewById(R.id.confirmByPhoneButtonText);
        confirmBySmsLabel = fragment.findViewById(R.id.confirmBySMSButtonText);
        contextTip = fragment.findViewById(R.id.tvContextTip);
        phoneFrame = fragment.findViewById(R.id.framePhone);
        codeFrame = fragment.findViewById(R.id.frameCode);
        confirmPhoneLayout = fragment.findViewById(R.id.llConfirmPhone);
        confirmPhoneBlock = fragment.findViewById(R.id.flConfirmPhoneBlock);
        contextTipLayout = fragment.findViewById(R.id.contextTipLayout);
        resendCodeLabel = fragment.findViewById(R.id.tvResendCodeButton);
        passWithoutConfirmLabel = fragment.findViewById(R.id.tvPassWithoutConfirmButton);
        resendCodeButton = fragment.findViewById(R.id.resendCodeButton);
        passWithoutConfirmButton = fragment.findViewById(R.id.passWithoutConfirmButton);
        confirmByPhoneFrame = fragment.findViewById(R.id.confirmByPhoneButton);
        confirmBySmsFrame = fragment.findViewById(R.id.confirmBySMSButton);
        confirmBySmsButtonFrame = fragment.findViewById(R.id.confirmBySMSButtonFrame);
        codeDigit1 = fragment.findViewById(R.id.etConfirmationCode1);
        codeDigit2 = fragment.findViewById(R.id.etConfirmationCode2);
        codeDigit3 = fragment.findViewById(R.id.etConfirmationCode3);
        codeDigit4 = fragment.findViewById(R.id.etConfirmationCode4);

        // The same helper later decodes the result in onRequestPermissionsResult, where the 124
        // request code given here is matched.
        permissionRequester = new PermissionHelper(
                getContext(),
                root,
                this,
                Manifest.permission.CALL_PHONE,
                124
        );

        final Typeface tfLight = getAct().getFontStorage().getTypeface(Fonts.PFSquareSansProRegular);
        getAct().getFontStorage().getTypeface(Fonts.PFSquareSansProLight);
        getAct().getFontStorage().getTypeface(Fonts.PFSquareSansProItalic);
        final Typeface tfThin = getAct().getFontStorage().getTypeface(Fonts.PFSquareSansProThin);
        getAct().getFontStorage().getTypeface(Fonts.Wingdings2);

        phoneField.setTypeface(tfThin);
        countryCodeView.setTypeface(tfThin);
        contextTip.setTypeface(tfThin);
        confirmByPhoneLabel.setTypeface(tfThin);
        confirmBySmsLabel.setTypeface(tfThin);
        resendCodeLabel.setTypeface(tfLight);
        passWithoutConfirmLabel.setTypeface(tfLight);
        codeDigit1.setTypeface(tfThin);
        codeDigit2.setTypeface(tfThin);
        codeDigit3.setTypeface(tfThin);
        codeDigit4.setTypeface(tfThin);
        dividerPhone = fragment.findViewById(R.id.dividerPhone);

        asterisk1 = fragment.findViewById(R.id.ivAsterisk1);
        asterisk2 = fragment.findViewById(R.id.ivAsterisk2);
        asterisk3 = fragment.findViewById(R.id.ivAsterisk3);
        asterisk4 = fragment.findViewById(R.id.ivAsterisk4);
        divider1 = fragment.findViewById(R.id.vDivider1);
        divider2 = fragment.findViewById(R.id.vDivider2);
        divider3 = fragment.findViewById(R.id.vDivider3);
        divider4 = fragment.findViewById(R.id.vDivider4);

        // Must be created before restoreSavedState and restoreArguments run, because both write
        // into phoneInput.
        phoneInput = new PhoneMaskFormatter(phoneField);

        phoneField.requestFocus();
        phoneField.requestFocusFromTouch();

        // These formatters take countryId as it stands now, before restoreSavedState reads the
        // saved id. Unless the field was set earlier, that is the 643 default.
        codeInput1 = new PhoneMaskFormatter(codeDigit1);
        codeInput1.setCountryCode((int) countryId);
        codeInput2 = new PhoneMaskFormatter(codeDigit2);
        codeInput2.setCountryCode((int) countryId);

        codeInput3 = new PhoneMaskFormatter(codeDigit3);
        codeInput3.setCountryCode((int) countryId);

        codeInput4 = new PhoneMaskFormatter(codeDigit4);
        codeInput4.setCountryCode((int) countryId);

        // Swaps the raw input type for the duration of focusField and then restores the saved
        // type, so the field keeps its configured input type. Returning true consumes the touch,
        // so focus moves only through focusField.
        phoneField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputType = phoneField.getInputType();

                if (Build.VERSION.SDK_INT >= 11) {
                    phoneField.setRawInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    phoneField.setRawInputType(InputType.TYPE_NULL);
                }

                // Index 0 targets the phone field, and false places the caret at the end of the
                // existing text.
                focusField(0, false);

                phoneField.setInputType(inputType);

                return true;
            }
        });


        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {
                // An empty field shows its hint at 16sp; any text switches to 25sp.
                if (s.length() == 0) {
                    phoneField.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                } else {
                    phoneField.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
                }
                // Runs on every keystroke, so each change queries the auth client and the attempt
                // tracker through updateButtons and recomputes phoneValid.
                updateUi();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Shared by the frame and the field, so a tap anywhere on the phone row focuses the field,
        // and only if it is not already focused.
        View.OnClickListener phoneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!phoneField.hasFocus()) {
                    phoneField.requestFocus();
                    phoneField.requestFocusFromTouch();
                }
            }
        };

        phoneFrame.setOnClickListener(phoneClickListener);
        phoneField.setOnClickListener(phoneClickListener);


        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneField.setCursorVisible(true);
                } else {
                    phoneField.setCursorVisible(false);

                    // Marks the first blur. It is only ever set to true in this class, and it
                    // switches updateUi from always showing the active divider to showing the
                    // error colour for an invalid number.
                    if (!phoneFocusLost) {
                        phoneFocusLost = true;
                    }
                }

                updateUi();
            }
        });


        // A tap on the country-code area opens country selection instead of focusing anything.
        codeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCountry();
            }
        });


        // Each code field holds one digit. Once it is non-empty, its placeholder asterisk is
        // hidden, focus moves to the next field and verification is attempted.
        codeDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    codeDigit1.setGravity(Gravity.LEFT);
                    asterisk1.setVisibility(View.VISIBLE);
                } else {
                    asterisk1.setVisibility(View.INVISIBLE);
                    codeDigit1.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Index 2 is the next code field, and true puts the caret at its start.
                    focusField(2, true);
                    // Safe to call on every digit, since verifyCode does nothing until all four
                    // fields have text.
                    verifyCode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps only the first character. For example, "5" followed by a typed "7" gives
                // "57", which becomes "5". The clear and append calls re-enter this watcher, so
                // the empty branch and then the non-empty branch run again.
                if (editable.length() >= 2) {
                    Character chr = editable.charAt(0);
                    editable.clear();
                    editable.append(chr);
                }
            }
        });

        codeDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    codeDigit2.setGravity(Gravity.LEFT);
                    asterisk2.setVisibility(View.VISIBLE);
                } else {
                    asterisk2.setVisibility(View.INVISIBLE);
                    codeDigit2.setGravity(Gravity.CENTER_HORIZONTAL);
                    focusField(3, true);
                    verifyCode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() >= 2) {
                    Character chr = editable.charAt(0);
                    editable.clear();
                    editable.append(chr);
                }
            }
        });

        codeDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    codeDigit3.setGravity(Gravity.LEFT);
                    asterisk3.setVisibility(View.VISIBLE);
                } else {
                    asterisk3.setVisibility(View.INVISIBLE);
                    codeDigit3.setGravity(Gravity.CENTER_HORIZONTAL);
                    focusField(4, true);
                    verifyCode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() >= 2) {
                    Character chr = editable.charAt(0);
                    editable.clear();
                    editable.append(chr);
                }
            }
        });

        codeDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    codeDigit4.setGravity(Gravity.LEFT);
                    asterisk4.setVisibility(View.VISIBLE);
                } else {
                    asterisk4.setVisibility(View.INVISIBLE);
                    codeDigit4.setGravity(Gravity.CENTER_HORIZONTAL);
                    // As the last field it has no next field to focus, so it only verifies.
                    verifyCode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() >= 2) {
                    Character chr = editable.charAt(0);
                    editable.clear();
                    editable.append(chr);
                }
            }
        });

        // Registers the fragment as the callback for each field under the index 1–4 that
        // clearField and focusField use.
        codeDigit1.bindFormatter(1, this);
        codeDigit2.bindFormatter(2, this);
        codeDigit3.bindFormatter(3, this);
        codeDigit4.bindFormatter(4, this);


        // Same input-type swap as on the phone field. It keeps focusedField in step with the
        // tapped digit, so keypad input lands in that field.
        codeDigit1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputType = codeDigit1.getInputType();

                if (Build.VERSION.SDK_INT >= 11) {
                    codeDigit1.setRawInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    codeDigit1.setRawInputType(InputType.TYPE_NULL);
                }

                focusField(1, true);

                codeDigit1.setInputType(inputType);

                return true;
            }
        });

        codeDigit2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputType = codeDigit2.getInputType();

                if (Build.VERSION.SDK_INT >= 11) {
                    codeDigit2.setRawInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    codeDigit2.setRawInputType(InputType.TYPE_NULL);
                }

                focusField(2, true);

                codeDigit2.setInputType(inputType);

                return true;
            }
        });

        codeDigit3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputType = codeDigit3.getInputType();

                if (Build.VERSION.SDK_INT >= 11) {
                    codeDigit3.setRawInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    codeDigit3.setRawInputType(InputType.TYPE_NULL);
                }

                focusField(3, true);

                codeDigit3.setInputType(inputType);

                return true;
            }
        });

        codeDigit4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputType = codeDigit4.getInputType();

                if (Build.VERSION.SDK_INT >= 11) {
                    codeDigit4.setRawInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    codeDigit4.setRawInputType(InputType.TYPE_NULL);
                }

                focusField(4, true);

                codeDigit4.setInputType(inputType);

                return true;
            }
        });


        codeDigit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit1.setCursorVisible(true);
                } else {
                    codeDigit1.setCursorVisible(false);
                }
            }
        });

        codeDigit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit2.setCursorVisible(true);
                } else {
                    codeDigit2.setCursorVisible(false);
                }
            }
        });

        codeDigit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit3.setCursorVisible(true);
                } else {
                    codeDigit3.setCursorVisible(false);
                }
            }
        });

        codeDigit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit4.setCursorVisible(true);
                } else {
                    codeDigit4.setCursorVisible(false);
                }
            }
        });


        // From API 11 the fields are made text-selectable; older versions only get setFocusable.
        if (Build.VERSION.SDK_INT >= 11) {
            phoneField.setTextIsSelectable(true);
            codeDigit1.setTextIsSelectable(true);
            codeDigit2.setTextIsSelectable(true);
            codeDigit3.setTextIsSelectable(true);
            codeDigit4.setTextIsSelectable(true);
        } else {
            phoneField.setFocusable(true);
            codeDigit1.setFocusable(true);
            codeDigit2.setFocusable(true);
            codeDigit3.setFocusable(true);
            codeDigit4.setFocusable(true);
        }

        // Cursors start hidden; the focus listeners show a cursor only while its field holds
        // focus.
        codeDigit1.setCursorVisible(false);
        codeDigit2.setCursorVisible(false);
        codeDigit3.setCursorVisible(false);
        codeDigit4.setCursorVisible(false);


        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });


        confirmByPhoneFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phoneValid is computed in updateUi, so a tap is ignored until the text length
                // falls in the range isValidPhone accepts.
                if (phoneValid) {
                    addPhoneNumber();
                }
            }
        });

        confirmBySmsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneValid) {
                    addPhoneAndSendSms();
                }
            }
        });


        // Cancels the resend timer before leaving, so the task no longer posts updates to this
        // view.
        passWithoutConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopTimer();

                getAct().showCallTaxi();
            }
        });

        // Must run before setCallMode, which sets the visibility of keyLabelSms and keyLabelPhone,
        // assigned here.
        setupKeypad(fragment);

        // Saved preferences are applied first, then the arguments; a non-empty "phoneWithoutCode"
        // argument therefore replaces a saved phone.
        restoreSavedState();
        restoreArguments();

        // Writes the merged result straight back, so the preferences match what is on screen.
        saveState();

        // A screen that has already sent an SMS reopens in SMS mode; otherwise it starts in call
        // mode.
        setCallMode(!codeSent);

        if (!codeSent) {
            contextTipLayout.setVisibility(View.VISIBLE);
        }

        // Starts the one-second resend checker; stopTimer relies on this timer having been
        // created.
        startResendTimer();

        return fragment;
    }

    /**
     * Attaches the root view with this fragment to the builder before the base class finishes
     * building the keyboard listener.
     */
    @Override
    protected KeyboardListener buildForm(FormBuilder builder) {
        builder.attach(root, this);
        return super.buildForm(builder);
    }

    /**
     * Call-confirmation path: makes sure the auth client knows the number, then asks for a
     * confirmation call.
     */
    public void addPhoneNumber() {
        final String phone = getFullPhone();

        // проверить статус
        if (App.instance.getAuthClient().hasPhone(phone)) {
            requestCallConfirmation(phone);
        } else {
            // добавить в список отправленных
            PhoneLanguageCountryRequest req = new PhoneLanguageCountryRequest();
            req.setLanguage(1);
            req.setPhone(phone);
            req.setCountryId(countryId);
            App.instance.getAuthClient().addPhone(req, new FetchErrorCallback() {
                @Override
                public void onError(APIError error) {
                    showError(error, "Не удалось добавить номер");
                }

                // The number is recorded in the attempt tracker before the call request, so the
                // resend timer can find its attempt data.
                @Override
                public void onStart() {
                    App.instance.getCodeAttemptTracker().savePhone(phone);

                    requestCallConfirmation(phone);
                }
            });
        }
    }

    /**
     * This is the second half of requestCallConfirmation. When the CALL_PHONE grant arrives while
     * still in call stage, the whole addPhoneNumber flow runs again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final boolean permissionGranted = permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionGranted && callStage) {
            addPhoneNumber();
        }
    }

    /**
     * When requestPermission returns false, nothing is sent here. The call request is repeated
     * from onRequestPermissionsResult once permission is granted.
     */
    private void requestCallConfirmation(final String phone) {
        if (permissionRequester.requestPermission()) {
            PhoneCountryRequest req = new PhoneCountryRequest();
            req.setCountryId(countryId);
            req.setPhone(phone);

            App.instance.getAuthClient().requestCallConfirmation(req, new ErrorMessageListener() {
                @Override
                public void onSuccess(String message) {
                    // Stops the resend checker before leaving for the waiting-for-call screen,
                    // which receives the number and the server's message.
                    stopTimer();

                    getAct().showWaitingForCall(phone, message);
                }

                @Override
                public void onError(APIError error) {
                    showMessage("Не удалось запросить подтверждение по звонку");
                }
            });

        }
    }


    /**
     * SMS path: unlike addPhoneNumber, it always calls addPhone, even for a number the client
     * already holds.
     */
    public void addPhoneAndSendSms() {
        final String phone = getFullPhone();

        PhoneLanguageCountryRequest req = new PhoneLanguageCountryRequest();
        req.setLanguage(1);
        req.setPhone(phone);
        req.setCountryId(countryId);
        App.instance.getAuthClient().addPhone(req, new FetchErrorCallback() {
            @Override
            public void onError(APIError error) {
                showMessage("Не удалось добавить номер");
            }

            @Override
            public void onStart() {
                // Set before the SMS request is made, so even a failed SMS request leaves later
                // instances opening in SMS mode.
                codeSent = true;
                App.instance.getCodeAttemptTracker().savePhone(phone);
                phoneInput.getDigits();

                LanguageRequest langReq = new LanguageRequest();
                langReq.setPhone(phone);
                langReq.setLanguageId(1);
                App.instance.getAuthClient().requestSmsConfirmation(langReq, new ActionErrorCallback() {

                    // A successful request counts one attempt, then restarts the resend timer so
                    // its 60-second check is measured from this attempt.
                    @Override
                    public void onStart() {
                        App.instance.getCodeAttemptTracker().addAttempt(phone);

                        stopTimer();

                        // Clears any digits already typed one second later and moves focus to the
                        // first code field.
                        scheduleCodeClear();

                        startResendTimer();

                        updateUi();
                    }

                    @Override
                    public void onError(APIError error) {
                        App.instance.getCodeAttemptTracker().addAttempt(phone);

                        App.instance.getCodeAttemptTracker().addAttempt(phone);

                        showMessage("Не удалось отправить смс. Лимит попыток для данного номера исчерпан");
                    }

                    @Override
                    public void onFailure(APIError error) {
                        showMessage("Не удалось отправить смс");
                    }
                });
            }
        });
    }

    /**
     * Flips between call and SMS mode from the keypad's SMS key, with a key-press vibration.
     */
    private void toggleStage() {
        if (callStage) {
            setCallMode(false);
        } else {
            setCallMode(true);
        }
        vibrateKeyPress();
    }

    /**
     * Only sets visibility; nothing is sent. updateUi is skipped when called before phoneInput
     * exists, because it reads the formatter.
     */
    private void setCallMode(final boolean isSet) {
        callStage = isSet;

        if (phoneInput != null)
            updateUi();

        if (isSet) {
            updateCallButton();
            confirmBySmsButtonFrame.setVisibility(View.INVISIBLE);
            confirmPhoneBlock.setVisibility(View.INVISIBLE);
            contextTipLayout.setVisibility(View.VISIBLE);
            contextTip.setText("Для подтверждения номера телефона совершите бесплатный звонок. Вызов будет автоматически сброшен без «поднятия трубки»");
            keyLabelSms.setVisibility(View.VISIBLE);
            keyLabelPhone.setVisibility(View.INVISIBLE);
            // Call mode needs the phone field, so focus moves back to it from any code digit, with
            // the caret at the end.
            if (focusedField != 0) {
                focusField(0, false);
            }
        } else {
            // SMS mode hides the call button and shows the SMS button frame and the code-entry
            // block. The keypad label swaps the other way, offering a switch back.
            confirmByPhoneFrame.setVisibility(View.GONE);
            confirmBySmsButtonFrame.setVisibility(View.VISIBLE);
            confirmPhoneBlock.setVisibility(View.VISIBLE);
            contextTip.setText("Для подтверждения номера телефона вам будет выслано смс с кодом");
            keyLabelSms.setVisibility(View.INVISIBLE);
            keyLabelPhone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The call button appears only when the formatter reports a complete number; updateSmsButton
     * applies the same rule to the SMS button.
     */
    private void updateCallButton() {
        if (phoneInput.isComplete()) {
            confirmByPhoneFrame.setVisibility(View.VISIBLE);
        } else {
            confirmByPhoneFrame.setVisibility(View.GONE);
        }
    }

    private void updateSmsButton() {
        if (phoneInput.isComplete()) {
            confirmBySmsFrame.setVisibility(View.VISIBLE);
        } else {
            confirmBySmsFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the configured country rather than the "resultCountry" argument, and as a non-user
     * choice, so it does not override a country the user picked.
     */
    protected void restoreArguments() {
        Bundle args = getArgs();
        if (args != null) {
            setCountry(App.instance.config.getCountry(), false);

            String phone = args.getString("phoneWithoutCode");
            // A non-empty argument replaces the formatter's text entirely; null or "" leaves the
            // restored phone in place.
            if (phone != null && !phone.equals("")) {
                phoneInput.clearText();
                phoneInput.insertText(phone);
            }
        }
    }

    /**
     * In SMS mode the first code digit receives focus once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!callStage) focusField(1, true);
    }

    /**
     * Cancels the resend timer before the view goes away, so its task stops posting to views that
     * are being destroyed.
     */
    @Override
    public void onDestroyView() {
        stopTimer();
        super.onDestroyView();
    }

    /**
     * Binds the on-screen digit, SMS and delete keys. Digits go to inputDigit, delete goes to
     * deleteDigit and the SMS key goes to toggleStage.
     */
    private void setupKeypad(View view) {
        final Typeface tfThin = getAct().getFontStorage().getTypeface(Fonts.PFSquareSansProThin);

        keyLabel1 = view.findViewById(R.id.tvKey1);
        keyLabel2 = view.findViewById(R.id.tvKey2);
        keyLabel3 = view.findViewById(R.id.tvKey3);
        keyLabel4 = view.findViewById(R.id.tvKey4);
        keyLabel5 = view.findViewById(R.id.tvKey5);
        keyLabel6 = view.findViewById(R.id.tvKey6);
        keyLabel7 = view.findViewById(R.id.tvKey7);
        keyLabel8 = view.findViewById(R.id.tvKey8);
        keyLabel9 = view.findViewById(R.id.tvKey9);
        keyLabel0 = view.findViewById(R.id.tvKey0);
        keyLabelSms = view.findViewById(R.id.tvKeySMS);
        keyLabelPhone = view.findViewById(R.id.tvKeyPhone);

        keyLabel1.setTypeface(tfThin);
        keyLabel2.setTypeface(tfThin);
        keyLabel3.setTypeface(tfThin);
        keyLabel4.setTypeface(tfThin);
        keyLabel5.setTypeface(tfThin);
        keyLabel6.setTypeface(tfThin);
        keyLabel7.setTypeface(tfThin);
        keyLabel8.setTypeface(tfThin);
        keyLabel9.setTypeface(tfThin);
        keyLabel0.setTypeface(tfThin);
        keyLabelSms.setTypeface(tfThin);
        keyLabelPhone.setTypeface(tfThin);

        keyFrame1 = view.findViewById(R.id.flKey1);
        keyFrame2 = view.findViewById(R.id.flKey2);
        keyFrame3 = view.findViewById(R.id.flKey3);
        keyFrame4 = view.findViewById(R.id.flKey4);
        keyFrame5 = view.findViewById(R.id.flKey5);
        keyFrame6 = view.findViewById(R.id.flKey6);
        keyFrame7 = view.findViewById(R.id.flKey7);
        keyFrame8 = view.findViewById(R.id.flKey8);
        keyFrame9 = view.findViewById(R.id.flKey9);
        keyFrame0 = view.findViewById(R.id.flKey0);
        keyFrameSms = view.findViewById(R.id.flKeySMS);
        keyFrameDel = view.findViewById(R.id.flKeyDel);


        keyFrame1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(1);
            }
        });

        keyFrame2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(2);
            }
        });

        keyFrame3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(3);
            }
        });

        keyFrame4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(4);
            }
        });

        keyFrame5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(5);
            }
        });

        keyFrame6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(6);
            }
        });

        keyFrame7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(7);
            }
        });

        keyFrame8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(8);
            }
        });

        keyFrame9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(9);
            }
        });

        keyFrame0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(0);
            }
        });

        keyFrameSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleStage();
            }
        });

        keyFrameDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDigit();
            }
        });
    }

    /**
     * Routes a keypad digit to whichever formatter focusedField names. An index outside 0–4
     * inserts nothing but still vibrates.
     */
    private void inputDigit(int digit) {
        switch (focusedField) {
            case 0:
                phoneInput.insertDigit(digit);
                break;
            case 1:
                codeInput1.insertDigit(digit);
                break;
            case 2:
                codeInput2.insertDigit(digit);
                break;
            case 3:
                codeInput3.insertDigit(digit);
                break;
            case 4:
                codeInput4.insertDigit(digit);
                break;
        }
        vibrateKeyPress();
    }

    /**
     * Deletes in the focused field. For code fields 2–4, pressing delete on an empty field clears
     * the previous field and moves focus back to it.
     */
    private void deleteDigit() {
        switch (focusedField) {
            case 0:
                phoneInput.deleteChar();
                break;
            case 1:
                codeInput1.deleteChar();
                break;
            case 2:
                // For example, with focus on field 3 and field 3 empty, field 2 is cleared and
                // focused with the caret at its start.
                if (codeDigit2.getText().toString().length() > 0) {
                    codeInput2.deleteChar();
                } else {
                    clearField(1);
                    focusField(1, true);
                }
                break;
            case 3:
                if (codeDigit3.getText().toString().length() > 0) {
                    codeInput3.deleteChar();
                } else {
                    clearField(2);
                    focusField(2, true);
                }
                break;
            case 4:
                if (codeDigit4.getText().toString().length() > 0) {
                    codeInput4.deleteChar();
                } else {
                    clearField(3);
                    focusField(3, true);
                }
                break;
        }
        vibrateKeyPress();
    }


    /**
     * Cancels any previous resend timer so only one ResendTimerTask runs from this field. The
     * Timer is replaced on each call because a cancelled Timer cannot be rescheduled.
     */
    protected void startResendTimer() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timerTask = new ResendTimerTask();
        // Zero delay makes the first check run at once, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);

        // Hidden until the timer task decides that 60 seconds have passed since the last attempt.
        resendCodeButton.setVisibility(View.GONE);
    }


    /**
     * Chooses which action buttons show, based on whether the auth client knows the full number
     * and whether any code attempt has been made for it.
     */
    private void updateButtons() {
        // получить номер телефона

        String phone = getFullPhone();

        boolean phoneSaved = App.instance.getAuthClient().hasPhone(phone);
        boolean phoneAttempted = App.instance.getCodeAttemptTracker().getAttemptCount(phone) > 0;

        if (!callStage) {
            // In SMS mode, a known number with at least one attempt means a code is expected, so
            // code entry is shown and the send-SMS button is hidden.
            if (phoneSaved && phoneAttempted) {
                confirmPhoneLayout.setVisibility(View.VISIBLE);
                contextTipLayout.setVisibility(View.INVISIBLE);
                confirmBySmsFrame.setVisibility(View.GONE);
            } else {
                confirmPhoneLayout.setVisibility(View.GONE);
                contextTipLayout.setVisibility(View.VISIBLE);
                updateSmsButton();
            }
        } else {
            updateCallButton();
        }
    }

    /**
     * Sends the four digits with the full phone to confirmPhone, but only when every field has
     * text; otherwise it returns without a request.
     */
    protected void verifyCode() {
        String digit1 = codeDigit1.getText().toString();
        String digit2 = codeDigit2.getText().toString();
        String digit3 = codeDigit3.getText().toString();
        String digit4 = codeDigit4.getText().toString();

        // For example, fields "1", "2", "3" and "4" produce code "1234". If any field is empty,
        // nothing is sent.
        if (digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0 && digit4.length() > 0) {
            String code = digit1 + digit2 + digit3 + digit4;
            String phone = getFullPhone();

            // отправить на сервер
            VerifyCodeRequest req = new VerifyCodeRequest();
            req.setPhone(phone);
            req.setCode(code);

            // The keyboard is hidden before the request; an error response shows it again on the
            // phone field.
            hideKeyboard();

            App.instance.getAuthClient().confirmPhone(req, new CountryTaxiListener() {
                @Override
                public void onError(APIError error) {
                    // Turns all code dividers to the error colour and clears the digits one second
                    // later.
                    showCodeError();

                    showKeyboard(phoneField);
                }

                @Override
                public void onFailure(APIError error) {
                    saveState();
                    stopTimer();

                    getAct().showConnectionError(0, true);
                    showMessage("Ошибка подключения");
                }

                // onDone, onStart and onFinish each save state, stop the timer and return to the
                // root fragment. Whichever of them the client invokes ends this screen.
                @Override
                public void onDone() {
                    saveState();
                    stopTimer();

                    navigateNext();
                }

                @Override
                public void onStart() {
                    saveState();
                    stopTimer();

                    navigateNext();
                }

                @Override
                public void onFinish() {
                    saveState();
                    stopTimer();

                    navigateNext();
                }

                // The server offers a country list, so selection opens without the two flags that
                // showSelectCountry receives here.
                @Override
                public void onCountries(ArrayList<Country> countries) {
                    saveState();
                    stopTimer();

                    getAct().showSelectCountry(countries, false, false);
                }

                // Expects a non-empty list. The chosen taxi becomes the device profile and the
                // network manager connects to it before navigation.
                @Override
                public void onTaxis(List<Taxi> taxis) {
                    saveState();

                    stopTimer();

                    hideKeyboard();

                    Taxi defaultTaxi = null;
                    // The loop does not break, so when several taxis are flagged default, the last
                    // one in the list wins.
                    for (Taxi taxi : taxis) {
                        if (taxi.getIsDefault() == 1) {
                            defaultTaxi = taxi;
                        }
                    }

                    // no default taxi, take the first one
                    if (defaultTaxi == null)
                        defaultTaxi = taxis.get(0);

                    PassengerProfile passprofile = new PassengerProfile(defaultTaxi);

                    App.instance.preferences.setDeviceProfile(passprofile);
                    App.instance.networkManager.connect(defaultTaxi, true);

                    App.instance.getCurrentActivity().restoreRootFragment();

                    navigateNext();
                }
            });
        }
    }

    /**
     * Concatenates the code view's text with the formatter's digits. For example, "+7" and
     * "9001234567" give "+79001234567", and this one string is used for every request and tracker
     * lookup.
     */
    private String getFullPhone() {
        return countryCodeView.getText().toString() + phoneInput.getDigits();
    }

    /**
     * Re-requests the SMS code for a valid number. An invalid number only flashes the error state
     * and shows a toast.
     */
    protected void resendCode() {
        if (phoneValid) {
            final String phone = getFullPhone();

            LanguageRequest req = new LanguageRequest();
            req.setPhone(phone);
            req.setLanguageId(1);

            App.instance.getAuthClient().requestSmsConfirmation(req, new ActionErrorCallback() {

                @Override
                public void onStart() {

                    App.instance.getCodeAttemptTracker().addAttempt(phone);

                    // After a successful resend, this reddens the code dividers and clears old
                    // digits one second later, so the user re-enters the new code.
                    showCodeError();

                    Toast.makeText(getAct(), "Код отправлен", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(APIError error) {
                    App.instance.getCodeAttemptTracker().addAttempt(phone);

                    App.instance.getCodeAttemptTracker().addAttempt(phone);

                    showMessage("Не удалось отправить смс. Лимит попыток для данного номера исчерпан");
                }

                @Override
                public void onFailure(APIError error) {
                    showError(error, "Не удалось отправить смс");

                    saveState();
                    hideKeyboard();
                }
            });
        } else {
            // The divider flash also schedules a clear of the code fields, even though no request
            // was made.
            showCodeError();
            Toast.makeText(getAct(), "Некорректный номер", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets all four code dividers to state 2, the error colour, then schedules the fields to
     * clear; the next focusField call resets the colours.
     */
    protected void showCodeError() {
        setDividerColor(divider1, 2);
        setDividerColor(divider2, 2);
        setDividerColor(divider3, 2);
        setDividerColor(divider4, 2);
        scheduleCodeClear();
    }

    /**
     * Each call creates its own Timer with a one-shot ClearCodeTask after 1000 ms. That Timer is
     * not the timer field, so stopTimer does not cancel it.
     */
    protected void scheduleCodeClear() {
        Timer timer = new Timer();
        timer.schedule(new ClearCodeTask(), 1000);
    }

    /**
     * Reads back what saveState wrote. A missing key yields "", which leaves the view untouched,
     * and a missing country id keeps the current countryId.
     */
    protected void restoreSavedState() {
        SharedPreferences savedRegData = getAct().getSharedPreferences("regScreenSavedData", Context.MODE_PRIVATE);
        String code = savedRegData.getString("reg_saved_phone_code", "");
        String phone = savedRegData.getString("reg_saved_phone", "");
        // The formatter's country code must be set before the saved phone is inserted, so that the
        // number is formatted for that country.
        countryId = savedRegData.getLong("reg_saved_country_id", countryId);

        phoneInput.setCountryCode((int) countryId);

        // Only a non-empty saved code replaces the code view's text.
        if (code.length() > 0) {
            countryCodeView.setText(code);
        }
        if (phone.length() > 0) {
            phoneInput.insertText("");
            phoneInput.insertText(phone);
        }
    }

    /**
     * Persists the code view text, the formatter's digits and countryId under the keys that
     * restoreSavedState and clearSavedState use. commit writes synchronously.
     */
    protected void saveState() {
        SharedPreferences savedRegData = getAct().getSharedPreferences("regScreenSavedData", Context.MODE_PRIVATE);
        SharedPreferences.Editor savedRegDataEditor = savedRegData.edit();

        savedRegDataEditor.putString("reg_saved_phone_code", countryCodeView.getText().toString());
        savedRegDataEditor.putString("reg_saved_phone", phoneInput.getDigits());
        savedRegDataEditor.putLong("reg_saved_country_id", countryId);
        savedRegDataEditor.commit();
    }

    /**
     * Refreshes the buttons and the phoneValid flag, then colours the phone divider: 0 normal, 1
     * active, 2 error.
     */
    protected void updateUi() {
        updateButtons();
        phoneValid = isValidPhone(phoneField.getText() + "");

        // While focused, an invalid number shows the error colour only after phoneFocusLost is
        // set, so the user is not flagged while first typing. When unfocused, an invalid number
        // always shows the error colour.
        if (phoneField.hasFocus()) {
            if (!phoneFocusLost) {
                setPhoneDividerState(1);
            } else {
                if (!phoneValid) {
                    setPhoneDividerState(2);
                } else {
                    setPhoneDividerState(1);
                }
            }
        } else {
            if (!phoneValid) {
                setPhoneDividerState(2);
            } else {
                setPhoneDividerState(0);
            }
        }
    }

    /**
     * Checks the length of the field's displayed text, not the digit-only string from getDigits.
     * For example, 7 characters fail, while 8 and 16 pass.
     */
    private boolean isValidPhone(String phone) {
        return phone.length() >= 8 && phone.length() <= 16;
    }

    private void setPhoneDividerState(final int state) {
        setDividerColor(dividerPhone, state);
    }

    /**
     * Clears one code field by its 1–4 index; any other index does nothing. Clearing fires that
     * field's watcher, which shows its asterisk again.
     */
    @Override
    public void clearField(int fieldNum) {
        switch (fieldNum) {
            case 1:
                codeDigit1.getText().clear();
                break;
            case 2:
                codeDigit2.getText().clear();
                break;
            case 3:
                codeDigit3.getText().clear();
                break;
            case 4:
                codeDigit4.getText().clear();
        }
    }

    /**
     * Records the new focus index for keypad routing and highlights only the matching code
     * divider. Index 0 resets all four code dividers to normal.
     */
    @Override
    public void focusField(final int fieldNum, final boolean start) {
        focusedField = fieldNum;
        switch (fieldNum) {
            case 0:
                focusAndSelect(phoneField, start);
                setDividerColor(divider1, 0);
                setDividerColor(divider2, 0);
                setDividerColor(divider3, 0);
                setDividerColor(divider4, 0);
                break;
            case 1:
                focusAndSelect(codeDigit1, start);
                setDividerColor(divider1, 1);
                setDividerColor(divider2, 0);
                setDividerColor(divider3, 0);
                setDividerColor(divider4, 0);
                break;
            case 2:
                focusAndSelect(codeDigit2, start);
                setDividerColor(divider1, 0);
                setDividerColor(divider2, 1);
                setDividerColor(divider3, 0);
                setDividerColor(divider4, 0);
                break;
            case 3:
                focusAndSelect(codeDigit3, start);
                setDividerColor(divider1, 0);
                setDividerColor(divider2, 0);
                setDividerColor(divider3, 1);
                setDividerColor(divider4, 0);
                break;
            case 4:
                focusAndSelect(codeDigit4, start);
                setDividerColor(divider1, 0);
                setDividerColor(divider2, 0);
                setDividerColor(divider3, 0);
                setDividerColor(divider4, 1);
        }
    }

    // state: 0 - normal, 1 - active, 2 - error
    private void setDividerColor(View divider, int state) {
        // Any state other than 0, 1 or 2 leaves the background unchanged.
        switch (state) {
            case 0: {
                divider.setBackgroundResource(R.color.color_side_menu_stat_panel_divider);
            } break;
            case 1: {
                divider.setBackgroundResource(R.color.color_est_orange);
            }  break;
            case 2: {
                divider.setBackgroundResource(R.color.color_registration_divider_error);
            }  break;
        }
    }

    /**
     * Moves the caret only if focus was granted and the field has text: start puts it at 0,
     * otherwise it goes to the end.
     */
    private void focusAndSelect(EditText field, final boolean start) {
        if (field.requestFocus()) {
            String text = field.getText().toString();
            if (text.length() > 0) {
                field.setSelection(start ? 0 : text.length());
            }
        }
    }

    /**
     * Cancels and purges the resend timer. Its precondition is that startResendTimer has already
     * created timer.
     */
    private void stopTimer() {
        timer.cancel();
        timer.purge();
    }

    /**
     * Saves state first so the typed phone and country survive navigation to the country picker.
     */
    protected void chooseCountry() {
        saveState();

        App.instance.getAuthClient().fetchCountries(new CountryListCallback() {

            // The onInit callback is where this code shows the country-loading failure toast.
            @Override
            public void onInit() {
                Toast.makeText(getAct(), "Ошибка получения стран", Toast.LENGTH_SHORT).show();
            }

            // The local digits already typed are passed to the picker along with the list, so the
            // number can carry over after a country is chosen.
            @Override
            public void onCountries(ArrayList<Country> list) {
                hideKeyboard();
                stopTimer();

                // create string for already entered phone number without country code
                String phoneNumber = phoneInput != null ? phoneInput.getDigits() : null;

                getAct().showSelectCountryCode(list, phoneNumber, 4);
            }
        });
    }

    /**
     * The resend-check timer and its task. Only startResendTimer replaces them and only stopTimer
     * cancels them.
     */
    protected Timer timer;
    protected ResendTimerTask timerTask;

    FrameLayout root;
    EditText phoneField;
    TextView countryCodeView;
    TextView contextTip;
    LinearLayout phoneFrame;
    FrameLayout codeFrame;
    LinearLayout confirmPhoneLayout;
    FrameLayout confirmPhoneBlock;
    FrameLayout contextTipLayout;
    TextView resendCodeLabel;
    TextView passWithoutConfirmLabel;
    FrameLayout resendCodeButton;
    FrameLayout passWithoutConfirmButton;
    TextView confirmByPhoneLabel;
    TextView confirmBySmsLabel;
    FrameLayout confirmByPhoneFrame;
    FrameLayout confirmBySmsFrame;
    FrameLayout confirmBySmsButtonFrame;
    ConfirmCodeEditText codeDigit1;
    ConfirmCodeEditText codeDigit2;
    ConfirmCodeEditText codeDigit3;
    ConfirmCodeEditText codeDigit4;
    View dividerPhone;
    ImageView asterisk1, asterisk2, asterisk3, asterisk4;
    View divider1, divider2, divider3, divider4;

    FrameLayout keyFrame1, keyFrame2, keyFrame3, keyFrame4, keyFrame5, keyFrame6, keyFrame7, keyFrame8, keyFrame9, keyFrame0, keyFrameSms, keyFrameDel;
    TextView keyLabel1, keyLabel2, keyLabel3, keyLabel4, keyLabel5, keyLabel6, keyLabel7, keyLabel8, keyLabel9, keyLabel0, keyLabelSms, keyLabelPhone;

    private PhoneMaskFormatter phoneInput;
    private PhoneMaskFormatter codeInput1;
    private PhoneMaskFormatter codeInput2;
    private PhoneMaskFormatter codeInput3;
    private PhoneMaskFormatter codeInput4;

    /**
     * Default country id, used until restoreSavedState or setCountry changes it; it is cast to int
     * wherever a formatter needs it.
     */
    public long countryId = 643l;

    boolean phoneFocusLost = false;
    /**
     * Cached result of isValidPhone, recalculated only in updateUi. The call, SMS and resend
     * actions read this cached value.
     */
    boolean phoneValid = false;

    /**
     * 0 means the phone field and 1–4 mean the code digits; inputDigit, deleteDigit and
     * setCallMode all read it.
     */
    private int focusedField = 0;
    /**
     * True while in call-confirmation mode. It is set only through setCallMode, which also keeps
     * the layout in step with it.
     */
    private boolean callStage = false;
    private PermissionHelper permissionRequester = null;
    public Country country;

    /**
     * Becomes true once the user picks a country, after which non-user setCountry calls are
     * ignored.
     */
    private boolean countrySelected = false;

    /**
     * Runs on the Timer thread every second and posts its work to the UI thread. Nothing changes
     * for a number the auth client does not hold.
     */
    class ResendTimerTask extends TimerTask {

        @Override
        public void run() {
            getAct().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String phone = getFullPhone();

                    if (App.instance.getAuthClient().hasPhone(phone)) {
                        final int count = App.instance.getCodeAttemptTracker().getAttemptCount(phone);
                        final int left = App.instance.getCodeAttemptTracker().getSecondsSinceAttempt(phone);
                        // With fewer than two attempts, the user may resend once 60 seconds have
                        // passed. From the second attempt on, resend stays hidden and the skip
                        // button appears after 60 seconds. For example, one attempt made 45
                        // seconds ago hides both buttons.
                        if (count < 2) {
                            passWithoutConfirmButton.setVisibility(View.GONE);

                            if (left >= 60) {
                                resendCodeButton.setVisibility(View.VISIBLE);
                            } else {
                                resendCodeButton.setVisibility(View.GONE);
                            }

                        } else {
                            resendCodeButton.setVisibility(View.GONE);

                            if (left >= 60) {
                                passWithoutConfirmButton.setVisibility(View.VISIBLE);
                            } else {
                                passWithoutConfirmButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A user pick always applies and locks the choice. A non-user call applies only until that
     * happens, which keeps event- and argument-driven updates from overwriting the user's choice.
     */
    @Override
    public void setCountry(final Country item, final boolean fromUser) {
        if (fromUser) {
            countrySelected = true;
            country = item;
            countryId = item.getCountryId();
            countryCodeView.setText(item.getPhoneCode());

            phoneInput.setCountryCode((int) countryId);
            phoneInput.insertText("");
        } else {
            if (!countrySelected) {
                country = item;
                countryId = item.getCountryId();
                countryCodeView.setText(item.getPhoneCode());

                phoneInput.setCountryCode((int) countryId);
                phoneInput.insertText("");
            }
        }
    }

    /**
     * Every success path of verifyCode ends here, returning the activity to its root fragment.
     */
    private void navigateNext() {
        getAct().restoreRootFragment();
    }

    /**
     * One-shot task scheduled by scheduleCodeClear. It empties all four code fields on the UI
     * thread and puts focus back on the first one.
     */
    class ClearCodeTask extends TimerTask {
        int ticksLeft = 20;
        int limit = ticksLeft;

        @Override
        public void run() {
            getAct().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each clear fires that field's watcher, which re-shows its asterisk, and
                    // focusField then resets the divider colours from the error state.
                    codeDigit1.getText().clear();
                    codeDigit2.getText().clear();
                    codeDigit3.getText().clear();
                    codeDigit4.getText().clear();
                    focusField(1, true);
                }
            });
        }
    }

}
