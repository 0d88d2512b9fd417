/*
 * Login entry screen where the user identifies by email or by phone number, then is sent on to a
 * password login or a registration screen. Phone digits come only from an on-screen keypad and go
 * through a PhoneMaskFormatter, which formats them for the selected country; that country comes
 * from the arguments, the app config or the country picker. Text and focus listeners call
 * validateMail or validatePhone, which color a divider through setDividerState and refresh the
 * mode and submit buttons in updateButtons. The shared flag phoneMode picks the form, and when it
 * is true the email field is the one shown and submitted. A mode switch made while the soft
 * keyboard is up waits until the keyboard listener reports it closed.
 */
package est.taxi.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.PersonFind;
import est.auth.callback.CountryListCallback;
import est.auth.callback.PersonFindCallback;
import est.gui.overlay.KeyboardListener;
import est.gui.overlay.FormBuilder;
import est.gui.overlay.SoftKeyboard;
import est.gui.controls.AnimatedHintLayout;
import est.gui.controls.PhoneMaskFormatter;
import est.gui.controls.PreImeEditText;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.utils.fonts.FontStorage;

import est.taxi.android.ui.fragments.listeners.CountryPickListener;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives back-key presses from both edit fields through onPreIme, and country choices from the
 * picker through setCountry.
 */
public class LoginEmailFragment extends BaseSearchFragment implements PreImeEditText.OnPreImeListener, CountryPickListener {
    //Layout
    private FrameLayout rootLayout;
    private PreImeEditText mailEdit;
    private TextView notFoundText;
    private PreImeEditText phoneEdit;
    private AnimatedHintLayout mailHintLayout;
    private LinearLayout mailContainer;
    private LinearLayout phoneContainer;
    private LinearLayout numericKeyboard;
    private FrameLayout registerButton;
    private FrameLayout changeModeButton;
    private TextView changeModeText;
    private FrameLayout registerButtonPhone;
    private TextView codeText;
    private View mailDivider;
    private View phoneDivider;
    private TextView mailPlaceholder;

    //Обьект проверяющий и задающий код страны и корректирующий маску в соответствии с кодом страны
    private PhoneMaskFormatter phoneController;

    public long countryId = 643; //Россия по умолчанию
    /**
     * Copy of the country whose phone code is shown; submit and the registration screens receive
     * it.
     */
    private Country selectedCountry;

    /**
     * Result of the last email check; when phoneMode is true it decides through canSubmit whether
     * a submit button shows.
     */
    private boolean mailValid = false;
    /**
     * Becomes true the first time the email field loses focus; until then a focused, invalid
     * address is drawn as active, not as an error. Mode switches and onResume reset it.
     */
    private boolean mailTouched = false;
    /**
     * When set, setDividerState leaves the buttons alone after recoloring.
     */
    private boolean layoutLocked = false;
    /**
     * Phone counterpart of mailTouched. While it is false, an invalid number is never drawn as an
     * error.
     */
    private boolean phoneTouched = false;
    private boolean phoneValid = false;
    /**
     * True shows the email form and false shows the phone form with its keypad; submit sends the
     * email when true.
     */
    private boolean phoneMode = false;
    /**
     * Set when the mode button is tapped while the soft keyboard is shown; the keyboard listener's
     * onClosed applies the new mode and clears it.
     */
    private boolean pendingModeSwitch = false;
    /**
     * Once a country is applied with force, setCountry ignores calls without force, so a later
     * config default cannot replace the user's pick.
     */
    private boolean countrySelected = false;
    //region [Create Fragment]

    public static LoginEmailFragment newInstance(boolean modeIsPhone, String phoneWithoutCode, Country resultCountry) {
        // The three argument keys are read back in applyArguments while the view is built.
        LoginEmailFragment fragment = new LoginEmailFragment();
        Bundle args = new Bundle();
        args.putBoolean("modeIsPhone", modeIsPhone);
        args.putString("phoneWithoutCode", phoneWithoutCode);
        args.putParcelable("resultCountry", resultCountry);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_login_email, container, false);

