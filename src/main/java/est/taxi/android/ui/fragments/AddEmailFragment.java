/*
 * Collects an email address, checks it against EMAIL_PATTERN on every edit and focus change, and
 * shows the submit button only while the text matches. updateState is the shared path for the text
 * watcher and the focus listener. It reads emailValid and emailFieldTouched to set the button and
 * the divider colour. A tap on the button calls addEmail on the auth client. When that reports
 * onStart, the fragment requests a confirmation mail and then opens the letter-sent screen, using
 * a navigation id chosen by the wentFromSideMenu argument.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.Inner.model.APIError;
import est.auth.callback.LoadErrorHandler;
import est.auth.callback.StartErrorCallback;
import est.gui.overlay.KeyboardListener;
import est.gui.overlay.FormBuilder;
import est.gui.controls.AnimatedHintLayout;
import est.gui.controls.PreImeEditText;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.SlidingMenuManager;
import est.taxi.android.utils.fonts.FontStorage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddEmailFragment extends BaseSearchFragment {

    /**
     * Puts the flag in the fragment's argument bundle under "wentFromSideMenu". readArguments
     * reads it back with the same key during onCreateView.
     */
    public static AddEmailFragment newInstance(boolean wentFromSideMenu) {
        final AddEmailFragment fragment = new AddEmailFragment();
        final Bundle args = new Bundle();
        args.putBoolean("wentFromSideMenu", wentFromSideMenu);
        fragment.setArguments(args);
        return fragment;
    }

    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25}" +
            ")+");

    PreImeEditText mailEdit;
    FrameLayout overlayLayout;
    AnimatedHintLayout mailFrame;
    FrameLayout topMarginsFrame;
    LinearLayout topPartLayout;
    LinearLayout enterEmailLayout;
    TextView registerButtonText;
    FrameLayout registerButton;
    View dividerView;

    /**
     * Holds the result of the last regex check, so isEmailValid does not run the pattern again.
     */
    boolean emailValid = false;
    /**
     * Becomes true the first time the field loses focus, and no code resets it. Until then, an
     * invalid address does not turn the divider red while the field is focused.
     */
    boolean emailFieldTouched = false;
    private boolean submitInProgress = false;
    
    /**
     * Stays false when there are no arguments. It picks the navigation id in submitEmail.
     */
    private boolean wentFromSideMenu;

    @Override
    public String getScreenName() {
        return "FAddEmail";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.f_add_email, container, false);

        mailEdit = (PreImeEditText) fragmentView.findViewById(R.id.etMail);
        overlayLayout = (FrameLayout) fragmentView.findViewById(R.id.root);
        mailFrame = (AnimatedHintLayout) fragmentView.findViewById(R.id.frameMail);
        topMarginsFrame = (FrameLayout) fragmentView.findViewById(R.id.topMarginsFrame);
        topPartLayout = (LinearLayout) fragmentView.findViewById(R.id.topPartLayout);
        enterEmailLayout = (LinearLayout) fragmentView.findViewById(R.id.llEnterEmail);

        registerButtonText = (TextView) fragmentView.findViewById(R.id.registrationButtonText);
        registerButton = (FrameLayout) fragmentView.findViewById(R.id.registrationButton);
        dividerView = fragmentView.findViewById(R.id.dividerMail);

        Typeface tfPhoneLight = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProItalic);
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.Wingdings2);
        Typeface tfWhatsApp = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);

        // The edit field uses the thin face and the button label uses the regular face.
        mailEdit.setTypeface(tfWhatsApp);
        registerButtonText.setTypeface(tfPhoneLight);

        // One listener serves both the hint frame and the edit field, so a tap on either focuses
        // the field and shows the keyboard.
        View.OnClickListener focusListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusAndShow(mailEdit);
            }
        };
        mailFrame.setOnClickListener(focusListener);
        mailEdit.setOnClickListener(focusListener);

        // Gaining focus opens the keyboard, and the first loss of focus marks the field as
        // touched. In both cases updateState runs again so the divider matches the new focus.
        mailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(mailEdit);
                } else {
                    if (!emailFieldTouched) {
                        emailFieldTouched = true;
                    }
                }
                updateState();
            }
        });
        // Only onTextChanged does anything here; it checks the address again on each change.
        mailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // INVISIBLE hides the button but keeps its space. The button stays hidden until addEmail's
        // onError makes it visible again.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerButton.setVisibility(View.INVISIBLE);
                registerButton.invalidate();
                hideKeyboard();
                submitEmail();
            }
        });

        readArguments();
        return fragmentView;
    }

    @Override
    protected KeyboardListener buildForm(FormBuilder builder) {
        builder.add(registerButton);
        builder.attach(overlayLayout, this);
        return super.buildForm(builder);
    }

    private void readArguments() {
        Bundle args = getArgs();
        if (args != null) {
            wentFromSideMenu = args.getBoolean("wentFromSideMenu", false);
        }
    }
    
    private void submitEmail() {
        // The trimmed text is sent, while updateState checks the untrimmed text.
        final String email = mailEdit.getText().toString().trim();
        App.instance.getAuthClient().addEmail(email, new LoadErrorHandler() {
            @Override
            public void onError(APIError error) {
                registerButton.setVisibility(View.VISIBLE);
                showError(error, "Не удалось добавить почту");
            }

            @Override
            public void onStart() {
                // The flag is set as soon as addEmail reports onStart, before the confirmation
                // mail request is made.
                SlidingMenuManager.emailVerified = true;
                App.instance.getAuthClient().sendConfirmationMail(new StartErrorCallback() {
                    @Override
                    public void onError(APIError error) {
                        // If the mail request fails, a message is shown and the fragment is popped
                        // off the back stack.
                        showMessage("Не удалось отправить письмо подтверждения");
                        getAct().popBackStack();
                    }

                    @Override
                    public void onStart() {
                        final int QUERY_SEARCH = 3;
                        final int MAIN = 4;
                        // The id is 3 when the screen was opened from the side menu and 4
                        // otherwise. showLetterSend receives it.
                        final int navId = wentFromSideMenu ? QUERY_SEARCH : MAIN;
                        getAct().showLetterSend(navId);

                        // The side menu is given the auth client's current status with a second
                        // argument of 0.
                        final int currentScreen = App.instance.getAuthClient().getStatus();
                        getAct().getSideMenu().scheduleStatus(currentScreen, 0);
                    }
                });
            }
        });
    }

    /**
     * GONE, unlike INVISIBLE, gives up the button's layout space while the address is invalid.
     */
    private void updateButtonVisibility() {
        if (isEmailValid()) {
            registerButton.setVisibility(View.VISIBLE);
        } else {
            registerButton.setVisibility(View.GONE);
        }
    }

    private boolean isEmailValid() {
        return emailValid;
    }

    /**
     * Divider states: focused and untouched gives 1 (orange). Focused, touched and valid also
     * gives 1. Focused, touched and invalid gives 2 (error). Unfocused gives 0 when valid and 2
     * when invalid, so an empty field shows red as soon as it loses focus.
     */
    private void updateState() {
        emailValid = isValidEmail(String.valueOf(mailEdit.getText()));

        updateButtonVisibility();
        if (mailEdit.hasFocus()) {
            if (!emailFieldTouched) {
                setDividerState(0x1);
            } else {
                if (emailValid) {
                    setDividerState(0x1);
                } else {
                    setDividerState(0x02);
                }
            }
        } else {
            if (emailValid) {
                setDividerState(0x0);
            } else {
                setDividerState(0x02);
            }
        }
    }

    private boolean isValidEmail(String email) {
        Matcher matcher = EMAIL_PATTERN.matcher(email);
        return matcher.matches();
    }

    private void setDividerState(int dividerState) {
        setDividerStyle(dividerView, dividerState);
    }

    /**
     * A state other than 0, 1 or 2 leaves the background as it was. Button visibility is refreshed
     * in every case.
     */
    private void setDividerStyle(View divider, int state) {
        switch (state) {
            case 0:
                divider.setBackgroundResource(R.color.color_side_menu_stat_panel_divider);
                break;
            case 1:
                divider.setBackgroundResource(R.color.color_est_orange);
                break;
            case 2:
                divider.setBackgroundResource(R.color.color_registration_divider_error);
                break;
        }
        updateButtonVisibility();
    }
}
