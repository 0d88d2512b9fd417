/*
 * Drives a profile-editing screen for personal data (first, last and middle name, gender, birth
 * date), phone and email status, and saved payment cards. onCreateView reads the arguments,
 * appends a placeholder card entry, wires every control, then bindProfile fills the form from the
 * AuthClient and stores a FormSnapshot baseline. Each later edit is compared with that baseline by
 * hasUnsavedChanges to show or hide the save button. Saving validates the form, sends a changed
 * PersonInfo, and may make the selected card the default through removeCard. The three name fields
 * are kept as a draft in SharedPreferences before leaving for the add-card or add-email screens
 * and are restored when the screen is opened with the returning flag. The card area switches
 * between a single enlarged card and a pager of all entries by scale and fade animations.
 */
package est.taxi.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.auth.AuthClient;
import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.CreditCard;
import app.auth.Responses.PersonInfo;
import est.auth.callback.CardListCallback;
import est.auth.callback.CountrySelectCallback;
import est.auth.callback.ErrorMessageCallback;
import est.auth.callback.ProgressErrorCallback;
import est.auth.callback.RetryErrorCallback;
import est.auth.callback.StartErrorCallback;
import est.auth.callback.StartErrorFinishCallback;
import est.auth.callback.StartErrorListener;
import est.gui.controls.AnimatedHintLayout;
import est.gui.controls.CirclePointer;
import est.gui.controls.LetterSpacingTextView;
import est.gui.controls.PreImeEditText;
import est.gui.overlay.KeyboardListener;
import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.log.Logger;
import est.taxi.android.models.Language;
import est.taxi.android.models.Option;
import est.taxi.android.ui.components.LanguageAdapter;
import est.taxi.android.ui.components.SocialNetworkAdapter;
import est.taxi.android.ui.AvatarImageLoader.LoadCallback;
import est.taxi.android.ui.views.EnchantedViewPager;
import est.taxi.android.utils.fonts.FontStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Nearly every view field below is bound once in onCreateView and used from the listeners, the
 * helpers and the inner adapter. Because of this, none of the helpers may run before onCreateView
 * has completed. The remaining private fields hold the editing state that those listeners and
 * helpers share.
 */
public class FDriverCardAboutMeEdit extends BaseSearchFragment {
    /**
     * Static list taken from Language.LANGUAGES and passed to the LanguageAdapter of the languages
     * grid. Tapping an item in that grid only saves the name draft.
     */
    public static final List<Language> languages = Language.LANGUAGES;
    TextView deleteEmailText;
    TextView emailText;
    LinearLayout addEmailLayout;
    LinearLayout deleteEmailLayout;
    FrameLayout emailFrame;
    LinearLayout emailButtons;
    TextView phoneText;
    ImageView phoneTick;
    ImageView emailTick;
    GridView languagesGrid;
    GridView socialGrid;
    FrameLayout creditCardFrame;
    LinearLayout creditCardEmpty;
    LinearLayout creditCardFilled;
    FrameLayout topMarginsFrame;
    LinearLayout topPartLayout;
    TextView addCardText;
    TextView addCardTip1;
    TextView addCardTip2;
    TextView bankNameText;
    TextView ownerNameTitle;
    TextView expirationText;
    TextView expirationTitle;
    LetterSpacingTextView cardNumberText;
    ImageView cardLogo;
    /**
     * The three pointers are driven by refreshPointers, and each of its branches starts at most
     * one of them and stops the rest. resetPointers stops all three.
     */
    CirclePointer phoneNumberPointer;
    CirclePointer phoneMailPointer;
    CirclePointer confirmMailPointer;
    private Typeface regularTypeface;
    private Typeface lightTypeface;
    /**
     * Profile as read in bindProfile. saveProfile compares the edited copy against it to skip an
     * update that would change nothing, and it also reuses its language id.
     */
    private PersonInfo profileInfo;
    /**
     * Здесь хранится дата рождения, когда Fragment проинициализирован.
     * Берется из {@link AuthClient#getPersonInfo()} -> {@link PersonInfo#getBirthDate()}
     */
    Calendar birthCalendar;
    ScrollView scrollView;
    FrameLayout actionBarFrame2;
    FrameLayout saveButtonFrame;
    TextView actionBarTitle;
    LinearLayout rootLayout;
    ImageView avatarImage;
    AnimatedHintLayout familyLayout;
    AnimatedHintLayout nameLayout;
    AnimatedHintLayout fatherNameLayout;
    PreImeEditText familyEdit;
    PreImeEditText nameEdit;
    PreImeEditText fatherNameEdit;
    TextView birthDateEmptyText;
    TextView birthPlaceEmptyText;
    TextView birthDateText;
    TextView birthPlaceText;
    FrameLayout birthDateFrame;
    FrameLayout birthPlaceFrame;
    ImageView maleTick;
    ImageView femaleTick;
    TextView maleText;
    TextView femaleText;
    FrameLayout maleFrame;
    FrameLayout femaleFrame;
    private FrameLayout deleteCardButton;
    /**
     * Карта по умолчанию
     */
    private Long defaultCardId;

    /**
     * Позиция выбранной дефолтной карты
     */
    private Integer defaultCardIndex;
    /**
     * Флаг работы анимации
     */
    private boolean animating;
    /**
     * Current gender selection. It is changed only through setGender, which also repaints the
     * ticks. None blocks saving in validateAndSave and keeps refreshPointers idle.
     */
    private SelectedGender gender = SelectedGender.None;

    /**
     * Taken from the "wentFromCabinet" argument. When true, bindProfile hides the whole card frame
     * and refreshPointers never starts a pointer.
     */
    private boolean cameFromCabinet = false;

    /**
     * Copied from the "isReturning" argument. The draft restore in bindProfile reads the same
     * argument through hasReturnFlag rather than through this field.
     */
    private boolean isReturning = false;

    private boolean isPendingSave = false;

    /**
     * Конкретная выбранная дата
     */
    private boolean birthDateSet = false;

    TextView addEmailText;
    /**
     * True while the email add/delete buttons are shown. Opening them stops all pointers, and
     * closing them, either by tapping the frame again or after a successful delete, runs
     * refreshPointers.
     */
    boolean emailExpanded = false;

    private FrameLayout cardFrame;

    /**
     * Listener for the collapse animation started by toggleCardView(false). At the end it releases
     * the animating guard and sets the light typeface on the bank name and owner title of the
     * enlarged card.
     */
    Animation.AnimationListener restoreTypefaceListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;