        // Loads the font from storage; only the thin face is applied below.
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
        Typeface pfThin = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);

        mailEdit = (PreImeEditText) view.findViewById(R.id.etMail);
        rootLayout = (FrameLayout) view.findViewById(R.id.root);
        mailHintLayout = (AnimatedHintLayout) view.findViewById(R.id.frameMail);
        mailContainer = (LinearLayout) view.findViewById(R.id.llEnterEmail);
        phoneContainer = (LinearLayout) view.findViewById(R.id.framePhone);
        numericKeyboard = (LinearLayout) view.findViewById(R.id.llNumericKeyboard);

        TextView registrationButtonText = (TextView) view.findViewById(R.id.registrationButtonText);
        registerButton = (FrameLayout) view.findViewById(R.id.registrationButton);
        TextView registrationButtonText2 = (TextView) view.findViewById(R.id.registrationButtonTextPhone);
        registerButtonPhone = (FrameLayout) view.findViewById(R.id.registrationButtonPhone);
        changeModeButton = (FrameLayout) view.findViewById(R.id.frameChangeMode);
        changeModeText = (TextView) view.findViewById(R.id.tvChangeMode);
        FrameLayout codeButton = (FrameLayout) view.findViewById(R.id.frameCode);

        phoneEdit = (PreImeEditText) view.findViewById(R.id.etPhone);
        codeText = (TextView) view.findViewById(R.id.tvCode);
        notFoundText = (TextView) view.findViewById(R.id.tvNotFound);
        mailDivider = view.findViewById(R.id.dividerMail);
        phoneDivider = view.findViewById(R.id.dividerPhone);
        mailPlaceholder = (TextView) view.findViewById(R.id.tvMailPlaceholder);

        mailEdit.setTypeface(pfThin);
        registrationButtonText.setTypeface(pfThin);
        registrationButtonText2.setTypeface(pfThin);
        changeModeText.setTypeface(pfThin);
        mailPlaceholder.setTypeface(pfThin);
        phoneEdit.setTypeface(pfThin);
        codeText.setTypeface(pfThin);
        notFoundText.setTypeface(pfThin);

        phoneEdit.setTextIsSelectable(true);
        phoneEdit.setFocusable(true);
        // The touch is passed to the edit while its input type is briefly plain text, then the old
        // type is restored. Returning true consumes the event, so nothing else handles this touch.
        phoneEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inType = phoneEdit.getInputType();
                phoneEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
                phoneEdit.onTouchEvent(event);
                phoneEdit.setInputType(inType);
                return true;
            }
        });

        setupKeypad(view);

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field uses 18sp so the placeholder fits, and any text grows to 25sp.
                if (s.length() == 0) {
                    phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                } else {
                    phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                }
                validatePhone();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the whole phone row or the edit moves focus to the edit, and only when it does
        // not already have it.
        View.OnClickListener phoneOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!phoneEdit.hasFocus()) {
                    phoneEdit.requestFocus();
                    phoneEdit.requestFocusFromTouch();
                }
            }
        };
        phoneContainer.setOnClickListener(phoneOnClickListener);
        phoneEdit.setOnClickListener(phoneOnClickListener);

        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The first loss of focus marks the field touched, so later invalid input shows as
                // an error.
                if (!hasFocus && !phoneTouched) {
                    phoneTouched = true;
                }
                validatePhone();
            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The country list is fetched on each tap. On success the keyboard is hidden and
                // the list goes to the picker with the digits typed so far; onInit shows an error
                // toast.
                App.instance.getAuthClient().fetchCountries(new CountryListCallback() {
                    @Override
                    public void onCountries(ArrayList<Country> list) {
                        hideKeyboard();
                        String phone = phoneController.getDigits();
                        getAct().showSelectCountryCode(list, phone, 5);
                    }

                    @Override
                    public void onInit() {
                        Toast.makeText(getAct(), getString(R.string.error_on_countries), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        View.OnClickListener mailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusAndShow(mailEdit);
            }
        };
        mailHintLayout.setOnClickListener(mailClickListener);
        mailEdit.setOnClickListener(mailClickListener);

        // An empty, unfocused field shows the placeholder and clears the animated hint. Any other
        // state hides the placeholder and shows the hint label, so the two never appear together.
        mailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && mailEdit.getText().toString().length() <= 0) {
                    mailPlaceholder.setVisibility(View.VISIBLE);
                    mailHintLayout.setHintText("");
                } else {
                    mailPlaceholder.setVisibility(View.INVISIBLE);
                    mailHintLayout.setHintText("Эл. почта");
                }
                if (hasFocus) {
                    showKeyboard(mailEdit);
                } else if (!mailTouched) {
                    mailTouched = true;
                }
                validateMail();
            }
        });

        mailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateMail();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden before the request so a second tap cannot start another
                // lookup; updateButtons or onFailure makes it visible again.
                registerButton.setVisibility(View.INVISIBLE);
                registerButton.invalidate();
                hideKeyboard();
                submit();
            }
        });

        registerButtonPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerButtonPhone.setVisibility(View.INVISIBLE);
                registerButtonPhone.invalidate();
                hideKeyboard();
                submit();
            }
        });
        changeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips at once, but while the keyboard is up the layout change waits for
                // onClosed. Otherwise the touched flags are reset so the newly shown field starts
                // without an error color.
                phoneMode = !phoneMode;
                if (getAct().getKeyboard().isKeyboardShown()) {
                    pendingModeSwitch = true;
                    getAct().getKeyboard().hideKeyboard();
                }
                else {
                    mailTouched = false;
                    phoneTouched = false;
                    setPhoneMode(phoneMode);
                }
            }
        });

        // Must exist before setPhoneMode, applyArguments and setCountry run, because they call
        // into it; setCountry does not check it for null.
        phoneController = new PhoneMaskFormatter(phoneEdit);
        setPhoneMode(phoneMode);
        applyArguments();
        // A country passed in the arguments is applied with force and locks the choice. Otherwise
        // the config default is applied without force.
        if (selectedCountry == null) {
            setCountry(App.instance.config.getCountry(), false);
        } else
            setCountry(selectedCountry, true);
        return view;
    }

    @Override
    public void onEvent(ArgsBuilder args) {
        super.onEvent(args);
        // On event code 50 the config country is applied again without force, so a country the
        // user picked stays in place.
        if (args.code == 50) {
            setCountry(App.instance.config.getCountry(), false);
        }
    }

    private void setPhoneMode(boolean phone) {
        phoneMode = phone;

        // Guarded because this method can run before the formatter exists.
        if (phoneController != null)
            validatePhone();

        // True shows and focuses the email form and hides the keypad with INVISIBLE, so it still
        // takes up its space. False focuses the phone edit and shows its row and the keypad.
        if (phone) {
            focusAndShow(mailEdit);
            if (mailPlaceholder != null)
                mailPlaceholder.setVisibility(View.INVISIBLE);
            mailHintLayout.setHintText("Эл. почта");
            changeModeText.setText("ВОЙТИ ЧЕРЕЗ НОМЕР ТЕЛЕФОНА");
            mailContainer.setVisibility(View.VISIBLE);
            phoneContainer.setVisibility(View.GONE);
            numericKeyboard.setVisibility(View.INVISIBLE);
        } else {
            if (mailPlaceholder != null)
                mailPlaceholder.setVisibility(View.INVISIBLE);
            phoneEdit.requestFocus();
            phoneEdit.requestFocusFromTouch();
            changeModeText.setText("ВОЙТИ ЧЕРЕЗ ЭЛ. ПОЧТУ");
            mailContainer.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.VISIBLE);
            numericKeyboard.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void setCountry(Country country, boolean force) {
        // Both branches do the same work; force only adds the lock that stops later non-forced
        // calls. The id is cast to int for the formatter, and insertText("") then lets it re-apply
        // its mask to the new country.
        if (force) {
            countrySelected = true;
            // A new Country is built from the given one's id, name and phone code, instead of
            // keeping the passed object.
            selectedCountry = new Country(country.getCountryId(), country.getCountryName(), country.getPhoneCode());
            countryId = country.getCountryId();
            if (codeText != null)
                codeText.setText(country.getPhoneCode());
            phoneController.setCountryCode(Integer.valueOf((int) countryId));
            phoneController.insertText("");
        } else if (!countrySelected) {
            selectedCountry = new Country(country.getCountryId(), country.getCountryName(), country.getPhoneCode());
            countryId = country.getCountryId();
            if (codeText != null)
                codeText.setText(country.getPhoneCode());
            phoneController.setCountryCode(Integer.valueOf((int) countryId));
            phoneController.insertText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen clears the touched flags and re-applies the current mode, so no
        // error colors carry over.
        mailTouched = false;
        phoneTouched = false;
        setPhoneMode(phoneMode);
    }
    //endregion

    //region [Phone keyboard]

    private void setupKeypad(View view) {
        Typeface pfRegular = getAct().getRegularFont();

        TextView key1 = (TextView) view.findViewById(R.id.tvKey1);
        TextView key2 = (TextView) view.findViewById(R.id.tvKey2);
        TextView key3 = (TextView) view.findViewById(R.id.tvKey3);
        TextView key4 = (TextView) view.findViewById(R.id.tvKey4);
        TextView key5 = (TextView) view.findViewById(R.id.tvKey5);
        TextView key6 = (TextView) view.findViewById(R.id.tvKey6);
        TextView key7 = (TextView) view.findViewById(R.id.tvKey7);
        TextView key8 = (TextView) view.findViewById(R.id.tvKey8);
        TextView key9 = (TextView) view.findViewById(R.id.tvKey9);
        TextView key0 = (TextView) view.findViewById(R.id.tvKey0);
        TextView keySMS = (TextView) view.findViewById(R.id.tvKeySMS);
        TextView keyPhone = (TextView) view.findViewById(R.id.tvKeyPhone);

        key1.setTypeface(pfRegular);
        key2.setTypeface(pfRegular);
        key3.setTypeface(pfRegular);
        key4.setTypeface(pfRegular);
        key5.setTypeface(pfRegular);
        key6.setTypeface(pfRegular);
        key7.setTypeface(pfRegular);
        key8.setTypeface(pfRegular);
        key9.setTypeface(pfRegular);
        key0.setTypeface(pfRegular);
        keySMS.setTypeface(pfRegular);
        keyPhone.setTypeface(pfRegular);

        FrameLayout flKey1 = (FrameLayout) view.findViewById(R.id.flKey1);
        FrameLayout flKey2 = (FrameLayout) view.findViewById(R.id.flKey2);
        FrameLayout flKey3 = (FrameLayout) view.findViewById(R.id.flKey3);
        FrameLayout flKey4 = (FrameLayout) view.findViewById(R.id.flKey4);
        FrameLayout flKey5 = (FrameLayout) view.findViewById(R.id.flKey5);
        FrameLayout flKey6 = (FrameLayout) view.findViewById(R.id.flKey6);
        FrameLayout flKey7 = (FrameLayout) view.findViewById(R.id.flKey7);
        FrameLayout flKey8 = (FrameLayout) view.findViewById(R.id.flKey8);
        FrameLayout flKey9 = (FrameLayout) view.findViewById(R.id.flKey9);
        FrameLayout flKey0 = (FrameLayout) view.findViewById(R.id.flKey0);
        FrameLayout flSMS = (FrameLayout) view.findViewById(R.id.flKeySMS);

        flKey1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(1);
            }
        });
        flKey2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(2);
            }
        });
        flKey3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(3);
            }
        });
        flKey4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(4);
            }
        });
        flKey5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(5);
            }
        });
        flKey6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(6);
            }
        });
        flKey7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(7);
            }
        });
        flKey8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(8);
            }
        });
        flKey9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(9);
            }
        });
        flKey0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressDigit(0);
            }
        });

        // The SMS key is hidden but keeps its slot in the keypad grid. The phone key is only
        // styled and gets no listener.
        flSMS.setVisibility(View.INVISIBLE);

        FrameLayout flDel = (FrameLayout) view.findViewById(R.id.flKeyDel);
        flDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });
        flDel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Drop everything before the cursor, keep the digits after it
                String phone = phoneEdit.getText().toString().trim();
                // Keeps the text after the cursor with spaces removed, clears the field and
                // inserts that text again, leaving the cursor at the start. For example, text "912
                // 345 67" with the cursor at 4 leaves "34567" to be formatted again.
                String raw = phone.substring(phoneEdit.getSelectionEnd()).replace(" ", "");
                phoneController.clearText();
                phoneController.insertText(raw);
                phoneEdit.setSelection(0);
                validatePhone();
                return true;
            }
        });
    }

    /**
     * Each key goes to the formatter, which places the digit in the mask, then gives haptic
     * feedback.
     */
    private void pressDigit(int i) {
        phoneController.insertDigit(i);
        vibrateKeyPress();
    }

    private void deleteDigit() {
        phoneController.deleteChar();
        vibrateKeyPress();
    }
    //endregion

    //region [Overlay]

    @Override
    protected KeyboardListener buildForm(FormBuilder builder) {
        // Registers the email submit button with the overlay form builder, next to the keyboard
        // listener below.
        builder.add(registerButton);
        builder.add(new KeyboardListener() {

            @Override
            public void onShown() {

            }

            @Override
            public void onHidden() {

            }

            @Override
            public void onClosed() {
                // Runs after the keyboard has fully closed. The mode was already flipped when the
                // button was tapped, so this only resets the touched flags and rebuilds the
                // layout. The flag is cleared even when no switch was pending.
                if (pendingModeSwitch)
                {
                    mailTouched = false;
                    phoneTouched = false;
                    setPhoneMode(phoneMode);
                }
                pendingModeSwitch = false;
            }

            @Override
            public void onHeightChanged(int height) {

            }

            @Override
            public void onStatusChanged(int height) {

            }
        });
        return super.buildForm(builder);
    }
    //endregion

    private void applyArguments() {
        Bundle args = getArgs();
        if (args != null) {
            // A passed country only fills selectedCountry here; onCreateView then applies it with
            // force.
            Country country = args.getParcelable("resultCountry");
            if (country != null) {
                selectedCountry = country;
            }

            String phone = args.getString("phoneWithoutCode");
            // A non-empty number replaces the field's content through the formatter, so it gets
            // the mask.
            if (phone != null && !phone.equals("")) {
                phoneController.clearText();
                phoneController.insertText(phone);
            }

            boolean phoneMode = args.getBoolean("modeIsPhone", false);
            // When modeIsPhone is true, setPhoneMode(false) is called, which shows the phone form.
            // When it is false nothing changes here.
            if (phoneMode) {
                setPhoneMode(!phoneMode);
            }
        }
    }

    private void updateButtons() {
        boolean hasPhone = !phoneEdit.getText().toString().isEmpty();
        boolean hasMail = !mailEdit.getText().toString().isEmpty();
        // The mode button hides as soon as the visible field has any text and shows again once
        // that field is empty.
        if (phoneMode && hasMail || !phoneMode && hasPhone) {
            changeModeButton.setVisibility(View.INVISIBLE);
        }
        else {
            changeModeButton.setVisibility(View.VISIBLE);
        }
        // At most one submit button is visible: the email one when phoneMode is true, the phone
        // one otherwise, and neither while canSubmit is false.
        if (canSubmit()) {
            if (phoneMode) {
                registerButton.setVisibility(View.VISIBLE);
                registerButtonPhone.setVisibility(View.GONE);
            } else {
                registerButton.setVisibility(View.GONE);
                registerButtonPhone.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            registerButton.setVisibility(View.GONE);
            registerButtonPhone.setVisibility(View.GONE);
        }
    }

    private boolean canSubmit() {
        // && binds tighter than ||, so the check reads (mailValid and email form) or (phoneValid
        // and phone form).
        return mailValid && phoneMode || phoneValid && !phoneMode;
    }

    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25}" + ")+"
    );

    private void validateMail() {
        mailValid = isEmailValid(String.valueOf(mailEdit.getText()));
        updateButtons();
        // Focused: active color unless the field was touched and is invalid, which shows error.
        // Unfocused: normal color when valid, error when invalid, even if never touched.
        if (mailEdit.hasFocus()) {
            if (!mailTouched)
                setMailState(1);
            else if (mailValid)
                setMailState(1);
            else setMailState(2);
        } else if (mailValid)
            setMailState(0);
        else
            setMailState(2);
    }

    private boolean isEmailValid(String email) {
        // matches() tests the whole string, so extra text before or after a valid address fails.
        Matcher m = EMAIL_PATTERN.matcher(email);
        return m.matches();
    }

    private void setMailState(int mode) {
        setDividerState(mailDivider, mode);
    }

    private void validatePhone() {
        // Unlike validateMail, the buttons are refreshed after the divider is colored. The
        // unfocused branch shows error only when the field is both invalid and touched.
        phoneValid = isPhoneValid(String.valueOf(phoneEdit.getText()));
        if (phoneEdit.hasFocus())
        {
            if (!phoneTouched)
                setPhoneState(1);
            else if (phoneValid)
                setPhoneState(1);
            else setPhoneState(2);
        }
        else
        {
            if (!phoneValid && phoneTouched)
                setPhoneState(2);
            else setPhoneState(0);
        }
        updateButtons();
    }

    private boolean isPhoneValid(String phone) {
        // With a country mask the formatter decides completeness. Without one, the displayed text,
        // including any formatting characters, must be 8 to 16 characters long; "12345678" passes
        // and "1234567" fails.
        return (phoneController.isUsingCountryMask() && phoneController.isComplete()) ||
               (!phoneController.isUsingCountryMask() && phone.length() >= 8 && phone.length() <= 16);
    }

    private void setPhoneState(int mode) {
        setDividerState(phoneDivider, mode);
    }

    // mode: 0 - normal, 1 - active, 2 - error
    private void setDividerState(View view, int mode) {
        // Values other than 0, 1 and 2 leave the background unchanged but still refresh the
        // buttons.
        switch (mode) {
            case 0:
                view.setBackgroundResource(R.color.color_side_menu_stat_panel_divider);
                break;
            case 1:
                view.setBackgroundResource(R.color.color_est_orange);
                break;
            case 2:
                view.setBackgroundResource(R.color.color_registration_divider_error);
                break;
        }
        if (!layoutLocked)
            updateButtons();
    }

    private void submit()
    {
        final String phoneOrMail;
        // Email form sends the trimmed address. Phone form joins the shown country code with the
        // raw digits, so code text "+7" and digits "9001234567" give "+79001234567".
        if (phoneMode) {
            phoneOrMail = mailEdit.getText().toString().trim();
        }
        else {
            String countryCode = codeText.getText().toString();
            String s = phoneController.getDigits();
            phoneOrMail = countryCode + s;
        }
        // The country is captured now for the success path. The error dialog reads selectedCountry
        // when the error arrives, so a change made in between can differ.
        final Country countryAtSubmit = selectedCountry;

        App.instance.getAuthClient().findPerson(phoneOrMail, phoneMode, new PersonFindCallback() {
            @Override
            public void onPersonFound(PersonFind personFind) {
                // A null result becomes an empty PersonFind so the calls below do not fail.
                if (personFind == null) personFind = new PersonFind();

                // The entered email or phone string is stored on the result through a URL setter,
                // picked by mode, before the result is handed on.
                if (phoneMode)
                    personFind.setThumbnailUrl(phoneOrMail);
                else personFind.setPhotoUrl(phoneOrMail);

                // Registered people go to password login. Everyone else goes to registration with
                // the entered value, the country captured at submit, and a flag that is true for
                // the phone form.
                if (personFind.isRegistered())
                    getAct().showLoginPassword(personFind, false);
                else getAct().showPasswordRegistration(phoneOrMail, personFind, countryAtSubmit, !phoneMode, false);
            }

            @Override
            public void onError(APIError error) {
                final Country country = selectedCountry;
                // Asks whether to create a new user. Yes opens registration with no PersonFind and
                // the activity's confirmation setting. No marks the active field's divider as an
                // error and leaves the submit button hidden.
                AlertDialog dialog = new AlertDialog.Builder(getAct())
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getAct().showPasswordRegistration(phoneOrMail, null, country, !phoneMode, getAct().needsConfirmation());
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (phoneMode)
                                    setMailState(2);
                                else setPhoneState(2);
                                dialog.dismiss();
                            }
                        })
                        .setMessage("Этого пользователя нет в системе, создать нового пользователя?")
                        .create();
                dialog.show();
            }

            @Override
            public void onFailure(APIError error) {
                // The email submit button is made visible again and the phone divider is marked as
                // an error, whatever the current mode.
                showError(error, "Ошибка. Персона не найдена");
                registerButton.setVisibility(View.VISIBLE);
                setPhoneState(2);
            }
        });
    }

    @Override
    public void onPreIme(PreImeEditText editText) {
        // The first back press while the keyboard is up only hides the keyboard. A back press
        // without a keyboard leaves the screen through onBackPressed.
        SoftKeyboard navigator = getAct().getKeyboard();
        if (navigator.isKeyboardShown()) {
            navigator.hideKeyboard();
        } else onBackPressed();
    }

    @Override
    public String getScreenName() {
        return "FLoginEmail";
    }
}