            bankNameText.setTypeface(lightTypeface);
            ownerNameTitle.setTypeface(lightTypeface);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    };

    /**
     * Listener for the expand animation started by toggleCardView(true). It releases the animating
     * guard, then hides the enlarged card so that only the pager remains.
     */
    Animation.AnimationListener hideCardListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;

            // Posted so that the work runs after the animation callback returns. Clearing the
            // animation first drops the scale held by fillAfter before the frame is made
            // invisible.
            creditCardFrame.post(new Runnable() {
                @Override
                public void run() {
                    creditCardFrame.clearAnimation();
                    creditCardFrame.setVisibility(View.INVISIBLE);
                    creditCardFrame.postInvalidate();

                    // The delete button stays hidden when the pager rests on the placeholder
                    // entry, because there is no card there to delete.
                    if (creditCards.get(cardPager.getCurrentItem()).getMaskedPan().equals("AddCardButton")) return;

                    deleteCardButton.setVisibility(View.VISIBLE);
                }
            });

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    };

    /**
     * Pager over creditCards, including the placeholder. Its adapter is replaced each time the
     * list is reloaded or shortened, and that replacement resets the pager to its first page.
     */
    private EnchantedViewPager cardPager;

    private CardPagerAdapter cardAdapter;

    /**
     * Все сохранённые карты
     */
    private ArrayList<CreditCard> creditCards;

    /**
     * Флаг свёрнутого вида карты
     */
    private boolean cardsCollapsed = false;

    /**
     * Action deferred until the keyboard reports onHidden, set by the save button and by the
     * avatar tap while the keyboard is shown. onResume resets it to Nothing.
     */
    private Intention pendingIntention = Intention.Nothing;

    /**
     * Chooses which hint pointer animates from the AuthClient status, but only when the view
     * exists, the screen was not opened from the cabinet, and the form holds the minimum data. If
     * any of these fails, nothing changes and the pointers keep whatever state they had.
     */
    private void refreshPointers() {
        // The same four conditions that validateAndSave demands: a non-empty first name, a
        // non-empty last name, a chosen gender, and a set birth date. Unlike hasUnsavedChanges,
        // the text here is not trimmed, so a name of only spaces passes.
        final boolean formMinimalCheck = nameEdit.getText().toString().equals("") == false && familyEdit.getText().toString().equals("") == false && gender != SelectedGender.None && birthDateSet == true;
        final AuthClient client = App.instance.getAuthClient();
        int state = client.getStatus();
        if (getView() != null) {
            if (!cameFromCabinet && formMinimalCheck) {
                // Statuses 4 and below start the phone pointer, 5 starts the mail pointer, 6
                // starts the confirm-mail pointer, and 7 stops all three. Any status above 7
                // leaves the pointers untouched.
                if (state <= 4) {
                    phoneNumberPointer.start();
                    phoneMailPointer.stop();
                    confirmMailPointer.stop();
                } else if (state == 5) {
                    phoneNumberPointer.stop();
                    phoneMailPointer.start();
                    confirmMailPointer.stop();
                } else if (state == 6) {
                    phoneNumberPointer.stop();
                    phoneMailPointer.stop();
                    confirmMailPointer.start();
                } else if (state == 7) {
                    resetPointers();
                }
            }
        }
    }

    /**
     * Stops all three pointers unconditionally. It is used when the email buttons open and when
     * refreshPointers sees status 7.
     */
    private void resetPointers() {
        phoneNumberPointer.stop();
        phoneMailPointer.stop();
        confirmMailPointer.stop();
    }

    /**
     * Форма с сохранёнными данными
     */
    private FormSnapshot savedForm;

    /**
     * Acts only when the AuthClient status is exactly 4, and any other status makes a tap on the
     * confirm block do nothing. The client looks up the phone country and hands the country and
     * the local number to a new ConfirmPhoneFragment.
     */
    private void openPhoneConfirmation() {
        final AuthClient client = App.instance.getAuthClient();
        int state;
        state = client.getStatus();
        if (state == 4) {
            client.getPhoneCountry(new CountrySelectCallback() {
                @Override
                public void onCountrySelected(Country country, String phoneNumberWithoutCode) {
                    ConfirmPhoneFragment fm = ConfirmPhoneFragment.newInstance(country, phoneNumberWithoutCode);
                    getAct().showFragment(fm, false);
                }

                // In this callback type, onStart is the path that shows the confirmation error
                // message.
                @Override
                public void onStart() {
                    showMessage("Ошибка Подтверждения номера");
                }
            });
        }
    }

    /**
     * Formats a masked PAN into groups of four. Under 16 characters, stars are inserted at the
     * last '*' to pad to 16. Example "1234**5678" (10 chars): 6 stars are built, the last '*' is
     * at index 5, so "1234*" + "******" + "*5678" gives "1234 **** **** 5678". At exactly 16 it is
     * only grouped, and above 16 the tail after the fourth group is appended. A short value with
     * no '*' returns "".
     */
    private String maskCardNumber(String maskedPan) {
        String temp = "";
        int hashIndex = -1;
        if (maskedPan.length() < 16) {
            int stars = 16 - maskedPan.length();
            StringBuilder starBuilder = new StringBuilder();
            for (int index = 0; index < stars; index++) {
                starBuilder.append("*");
            }
            // The padding goes before the last '*', so the trailing visible digits stay at the end
            // of the 16 characters.
            hashIndex = maskedPan.lastIndexOf("*");
            if (hashIndex >= 0) {
                String a = maskedPan.substring(0, hashIndex);
                String b = maskedPan.substring(hashIndex, maskedPan.length());
                temp = a + starBuilder + b;
                temp = temp.substring(0, 4) + " " + temp.substring(4, 8) + " " + temp.substring(8, 12) + " " + temp.substring(12, 16);
            }
        }

        if (maskedPan.length() == 16) {
            temp = maskedPan.substring(0, 4) + " " + maskedPan.substring(4, 8) + " " + maskedPan.substring(8, 12) + " " + maskedPan.substring(12, 16);
        }

        if (maskedPan.length() > 16) {
            temp = maskedPan.substring(0, 4) + " " + maskedPan.substring(4, 8) + " " + maskedPan.substring(8, 12) + " " + maskedPan.substring(12, 16) + " " + maskedPan.substring(16, maskedPan.length());
        }

        return temp;
    }

    /**
     * Runs only at status 3 or higher. When the profile has no picture tag, the empty-avatar
     * drawable is set as the background first, and then the image loader fills the current avatar
     * into the same view. Both callbacks only log.
     */
    private void loadAvatar() {
        final AuthClient authClient = App.instance.getAuthClient();
        if (authClient.getStatus() >= 3) {
            if (authClient.getPersonInfo().getProfilePictureTag() == null)
                avatarImage.setBackgroundResource(R.drawable.about_me_avatar_empty);
            if (authClient.getStatus() >= 3)
                App.instance.getImageLoader().loadCurrentAvatar(avatarImage, null, new LoadCallback() {
                    @Override
                    public void onLoaded() {
                        Logger.debug("setAvatar", "onReady: ");
                    }

                    @Override
                    public void onFailed() {
                        Logger.debug("setAvatar", "onFail: ");
                    }
                });
        }
    }

    /**
     * Puts the card list and both flags into the arguments bundle under the keys that onCreateView
     * and hasReturnFlag read back. A null card list is accepted, and onCreateView then starts from
     * an empty list.
     */
    public static FDriverCardAboutMeEdit newInstance(ArrayList<CreditCard> cards, boolean wentFromCabinet, boolean isReturning) {
        Bundle args = new Bundle();
        args.putBoolean("wentFromCabinet", wentFromCabinet);
        args.putParcelableArrayList("creditCards", cards);
        args.putBoolean("isReturning", isReturning);
        FDriverCardAboutMeEdit fragment = new FDriverCardAboutMeEdit();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the picked year, month and day into birthCalendar while keeping the time fields.
     * Because hasUnsavedChanges compares full Date values, picking the original day again counts
     * as unchanged only when those time fields also match the snapshot.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            birthCalendar.set(Calendar.YEAR, year);
            birthCalendar.set(Calendar.MONTH, monthOfYear);
            birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            birthDateSet = true;
            birthDateText.setVisibility(View.VISIBLE);
            birthDateEmptyText.setVisibility(View.INVISIBLE);
            updateBirthDateText();
            setSaveButtonVisible(hasUnsavedChanges());
        }
    };
    /**
     * Builds the screen in this order: arguments, view binding, typefaces, listeners, bindProfile,
     * the grids, the card pager, and the initial card. bindProfile must come before the card pager
     * setup, because the default-card step below writes into the savedForm that bindProfile
     * creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_drivercard_about_me_edit, container, false);

        regularTypeface = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
        lightTypeface = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);

        // When the arguments bundle is missing, creditCards stays null and no placeholder is added
        // here. In that case the later creditCards.get calls in this method depend on a list being
        // present.
        Bundle args = getArgs();
        if (args != null) {
            cameFromCabinet = args.getBoolean("wentFromCabinet", false);
            creditCards = args.getParcelableArrayList("creditCards");
            isReturning = args.getBoolean("isReturning", false);
            if (creditCards == null) {
                creditCards = new ArrayList<>();
            }
            boolean isThereAddCardButtonFlag = false;
            // Records the id and index of the card flagged as default. If more than one card is
            // flagged, the last one wins. It also notes whether a placeholder entry is already in
            // the list.
            for (CreditCard creditCard : creditCards) {
                if (creditCard.isDefault()) {
                    defaultCardId = creditCard.getCardId();
                    defaultCardIndex = creditCards.indexOf(creditCard);
                }
                if (creditCard.getMaskedPan().equals("AddCardButton")) {
                    isThereAddCardButtonFlag = true;
                }
            }
            // Appends the placeholder only once, with id -10L and pan "AddCardButton". Other code
            // detects it by that pan, while showCard and updateCardViews detect it by the -10L id.
            if (!isThereAddCardButtonFlag) {
                creditCards.add(new CreditCard(-10L, "AddCardButton", null, false));
            }
        }
        phoneNumberPointer = (CirclePointer) view.findViewById(R.id.circlePointerPhoneNumber);
        phoneMailPointer = (CirclePointer) view.findViewById(R.id.circlePointerPhoneMail);
        confirmMailPointer = (CirclePointer) view.findViewById(R.id.circlePointerConfirmMail);
        cardFrame = (FrameLayout) view.findViewById(R.id.frameCard);
        rootLayout = (LinearLayout) view.findViewById(R.id.root);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        actionBarTitle = (TextView) view.findViewById(R.id.actionBarTitle);
        actionBarFrame2 = (FrameLayout) view.findViewById(R.id.actionBarFrame);
        saveButtonFrame = (FrameLayout) view.findViewById(R.id.actionbarSaveButton);
        cardPager = (EnchantedViewPager) view.findViewById(R.id.viewPager);
        deleteCardButton = (FrameLayout) view.findViewById(R.id.flDeleteButton);
        avatarImage = (ImageView) view.findViewById(R.id.ivAvatar);
        familyLayout = (AnimatedHintLayout) view.findViewById(R.id.frameFamily);
        nameLayout = (AnimatedHintLayout) view.findViewById(R.id.frameName);
        fatherNameLayout = (AnimatedHintLayout) view.findViewById(R.id.frameFatherName);
        familyEdit = (PreImeEditText) view.findViewById(R.id.etFamily);
        nameEdit = (PreImeEditText) view.findViewById(R.id.etName);
        fatherNameEdit = (PreImeEditText) view.findViewById(R.id.etFatherName);
        birthDateEmptyText = (TextView) view.findViewById(R.id.tvBirthDateEmpty);
        birthPlaceEmptyText = (TextView) view.findViewById(R.id.tvBirthPlaceEmpty);
        birthDateText = (TextView) view.findViewById(R.id.tvBirthDate);
        birthPlaceText = (TextView) view.findViewById(R.id.tvBirthPlace);
        birthDateFrame = (FrameLayout) view.findViewById(R.id.frameBirthDate);
        birthPlaceFrame = (FrameLayout) view.findViewById(R.id.frameBirthPlace);
        maleTick = (ImageView) view.findViewById(R.id.ivMaleTick);
        femaleTick = (ImageView) view.findViewById(R.id.ivFemaleTick);
        maleText = (TextView) view.findViewById(R.id.tvMale);
        femaleText = (TextView) view.findViewById(R.id.tvFemale);
        maleFrame = (FrameLayout) view.findViewById(R.id.frameMale);
        femaleFrame = (FrameLayout) view.findViewById(R.id.frameFemale);
        emailText = (TextView) view.findViewById(R.id.tvEMail);
        addEmailLayout = (LinearLayout) view.findViewById(R.id.llAddEmail);
        deleteEmailLayout = (LinearLayout) view.findViewById(R.id.llDeleteEmail);
        emailButtons = (LinearLayout) view.findViewById(R.id.llEmailButtons);
        emailFrame = (FrameLayout) view.findViewById(R.id.flEmailFrame);
        addEmailText = (TextView) view.findViewById(R.id.tvAddEmail);
        deleteEmailText = (TextView) view.findViewById(R.id.tvDeleteEmail);
        phoneText = (TextView) view.findViewById(R.id.tvPhone);
        phoneTick = (ImageView) view.findViewById(R.id.ivPhoneTick);
        emailTick = (ImageView) view.findViewById(R.id.ivEmailTick);
        languagesGrid = (GridView) view.findViewById(R.id.gvLanguages);
        socialGrid = (GridView) view.findViewById(R.id.gvSocialNetworks);
        // Tapping the phone block starts phone confirmation, which does anything only at status 4.
        LinearLayout linearLayoutConfirm = (LinearLayout) view.findViewById(R.id.llConfirmPhoneBlock);
        linearLayoutConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPhoneConfirmation();
            }
        });

        addCardText = (TextView) view.findViewById(R.id.tvAddCard);
        addCardTip1 = (TextView) view.findViewById(R.id.tvAddCardTip1);
        addCardTip2 = (TextView) view.findViewById(R.id.tvAddCardTip2);
        bankNameText = (TextView) view.findViewById(R.id.tvBankName);
        ownerNameTitle = (TextView) view.findViewById(R.id.tvOwnerNameTitle);
        expirationText = (TextView) view.findViewById(R.id.tvExpirationTime);
        expirationTitle = (TextView) view.findViewById(R.id.tvExpirationTimeTitle);
        cardNumberText = (LetterSpacingTextView) view.findViewById(R.id.lstvCardNumber);
        cardLogo = (ImageView) view.findViewById(R.id.ivCardLogo);
        creditCardFrame = (FrameLayout) view.findViewById(R.id.flCreditCard);
        creditCardEmpty = (LinearLayout) view.findViewById(R.id.llCreditCard_empty);
        creditCardFilled = (LinearLayout) view.findViewById(R.id.llCreditCard_filled);
        topMarginsFrame = (FrameLayout) view.findViewById(R.id.topMarginsFrame);
        topPartLayout = (LinearLayout) view.findViewById(R.id.topPartLayout);

        scrollView.setVerticalScrollBarEnabled(false);

        // The pointers receive the activity before refreshPointers can start them.
        phoneNumberPointer.setActivity(getAct());
        phoneMailPointer.setActivity(getAct());
        confirmMailPointer.setActivity(getAct());
        // Light typeface for inputs, hints and contact values, and regular typeface for the action
        // labels and the enlarged card texts. The card collapse later swaps the bank name and
        // owner title back to light.
        actionBarTitle.setTypeface(lightTypeface);
        familyEdit.setTypeface(lightTypeface);
        nameEdit.setTypeface(lightTypeface);
        fatherNameEdit.setTypeface(lightTypeface);
        birthDateEmptyText.setTypeface(lightTypeface);
        birthPlaceEmptyText.setTypeface(lightTypeface);
        birthDateText.setTypeface(lightTypeface);
        birthPlaceText.setTypeface(lightTypeface);
        maleText.setTypeface(lightTypeface);
        femaleText.setTypeface(lightTypeface);

        emailText.setTypeface(lightTypeface);
        phoneText.setTypeface(lightTypeface);

        addEmailText.setTypeface(regularTypeface);
        deleteEmailText.setTypeface(regularTypeface);
        addCardText.setTypeface(regularTypeface);
        addCardTip1.setTypeface(regularTypeface);
        addCardTip2.setTypeface(regularTypeface);
        bankNameText.setTypeface(regularTypeface);
        ownerNameTitle.setTypeface(regularTypeface);
        expirationText.setTypeface(regularTypeface);
        expirationTitle.setTypeface(regularTypeface);
        cardNumberText.setTypeface(regularTypeface);

        // Tapping the current gender clears it to None, and tapping the other gender selects it.
        // The save button is then re-evaluated, because gender is part of the snapshot.
        maleFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gender != SelectedGender.Male) {
                    setGender(SelectedGender.Male);
                } else {
                    setGender(SelectedGender.None);
                }
                setSaveButtonVisible(hasUnsavedChanges());
            }
        });
        femaleFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gender != SelectedGender.Female) {
                    setGender(SelectedGender.Female);
                } else {
                    setGender(SelectedGender.None);
                }
                setSaveButtonVisible(hasUnsavedChanges());
            }
        });

        // The frame and the edit field share one click listener that focuses the field and shows
        // the keyboard. The focus listener also shows the keyboard when focus arrives by other
        // means. The same pattern repeats for the first and middle name.
        View.OnClickListener familyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusAndShow(familyEdit);
            }
        };
        familyLayout.setOnClickListener(familyClickListener);
        familyEdit.setOnClickListener(familyClickListener);
        familyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(familyEdit);
                }
            }
        });

        View.OnClickListener nameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusAndShow(nameEdit);
            }
        };
        nameLayout.setOnClickListener(nameClickListener);
        nameEdit.setOnClickListener(nameClickListener);
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(nameEdit);
                }
            }
        });

        View.OnClickListener fatherNameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusAndShow(fatherNameEdit);
            }
        };
        fatherNameLayout.setOnClickListener(fatherNameClickListener);
        fatherNameEdit.setOnClickListener(fatherNameClickListener);
        fatherNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(fatherNameEdit);
                }
            }
        });
        // On the last field, Search, Done or an Enter key-down only hide the keyboard and consume
        // the event. Other actions fall through to the default handling.
        fatherNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Only onHidden is used. It runs the action that was deferred while the keyboard was open:
        // saving and leaving, or opening the camera.
        getAct().getKeyboard().addListener(new KeyboardListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onHeightChanged(int value) {

            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onStatusChanged(int value) {

            }

            @Override
            public void onHidden() {
                // Nothing is the default case and does nothing.
                switch (pendingIntention) {
                    case SaveBack:
                        validateAndSave(true);
                        break;
                    case OpenCam:
                        getAct().openCamera();
                        break;
                }
            }
        });

        // Opens the date picker seeded with birthCalendar, which holds today's date when the
        // profile has no birth date.
        birthDateFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showBirthDatePicker(v);
            }
        });

        birthPlaceFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Toggles the email add/delete buttons. While they are open, the pointers are stopped so
        // that they do not animate over the buttons.
        emailFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailExpanded) {
                    emailExpanded = false;
                    emailButtons.setVisibility(View.INVISIBLE);
                    refreshPointers();
                } else {
                    emailExpanded = true;
                    emailButtons.setVisibility(View.VISIBLE);
                    resetPointers();
                }
            }
        });

        // When the keyboard is shown, the save is deferred to onHidden through pendingIntention
        // SaveBack. Otherwise the form is validated and saved at once, and the screen closes on
        // success.
        saveButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getAct().getKeyboard().isKeyboardShown()) {
                    pendingIntention = Intention.SaveBack;
                    hideKeyboard();
                } else {
                    validateAndSave(true);
                }
            }
        });

        // Tells a tap apart from a swipe on the enlarged card, so that tap-to-act works without
        // blocking page changes. Returning true for every event means this frame consumes the
        // whole gesture.
        creditCardFrame.setOnTouchListener(new View.OnTouchListener() {

            //
            // Detect a tap vs. swipe to avoid interfering with
            // the CardPager's ability to change cards while
            // allowing to achieve tap to reveal card details.
            //
            private final int slop = 200;
            // Where Touch_Down happened
            private float downX, downY;
            private Rect bounds;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {

                    case MotionEvent.ACTION_MOVE:

                        // Bounds are in the parent's coordinates, so the touch point is shifted by
                        // the view's left and top. Leaving the card while moving drops the pressed
                        // state.
                        if (!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                            creditCardFrame.setPressed(false);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:

                        if (!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                            creditCardFrame.setPressed(false);
                        }
                        break;

                    // Records the start point and the bounds that the move and cancel checks use.
                    // ACTION_DOWN always arrives first in a gesture, so bounds is set before it is
                    // read.
                    case MotionEvent.ACTION_DOWN:
                        bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        downX = e.getX();
                        downY = e.getY();

                        creditCardFrame.setPressed(true);

                        break;

                    // On release, the pressed state is cleared either way. Only a tap within slop
                    // acts.
                    case MotionEvent.ACTION_UP:
                        float x = e.getX();
                        float y = e.getY();

                        creditCardFrame.setPressed(false);

                        if (isTapWithinSlop(downX, x, downY, y)) {

                            //
                            // If we only have 1 card, show the Add View
                            //
                            if (creditCards.size() == 1) {
                                // A list of size 1 holds only the placeholder once it has been
                                // appended, so there is no card to choose from. Binding is
                                // requested directly, and on success the name draft is saved
                                // before the add-card screen opens, so that it can be restored on
                                // return.
                                final AuthClient client = App.instance.getAuthClient();
                                client.bindCreditCard(new ErrorMessageCallback() {
                                    @Override
                                    public void onSuccess(String message) {
                                        saveDraft();
                                        getAct().showAddCard(message, FAddCard.PreviousScreen.DRIVER_CARD_EDIT);
                                    }

                                    @Override
                                    public void onError(APIError error) {
                                        showError(error, "Ошибка добавления карты");
                                    }
                                });
                            } else {

                                //
                                // We have many cards. The user picks now.
                                //
                                toggleCardView(true);
                            }
                        }

                        break;
                }

                // Touch is always handled
                return true;
            }

            // Each axis is checked on its own against the slop of 200. Down (100,100) and up
            // (250,150) give 150 and 50, which is a tap. Down (100,100) and up (350,100) give 250
            // on x, which is not a tap.
            private boolean isTapWithinSlop(float downX, float upX, float downY, float upY) {
                float absX = Math.abs(downX - upX);

                if (absX > slop) {
                    return false;
                }

                float absY = Math.abs(downY - upY);

                if (absY > slop) {
                    return false;
                }

                return true;
            }
        });

        // A tap on empty space in the root layout hides the keyboard.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // Pushes the action bar content below the status bar by using the status bar height as top
        // padding.
        if (actionBarFrame2 != null) {
            int statusBarHeight = getAct().getStatusBarManager().getStatusBarHeight();
            actionBarFrame2.setPadding(0, statusBarHeight, 0, 0);
        }
        // bindProfile fills the form and takes the snapshot. At that point the pager has no
        // adapter yet, so the snapshot card id comes from the entry at the pager's current index.
        bindProfile();

        // Selecting a language only saves the name draft. Language choice is not part of the
        // snapshot and does not affect the save button.
        LanguageAdapter languageAdapter = new LanguageAdapter(getAct(), languages, lightTypeface);
        languagesGrid.setAdapter(languageAdapter);

        languagesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                saveDraft();
            }
        });

        // Eleven social network options, all initially unselected. They are kept only in the
        // adapter's Option objects.
        List<Option> options = new ArrayList<>();
        options.add(new Option("EST", R.drawable.sn_drivercard_est, R.drawable.sn_drivercard_est_active, false));
        options.add(new Option("Google", R.drawable.sn_drivercard_google, R.drawable.sn_drivercard_google_active, false));
        options.add(new Option("Facebook", R.drawable.sn_drivercard_facebook, R.drawable.sn_drivercard_facebook_active, false));
        options.add(new Option("VK", R.drawable.sn_drivercard_vk, R.drawable.sn_drivercard_vk_active, false));
        options.add(new Option("OK", R.drawable.sn_drivercard_ok, R.drawable.sn_drivercard_ok_active, false));
        options.add(new Option("MySpace", R.drawable.sn_drivercard_myspace, R.drawable.sn_drivercard_myspace_active, false));
        options.add(new Option("Twitter", R.drawable.sn_drivercard_twitter, R.drawable.sn_drivercard_twitter_active, false));

        options.add(new Option("Mir", R.drawable.sn_drivercard_mir, R.drawable.sn_drivercard_mir_active, false));
        options.add(new Option("Yandex", R.drawable.sn_drivercard_yandex, R.drawable.sn_drivercard_yandex_active, false));
        options.add(new Option("Tumblr", R.drawable.sn_drivercard_tumblr, R.drawable.sn_drivercard_tumblr_active, false));
        options.add(new Option("LiveJournal", R.drawable.sn_drivercard_livejournal, R.drawable.sn_drivercard_livejournal_active, false));

        Act act = getAct();
        final SocialNetworkAdapter socialAdapter = new SocialNetworkAdapter(act, options);
        socialGrid.setAdapter(socialAdapter);
        // A normal item flips its Option's selection. The adapter's add-more position raises the
        // shown limit instead. Either way the grid is redrawn.
        socialGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Option opt = (Option) socialAdapter.getItem(position);
                if (!socialAdapter.isAddMorePosition(position)) {
                    opt.setSelected(!opt.isSelected());
                } else {
                    socialAdapter.expandLimit();
                }

                socialAdapter.notifyDataSetChanged();
            }
        });


        Act act2 = getAct();
        // The adapter holds the same list object as creditCards. Both typeface arguments are the
        // light one.
        cardAdapter = new CardPagerAdapter(act2, creditCards, lightTypeface, lightTypeface);
        cardPager.setAdapter(cardAdapter);
        // Shows the default card in the pager and corrects the snapshot card id to it. Without
        // this step, the default card would look like an unsaved change.
        if (defaultCardIndex != null) {
            cardPager.setCurrentItem(defaultCardIndex);
            savedForm.cardId = creditCards.get(defaultCardIndex).getCardId();
        }
        // The save button is recomputed on every scroll step and page selection, because the
        // current page is part of what hasUnsavedChanges compares.
        cardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                setSaveButtonVisible(hasUnsavedChanges());
            }

            @Override
            public void onPageSelected(int position) {
                setSaveButtonVisible(hasUnsavedChanges());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager's idle state. At rest the delete button appears unless the
                // current page is the placeholder. During dragging or settling it is hidden.
                switch (state) {
                    case 0: {
                        if (creditCards.get(cardPager.getCurrentItem()).getMaskedPan().equals("AddCardButton"))
                            return;
                        deleteCardButton.setVisibility(View.VISIBLE);
                    }
                    break;
                    default: {
                        deleteCardButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }
        });

        // Saves the name draft, then asks for the confirmation mail. onStart opens the letter-sent
        // screen, and an error is shown on the UI thread, since the callback may arrive on another
        // thread.
        emailTick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();
                final AuthClient client=App.instance.getAuthClient();
                client.sendConfirmationMail(new StartErrorCallback() {
                    @Override
                    public void onStart() {
                        getAct().showLetterSend(4);
                    }

                    @Override
                    public void onError(APIError error) {
                        getAct().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Не удалось отправить письмо");
                            }
                        });
                    }
                });
            }
        });

        // Deletes the card on the current page after confirmation. The placeholder page is
        // ignored.
        deleteCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creditCards.get(cardPager.getCurrentItem()).getMaskedPan().equals("AddCardButton")) return;

                CreditCard card = creditCards.get(cardPager.getCurrentItem());

                confirmDeleteCard(card);
            }
        });

        // Saves the name draft before opening the add-email screen, so that the names survive the
        // round trip.
        addEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();

                getAct().showAddEmail(false);
            }
        });

        // Unbinds the current email only when the client has one. On success the buttons collapse,
        // the email section is rebuilt from the client state, and the pointers are refreshed.
        deleteEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AuthClient authClient = App.instance.getAuthClient();
                String token = authClient.getEmail();
                if (token != null) {
                    authClient.deleteEmail(token, new RetryErrorCallback() {
                        @Override
                        public void onError(APIError error) {
                            showMessage("Не удалось отвязать почту");
                        }

                        @Override
                        public void onStart() {
                            emailButtons.setVisibility(View.INVISIBLE);
                            emailExpanded = false;
                            updateEmailSection();
                            refreshPointers();
                        }
                    });
                }
            }
        });

        // The enlarged card starts on the default card. Without a default it starts on the first
        // entry, which is the placeholder when there are no saved cards.
        Integer defaultCardIx = this.defaultCardIndex;
        if (defaultCardIx != null) {
            showCard(creditCards.get(defaultCardIx));
        } else {
            showCard(creditCards.get(0));
        }

        // The keyboard is hidden first. If it still reports as shown, the camera waits for
        // onHidden through pendingIntention OpenCam, and otherwise it opens at once.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

                if (getAct().getKeyboard().isKeyboardShown()) {
                    pendingIntention = Intention.OpenCam;
                    hideKeyboard();
                } else {
                    getAct().openCamera();
                }
            }
        });
        // The avatar is loaded now and again in onResume. The save button starts hidden, because
        // nothing has changed from the snapshot yet.
        loadAvatar();
        setSaveButtonVisible(false);

        return view;
    }

    /**
     * Opens a DatePickerDialog seeded from birthCalendar. The onShow hook forces the activity's
     * soft keyboard to stay hidden while the dialog is up. dateSetListener handles the result.
     */
    public void showBirthDatePicker(View view)
    {
        DatePickerDialog vDatePickerDialog = new DatePickerDialog(getAct(), dateSetListener, birthCalendar.get(Calendar.YEAR), birthCalendar.get(Calendar.MONTH), birthCalendar.get(Calendar.DAY_OF_MONTH));

        vDatePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getAct().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });


        // Clicks the first touchable child of the DatePicker before the dialog is shown. This
        // relies on getTouchables returning at least one view, since an empty list would throw on
        // get(0).
        DatePicker datePicker = vDatePickerDialog.getDatePicker();
        ArrayList<View> touchables = datePicker.getTouchables();
        View dateText = touchables.get(0);
        dateText.performClick();

        vDatePickerDialog.show();
    }

    /**
     * Formats birthCalendar with the device locale, showing the date and the year.
     */
    private void updateBirthDateText() {
        String date = DateUtils.formatDateTime(getAct(), birthCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        birthDateText.setText(date);
    }

    /**
     * False when the arguments are missing or the "isReturning" key is absent.
     */
    private boolean hasReturnFlag() {
        Bundle args = getArgs();
        return (args != null && args.getBoolean("isReturning"));
    }

    /**
     * Asks for confirmation first. Only the positive button deletes, and the negative button only
     * closes the dialog. The card object is removed from the local list by identity or equality
     * once the server call succeeds.
     */
    private void confirmDeleteCard(final CreditCard card) {
        final Context context = getContext();

        hideKeyboard();

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        showLoader();

                        // A loader covers the call. The success and error paths both hide it.
                        App.instance.getAuthClient().deleteCreditCard(card.getCardId(), new ProgressErrorCallback() {
                            @Override
                            public void onStart() {

                                creditCards.remove(card);

                                // A new adapter is built over the shortened list. Setting it
                                // resets the pager to page 0, and the enlarged card then shows
                                // that entry.
                                cardAdapter = new CardPagerAdapter(getAct(), creditCards, lightTypeface, lightTypeface);
                                cardPager.setAdapter(cardAdapter);

                                CreditCard changedCard = creditCards.get(0);

                                showCard(changedCard);

                                // When only the placeholder is left, the view collapses back to
                                // the single card.
                                if (creditCards.size() == 1) {
                                    toggleCardView(false);
                                }

                                hideLoader();
                                Toast.makeText(getAct(), "Карта успешно удалена", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(APIError error) {
                                hideLoader();
                                showMessage("Не удалось удалить карту");
                            }
                        });

                        //Yes button clicked
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Вы точно хотите удалить карту из своего аккаунта?").setPositiveButton("Да", dialogClickListener)
                .setNegativeButton("Нет", dialogClickListener).show();
    }

    /**
     * Показать полную информацию о карте
     */
    private void showCard(CreditCard card) {
        // Fills the enlarged card for a real card. The -10L id marks the placeholder, which gets
        // the empty layout instead. A null card changes nothing.
        if (card != null) {
            if (card.getCardId().equals(-10L) == false) {
                creditCardEmpty.setVisibility(View.INVISIBLE);
                creditCardFilled.setVisibility(View.VISIBLE);

                String expirationTime = formatExpiry(card.getExpiryDate());
                // This path uses letter spacing 9 and maskCardNumber. updateCardViews in the
                // adapter uses spacing 8 and plain grouping.
                cardNumberText.setLetterSpacing(9);
                cardNumberText.setText(maskCardNumber(card.getMaskedPan()));
                expirationText.setText(expirationTime);
                bankNameText.setTypeface(lightTypeface);
                ownerNameTitle.setTypeface(lightTypeface);
            } else {
                creditCardEmpty.setVisibility(View.VISIBLE);
                creditCardFilled.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Parses a yyyy-MM-dd expiry into month/two-digit-year text. The month is 1-based with no
     * leading zero, and a four-digit year keeps its last two digits. A null value or a parse
     * failure yields "".
     */
    private String formatExpiry(String expiryDate) {
        String expirationTime = "";
        if (expiryDate != null) {
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date date = ft.parse(expiryDate);
                String year = (date.getYear() + 1900) + "";
                if (year.length() == 4) {
                    year = year.substring(2, 4);
                }
                expirationTime = (date.getMonth() + 1) + "/" + year;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return expirationTime;
    }

    /**
     * Stores only the three name fields under the "aboutMeSavedData" preferences. bindProfile
     * reads them back when the screen is opened with the returning flag. apply writes
     * asynchronously.
     */
    protected void saveDraft() {
        SharedPreferences sharedPref = getAct().getSharedPreferences("aboutMeSavedData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString("aboutMe_saved_name", nameEdit.getText().toString());
        edit.putString("aboutMe_saved_family", familyEdit.getText().toString());
        edit.putString("aboutMe_saved_fathername", fatherNameEdit.getText().toString());
        edit.apply();
    }

    /**
     * Переключить вид карты: свернуть/развернуть
     */
    private void toggleCardView(boolean expand) {
        // The collapsed flag is updated even when an animation is already running, but in that
        // case the call then returns without animating. The matching animation listener clears the
        // animating guard.
        this.cardsCollapsed = !expand;
        if (animating) return;
        animating = true;
        int height = creditCardFrame.getMeasuredHeight();
        int pagerHeight = cardPager.getLayoutParams().height;

        // Scale factor between the pager height and the enlarged card. A card measuring 400 px
        // with a pager height of 200 gives 0.5. Expanding scales the card from 1 to 0.5 and fades
        // the pager in, and collapsing scales from 0.5 back to 1 and fades the pager out, each
        // over 500 ms.
        float ratioToBefore = pagerHeight / (float) height;

        if (expand) {
            AnimationSet animationSet = new AnimationSet(true);
            ScaleAnimation scaleAnimation;
            scaleAnimation = new ScaleAnimation(1.0f, ratioToBefore, 1.0f, ratioToBefore, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setFillAfter(true);
            animationSet.setAnimationListener(hideCardListener);
            creditCardFrame.startAnimation(animationSet);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);
            cardPager.startAnimation(alphaAnimation);
        } else {
            // Collapse path: the delete button is hidden and the card is made visible before its
            // scale-up starts, because hideCardListener left it invisible.
            deleteCardButton.setVisibility(View.INVISIBLE);
            ScaleAnimation scaleAnimation = new ScaleAnimation(ratioToBefore, 1.0f, ratioToBefore, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setAnimationListener(restoreTypefaceListener);
            creditCardFrame.setVisibility(View.VISIBLE);
            creditCardFrame.startAnimation(scaleAnimation);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);

            cardPager.startAnimation(alphaAnimation);
        }
    }

    /**
     * Falls back to the client's profile when none was bound, and returns without saving if that
     * is also null. Otherwise it builds a fresh PersonInfo from the form and sends it only when it
     * differs from the bound profile. The request is asynchronous, so callers continue without
     * waiting.
     */
    private void saveProfile() {
        if (profileInfo == null) {
            profileInfo = App.instance.getAuthClient().getPersonInfo();
            if (profileInfo == null) return;
        }

        // Names are trimmed here just as the snapshot trims them.
        PersonInfo toSave = new PersonInfo();

        toSave.setFirstName(nameEdit.getText().toString().trim());
        toSave.setMiddleName(fatherNameEdit.getText().toString().trim());
        toSave.setLastName(familyEdit.getText().toString().trim());

        String gender = "";

        // Male maps to "M" and Female to "F". None leaves "", though validateAndSave never lets
        // None reach this point.
        switch (this.gender) {
            case Male:
                gender = "M";
                break;
            case Female:
                gender = "F";
                break;
        }

        toSave.setGender(gender);

        toSave.setLanguageId(profileInfo.getLanguageId());

        // The picture tag is taken fresh from the client rather than from the bound profile, so a
        // tag updated elsewhere is kept.
        toSave.setProfilePictureTag(App.instance.getAuthClient().getPersonInfo().getProfilePictureTag());

        Date date = birthCalendar.getTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = simpleDateFormat.format(date);

        // The birth date is sent only once one is set. Otherwise birthCalendar holds today's date,
        // which must not be saved.
        if (birthDateSet) {
            toSave.setBirthDate(formattedDate);
        }

        // This depends on PersonInfo equality. Whether fields left unset on toSave count in the
        // comparison is decided by that class.
        if (!profileInfo.equals(toSave)) {

            App.instance.getAuthClient().updatePersonInfo(toSave, new StartErrorFinishCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(APIError error) {
                    showMessage("Ошибка изменения данных");
                }

                @Override
                public void onFailure(APIError error) {
                    showError(error);
                }

                // After the update finishes, a DriverCardPagerFragment on top of the stack is
                // asked to refresh its profile page.
                @Override
                public void onFinish() {
                    if (getAct().getTopFragment() instanceof DriverCardPagerFragment) {
                        ((DriverCardPagerFragment) getAct().getTopFragment()).refreshProfilePage();
                    }
                }
            });
        }

    }

    /**
     * Fills the form from the client profile and status. It runs once from onCreateView and ends
     * by taking the snapshot, so every value written here becomes the unchanged baseline.
     */
    private void bindProfile() {

        profileInfo = App.instance.getAuthClient().getPersonInfo();
        // Starts at the current time. It is replaced only when the profile has a parseable birth
        // date.
        birthCalendar = Calendar.getInstance();

        if (profileInfo != null) {

            String date = profileInfo.getBirthDate();

            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    java.util.Date newDate = new java.util.Date();
                    java.util.Date oldDate = sdf.parse(date);
                    // clear() zeroes the time fields before the date is set, so the calendar holds
                    // midnight of the birth date. A parse failure leaves the current time and
                    // birthDateSet unchanged.
                    birthCalendar.clear();
                    birthCalendar.set(oldDate.getYear() + 1900, oldDate.getMonth(), oldDate.getDate());
                    birthDateSet = true;
                    updateBirthDateText();
                    birthDateText.setVisibility(View.VISIBLE);
                    birthDateEmptyText.setVisibility(View.INVISIBLE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                birthDateSet = false;
                birthDateText.setVisibility(View.INVISIBLE);
                birthDateEmptyText.setVisibility(View.VISIBLE);
            }

            String gender = profileInfo.getGender();

            // A null or empty gender leaves the field at its current value, which is None on a
            // fresh fragment. Unknown codes map to None.
            if (gender != null) {
                if (!gender.equals("")) {
                    switch (gender) {
                        case "M":
                            this.gender = SelectedGender.Male;
                            break;
                        case "F":
                            this.gender = SelectedGender.Female;
                            break;
                        default:
                            this.gender = SelectedGender.None;
                            break;
                    }
                }
            }
        }

        updateEmailSection();

        int result = App.instance.getAuthClient().getStatus();

        // The phone row depends on the status. Status 3 shows the no-phone text and hides the
        // tick. Status 4 shows getPhone with the orange tick. Statuses 5 to 7 show getDefaultPhone
        // with the green tick. Any other status leaves the row as laid out.
        switch (result) {
            case 3: {
                phoneText.setText("Нет номера телефона");
                phoneTick.setVisibility(View.INVISIBLE);
            }
            break;
            case 4: {
                phoneText.setText(App.instance.getAuthClient().getPhone(true));
                phoneTick.setImageResource(R.drawable.icon_tick_orange_with_circle);
            }
            break;
            case 5: {
                phoneText.setText(App.instance.getAuthClient().getDefaultPhone(true));
                phoneTick.setImageResource(R.drawable.icon_tick_green);
            }
            break;
            case 6: {
                phoneText.setText(App.instance.getAuthClient().getDefaultPhone(true));
                phoneTick.setImageResource(R.drawable.icon_tick_green);
            }
            break;
            case 7: {
                phoneText.setText(App.instance.getAuthClient().getDefaultPhone(true));
                phoneTick.setImageResource(R.drawable.icon_tick_green);
            }
            break;
        }
        // This gender is the field, because the local string is out of scope here. The call
        // repaints the ticks for the value chosen above.
        setGender(gender);

        String firstName = "";
        String lastName = "";
        String middleName = "";

        if (profileInfo != null) {
            firstName = profileInfo.getFirstName();
            lastName = profileInfo.getLastName();
            middleName = profileInfo.getMiddleName();
        }

        // On return from another screen, the saved draft overrides the profile names. Each key
        // falls back to the profile value when it is absent.
        if (hasReturnFlag()) {
            SharedPreferences sharedPref = getAct().getSharedPreferences("aboutMeSavedData", Context.MODE_PRIVATE);
            if (profileInfo != null) {
                familyEdit.setText(profileInfo.getLastName());
            }
            firstName = sharedPref.getString("aboutMe_saved_name", firstName);
            lastName = sharedPref.getString("aboutMe_saved_family", lastName);
            middleName = sharedPref.getString("aboutMe_saved_fathername", middleName);
        }

        familyEdit.setText(lastName);
        nameEdit.setText(firstName);
        fatherNameEdit.setText(middleName);

        // From the cabinet, the whole card section is removed from the layout.
        if (this.cameFromCabinet) {
            cardFrame.setVisibility(View.GONE);
        }

        // Takes the baseline after every field has been filled, so the text watchers it installs
        // start from an unchanged form.
        snapshotForm();
    }

    /**
     * Shows the client's email when it has one, with the delete option instead of add. The tick
     * stays visible unless the status is 7. Without an email it shows the no-email text and the
     * add option, and hides the tick.
     */
    private void updateEmailSection() {
        final AuthClient authClient = App.instance.getAuthClient();
        int state = authClient.getStatus();

        boolean isStateOK = false;

        String saveToken = authClient.getEmail();

        boolean hasSaveToken = false;

        if (saveToken != null) {
            hasSaveToken = true;
        }
        if (state == 7) {
            isStateOK = true;
        }

        if (hasSaveToken) {
            emailText.setText(saveToken);
            emailTick.setVisibility(View.VISIBLE);

            addEmailLayout.setVisibility(View.GONE);
            deleteEmailLayout.setVisibility(View.VISIBLE);

            if (isStateOK) {
                emailTick.setVisibility(View.GONE);
            } else {
                emailTick.setVisibility(View.VISIBLE);
            }

        } else {
            addEmailLayout.setVisibility(View.VISIBLE);
            deleteEmailLayout.setVisibility(View.GONE);

            emailText.setText("Нет эл. почты");
            emailTick.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On every resume, the pointers are refreshed, the deferred action is cleared, the card list
     * is reloaded from the server, and the avatar is reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshPointers();

        pendingIntention = Intention.Nothing;

        App.instance.getAuthClient().getStatus();

        // Taken before the fetch. A size of 1 means only the placeholder was shown, so the first
        // fetched card is then treated as the new default.
        final boolean isSingleCard = creditCards.size() == 1;

        final AuthClient client = App.instance.getAuthClient();
        client.fetchCreditCards(new CardListCallback() {
            @Override
            public void onCards(ArrayList<CreditCard> cards) {
                // The fetched list replaces the local one and gets its own placeholder. The
                // adapter is rebuilt, which resets the pager to page 0.
                creditCards = cards;
                creditCards.add(new CreditCard(-10L, "AddCardButton", null, false));
                cardAdapter = new CardPagerAdapter(getAct(), creditCards, lightTypeface, lightTypeface);
                cardPager.setAdapter(cardAdapter);
                // The first fetched card becomes the enlarged card, the default, and the snapshot
                // card. A newly added card therefore does not count as an unsaved change.
                if (isSingleCard) {
                    showCard(creditCards.get(0));
                    defaultCardIndex = 0;
                    defaultCardId = creditCards.get(0).getCardId();
                    savedForm.cardId = creditCards.get(0).getCardId();
                }
            }

            // On failure, a network message or the API error is shown, depending on connectivity,
            // and the fragment is removed either way.
            @Override
            public void onError(APIError error) {
                if (isNetworkAvailable(getAct())) {
                    showError(error, "Ошибка получения списка карт");
                }else{
                    showMessage(getAppResources().getString(R.string.network_error_default));
                }
                getAct().removeFragment(FDriverCardAboutMeEdit.this);
            }

            // True only when an active network is connected or connecting. A missing
            // ConnectivityManager counts as offline.
            boolean isNetworkAvailable(Context context) {
                boolean result = false;
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo actNw = cm.getActiveNetworkInfo();
                    if (actNw != null && actNw.isConnectedOrConnecting()) {
                        result = true;
                    }
                }
                return result;
            }
        });
        loadAvatar();
    }

    /**
     * Clears focus and hides the keyboard whenever the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        clearFocus();
        hideKeyboard();
    }

    /**
     * Stores the selection and repaints the labels and ticks. The chosen side gets gray2 text and
     * a green tick, the other side gray3 text and a gray tick. None gives hint-colored text and
     * white ticks on both.
     */
    private void setGender(SelectedGender selectedGender) {
        gender = selectedGender;
        switch (selectedGender) {
            case Male:

                maleText.setTextColor(getResources().getColor(R.color.color_drivercard_gray2));
                femaleText.setTextColor(getResources().getColor(R.color.color_drivercard_gray3));

                maleTick.setImageResource(R.drawable.icon_tick_green);
                femaleTick.setImageResource(R.drawable.icon_tick_gray);

                break;
            case Female:

                maleText.setTextColor(getResources().getColor(R.color.color_drivercard_gray3));
                femaleText.setTextColor(getResources().getColor(R.color.color_drivercard_gray2));

                maleTick.setImageResource(R.drawable.icon_tick_gray);
                femaleTick.setImageResource(R.drawable.icon_tick_green);

                break;
            case None:

                maleText.setTextColor(getResources().getColor(R.color.color_text_hint));
                femaleText.setTextColor(getResources().getColor(R.color.color_text_hint));

                maleTick.setImageResource(R.drawable.icon_tick_white);
                femaleTick.setImageResource(R.drawable.icon_tick_white);

                break;
        }
    }

    /**
     * A dialog that cannot be cancelled and offers three choices. Yes validates and saves, and the
     * screen closes only if validation passes. No closes without saving. The neutral button only
     * dismisses.
     */
    public void confirmDiscardChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getAct());
        builder.setMessage("Сохранить изменения?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        validateAndSave(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getAct().removeFragment(FDriverCardAboutMeEdit.this);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Остаться", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * With unsaved changes, only the dialog is shown and the fragment stays. Otherwise a current
     * card that is not the default is made the default before the fragment is removed.
     */
    @Override
    public boolean onBackPressed() {
        if (hasUnsavedChanges()) {
            confirmDiscardChanges();
            return super.onBackPressed();
        }

        if (creditCards != null) {
            if (!creditCards.get(cardPager.getCurrentItem()).getMaskedPan().equals("AddCardButton")) {
                CreditCard card = creditCards.get(cardPager.getCurrentItem());
                if (card.getCardId() != null) {
                    if (!card.getCardId().equals(defaultCardId)) {
                        removeCard(card, false);
                    }
                }
            }
        }

        getAct().removeFragment(FDriverCardAboutMeEdit.this);
        return super.onBackPressed();
    }

    @Override
    public String getScreenName() {
        return "FDriverCardAboutMeEdit";
    }

    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    /**
     * Stops at the first failing check with a toast, in this order: first name, last name, gender,
     * birth date. After that, the profile is saved, and the card on the current page becomes the
     * default when it differs from the known default.
     */
    private void validateAndSave(boolean shouldExit) {
        hideKeyboard();

        if (nameEdit.getText().toString().equals("")) {
            Toast.makeText(getAct(), "Введите имя", Toast.LENGTH_SHORT).show();
            return;
        }
        if (familyEdit.getText().toString().equals("")) {
            Toast.makeText(getAct(), "Введите фамилию", Toast.LENGTH_SHORT).show();
            return;
        }
        if (gender == SelectedGender.None) {
            Toast.makeText(getAct(), "Укажите пол", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!birthDateSet) {
            Toast.makeText(getAct(), "Укажите дату рождения", Toast.LENGTH_SHORT).show();
            return;
        }

        // saveProfile is asynchronous, so the code below can remove the fragment before the update
        // finishes.
        saveProfile();

        if (creditCards == null) {
            if (shouldExit) {
                getAct().removeFragment(FDriverCardAboutMeEdit.this);
            }
            return;
        }

        // When the pager rests on the placeholder, no card change is made.
        if (creditCards.get(cardPager.getCurrentItem()).getMaskedPan().equals("AddCardButton")) {

            if (shouldExit) {
                getAct().removeFragment(FDriverCardAboutMeEdit.this);
            }
            return;
        }
        CreditCard card = creditCards.get(cardPager.getCurrentItem());

        // removeCard receives shouldExit and removes the fragment itself when its request
        // completes, while the removal below happens right away.
        if (card.getCardId() != null) {

            if (!card.getCardId().equals(defaultCardId)) {
                removeCard(card, shouldExit);
            }
        }


        if (shouldExit) {
            getAct().removeFragment(FDriverCardAboutMeEdit.this);
        }
    }

    /**
     * Reports a change when any trimmed name, the birth date, or the gender differs from the
     * snapshot. If they all match, a change is still reported when the current page is a real card
     * whose id differs from the snapshot card. For example, a name typed as " abc " matches a
     * snapshot "abc", and with the placeholder on screen the result is false.
     */
    private boolean hasUnsavedChanges() {

        if (nameEdit.getText().toString().trim().equals(savedForm.name) &&
                familyEdit.getText().toString().trim().equals(savedForm.family) &&
                fatherNameEdit.getText().toString().trim().equals(savedForm.fatherName) &&
                birthCalendar.getTime().equals(savedForm.birthDate) &&
                gender.equals(savedForm.gender)) {
            if (creditCards.get(cardPager.getCurrentItem()).getMaskedPan().equals("AddCardButton")) {
                return false;
            }

            if (creditCards.get(cardPager.getCurrentItem()).getCardId().equals(savedForm.cardId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the loader and makes the given card the default through setDefaultCreditCard, then
     * reloads the card list. The loader is hidden on every outcome, and when shouldExit is set the
     * fragment is removed on every outcome as well.
     */
    private void removeCard(CreditCard card, boolean shouldExit) {
        showLoader();
        final AuthClient client = App.instance.getAuthClient();
        client.setDefaultCreditCard(card.getCardId(), new StartErrorListener() {
            @Override
            public void onError(APIError error) {
                hideLoader();
                if (shouldExit) {
                    getAct().removeFragment(FDriverCardAboutMeEdit.this);
                }
            }

            @Override
            public void onStart() {
                client.fetchCreditCards(new CardListCallback() {
                    @Override
                    public void onCards(ArrayList<CreditCard> cards) {
                        hideLoader();
                        if (shouldExit) {
                            getAct().removeFragment(FDriverCardAboutMeEdit.this);
                        }
                    }

                    @Override
                    public void onError(APIError error) {
                        hideLoader();
                        if (shouldExit) {
                            getAct().removeFragment(FDriverCardAboutMeEdit.this);
                        }
                    }
                });
            }
        });
    }

    private void setSaveButtonVisible(boolean visible) {
        if (visible == true) {
            saveButtonFrame.setVisibility(View.VISIBLE);
        } else {
            saveButtonFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Records the trimmed names, the gender, the birth date and the current page's card id as the
     * unchanged baseline. It then installs the text watchers, so edits before this point never
     * toggle the save button.
     */
    private void snapshotForm() {
        savedForm = new FormSnapshot();
        savedForm.name = nameEdit.getText().toString().trim();
        savedForm.family = familyEdit.getText().toString().trim();
        savedForm.fatherName = fatherNameEdit.getText().toString().trim();
        savedForm.gender = gender;
        savedForm.birthDate = birthCalendar.getTime();
        savedForm.cardId = creditCards.get(cardPager.getCurrentItem()).getCardId();

        watchInputs();
    }

    /**
     * One shared watcher is attached to all three name fields, and it re-evaluates the save button
     * after every text change.
     */
    private void watchInputs() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setSaveButtonVisible(hasUnsavedChanges());
            }
        };
        familyEdit.addTextChangedListener(textWatcher);
        fatherNameEdit.addTextChangedListener(textWatcher);
        nameEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Форма которая сохранена, чтобы посмотреть дефолтные значения
     */
    private class FormSnapshot {
        public String name;
        public String family;
        public String fatherName;
        public SelectedGender gender;
        public Date birthDate;
        /**
         * Id of the card in the baseline. onCreateView and onResume correct it once the real
         * default is known.
         */
        public Long cardId;
    }

    /**
     * Pager adapter with one page per list entry. The placeholder entry becomes an add-card page.
     * It reaches the fragment's views and methods, because it is an inner class.
     */
    public class CardPagerAdapter extends PagerAdapter {

        private List<CreditCard> cards;
        Context context;
        /**
         * The label typeface is used for captions and the add text, and the number typeface for
         * the number, holder and date. Both are the light typeface in this file.
         */
        private Typeface labelTypeface;
        private Typeface numberTypeface;

        public CardPagerAdapter(Context context,
                                List<CreditCard> cards,
                                Typeface labelTypeface,
                                Typeface numberTypeface) {
            this.context = context;
            this.cards = cards;
            this.labelTypeface = labelTypeface;
            this.numberTypeface = numberTypeface;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        /**
         * Writes the chosen card into the fragment's enlarged card, grouping the pan in fours. A
         * pan shorter than 16 is shown as it is, and text beyond 16 is appended after a space. The
         * -10L placeholder gets the empty layout instead.
         */
        private void updateCardViews(CreditCard card) {
            if (card != null) {
                if (card.getCardId().equals(-10L) == false) {
                    creditCardEmpty.setVisibility(View.INVISIBLE);
                    creditCardFilled.setVisibility(View.VISIBLE);

                    String cardNumber = card.getMaskedPan();
                    String temp = "";
                    if (cardNumber.length() < 16) {
                        temp = cardNumber;
                    } else {
                        temp = cardNumber.substring(0, 4) + " " + cardNumber.substring(4, 8) + " " + cardNumber.substring(8, 12) + " " + cardNumber.substring(12, 16);
                    }

                    if (cardNumber.length() > 16) {
                        temp = temp + " " + cardNumber.substring(16, cardNumber.length());
                    }

                    String expirationTime = formatExpiry(card.getExpiryDate());
                    cardNumberText.setLetterSpacing(8);
                    cardNumberText.setText(temp);
                    expirationText.setText(expirationTime);
                    bankNameText.setTypeface(lightTypeface);
                    ownerNameTitle.setTypeface(lightTypeface);
                } else {
                    creditCardEmpty.setVisibility(View.VISIBLE);
                    creditCardFilled.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Inflates a page for the entry at the position and adds it to the container. The view
         * itself is returned as the key, which matches isViewFromObject.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = ((Activity) context).getLayoutInflater().inflate(R.layout.card_slider_item, container, false);

            TextView creditCardText = (TextView) view.findViewById(R.id.tvCreditCard);
            LetterSpacingTextView cardNumberText = (LetterSpacingTextView) view.findViewById(R.id.tvCardNumber);
            TextView cardHolderNameText = (TextView) view.findViewById(R.id.tvCardHolderName);
            TextView cardDateText = (TextView) view.findViewById(R.id.tvCardDate);
            TextView addCardText = (TextView) view.findViewById(R.id.tvAddCard);
            LinearLayout filledLayout = (LinearLayout) view.findViewById(R.id.llFilled);
            final LinearLayout emptyLayout = (LinearLayout) view.findViewById(R.id.llEmpty);

            // Placeholder page. A tap on it while it is the current page requests card binding and
            // opens the add-card screen, and a tap while it is off-center only scrolls to it.
            // Unlike the enlarged card, this path does not save the name draft first.
            if (cards.get(position).getMaskedPan().equals("AddCardButton")) {
                addCardText.setTypeface(labelTypeface);

                // Made visible after layout, with any animation cleared, so that a held animation
                // state cannot keep it hidden.
                emptyLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyLayout.clearAnimation();
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyLayout.postInvalidate();

                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position == cardPager.getCurrentItem()) {
                            final AuthClient client = App.instance.getAuthClient();
                            client.bindCreditCard(new ErrorMessageCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    getAct().showAddCard(message, FAddCard.PreviousScreen.DRIVER_CARD_EDIT);
                                }

                                @Override
                                public void onError(APIError error) {
                                    showError(error, "Ошибка добавления карты");
                                }
                            });
                        } else {
                            cardPager.setCurrentItem(position);
                        }
                    }
                });
            } else {
                // Card page: hides the empty layout and shows the grouped pan with spacing 9, and
                // the expiry. A tap on the current page copies this card to the enlarged view and
                // collapses to it, and a tap on another page scrolls there.
                emptyLayout.setVisibility(View.INVISIBLE);
                creditCardText.setTypeface(labelTypeface);
                cardNumberText.setTypeface(numberTypeface);
                cardHolderNameText.setTypeface(numberTypeface);
                cardDateText.setTypeface(numberTypeface);
                cardNumberText.setLetterSpacing(9);

                CreditCard card = cards.get(position);

                String cardNumber = card.getMaskedPan();
                String temp = "";
                if (cardNumber.length() < 16) {
                    temp = cardNumber;
                } else {
                    temp = cardNumber.substring(0, 4) + " " + cardNumber.substring(4, 8) + " " + cardNumber.substring(8, 12) + " " + cardNumber.substring(12, 16);
                }

                if (cardNumber.length() > 16) {
                    temp = temp + " " + cardNumber.substring(16, cardNumber.length());
                }

                String expirationTime = formatExpiry(card.getExpiryDate());

                cardNumberText.setText(temp);
                cardDateText.setText(expirationTime);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position == cardPager.getCurrentItem()) {
                            CreditCard creditCard = cards.get(position);
                            updateCardViews(creditCard);

                            toggleCardView(false);
                        } else {
                            cardPager.setCurrentItem(position);
                        }
                    }
                });
            }

            // The tag string carries the page position.
            view.setTag("ENCHANTED_VIEWPAGER_POSITION" + position);

            container.addView(view);

            return view;
        }

        /**
         * Removes the page view, which is the same object instantiateItem returned.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Same expiry formatting as the fragment's formatExpiry: month without a leading zero, a
         * slash, and the last two digits of a four-digit year, or "" for null or unparseable
         * input.
         */
        private String formatExpiry(String expiryDate) {
            String expirationTime = "";
            if (expiryDate != null) {
                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date date = ft.parse(expiryDate);
                    String year = (date.getYear() + 1900) + "";
                    if (year.length() == 4) {
                        year = year.substring(2, 4);
                    }
                    expirationTime = (date.getMonth() + 1) + "/" + year;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return expirationTime;
        }
    }

    /**
     * Gender choice. saveProfile maps Male to "M" and Female to "F", and None blocks saving.
     */
    enum SelectedGender {
        None,
        Male,
        Female
    }

    /**
     * Action waiting for the keyboard to close. OpenCam opens the camera, SaveBack validates,
     * saves and leaves, and Nothing does nothing.
     */
    private enum Intention {
        Nothing,
        OpenCam,
        SaveBack
    }
}
