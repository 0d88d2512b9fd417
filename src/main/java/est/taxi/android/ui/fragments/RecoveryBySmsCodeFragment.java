/*
 * Collects a four-digit recovery code through four one-character fields and an on-screen keypad,
 * and checks the code with the auth client once every field is filled. The keypad and the
 * soft-keyboard watchers both act on whichever field `currentField` points to, and
 * `focusField(int, boolean)` is the single place that moves that pointer and recolours the
 * dividers. Each field's TextWatcher trims its text to one character, moves focus forward and
 * calls `submitCodeIfComplete`, which joins the four digits and sends them together with
 * `personFind`. A rejected code turns every divider to the error colour, then a timer clears all
 * fields and refocuses the first one.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.PersonFind;
import est.auth.callback.SaveErrorCallback;
import est.gui.code.CodeFieldCallback;
import est.gui.controls.ConfirmCodeEditText;
import est.gui.controls.PhoneMaskFormatter;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.utils.fonts.FontStorage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for entering the recovery code, acting as the CodeFieldCallback for its own four
 * ConfirmCodeEditText fields.
 */
public class RecoveryBySmsCodeFragment extends BaseSearchFragment implements CodeFieldCallback{

    FrameLayout rootLayout;

    LinearLayout contextTipLayout;

    /**
     * The four code fields, read left to right; the submitted code is their texts joined in this
     * order.
     */
    ConfirmCodeEditText codeInput1;
    ConfirmCodeEditText codeInput2;
    ConfirmCodeEditText codeInput3;
    ConfirmCodeEditText codeInput4;

    /**
     * Placeholders shown over a field only while it is empty; each field's onTextChanged toggles
     * its own asterisk.
     */
    ImageView asterisk1;
    ImageView asterisk2;
    ImageView asterisk3;
    ImageView asterisk4;

    /**
     * Underlines for the four fields; setDividerColor paints each in a neutral, highlighted or
     * error colour.
     */
    View divider1;
    View divider2;
    View divider3;
    View divider4;

    /**
     * Tappable keypad cells: ten digit keys, an SMS key that setupKeypad hides, and a delete key.
     */
    FrameLayout keyLayout1;
    FrameLayout keyLayout2;
    FrameLayout keyLayout3;
    FrameLayout keyLayout4;
    FrameLayout keyLayout5;
    FrameLayout keyLayout6;
    FrameLayout keyLayout7;
    FrameLayout keyLayout8;
    FrameLayout keyLayout9;
    FrameLayout keyLayout0;
    FrameLayout keySmsLayout;
    FrameLayout deleteKeyLayout;

    TextView key1Text;
    TextView key2Text;
    TextView key3Text;
    TextView key4Text;
    TextView key5Text;
    TextView key6Text;
    TextView key7Text;
    TextView key8Text;
    TextView key9Text;
    TextView key0Text;
    TextView smsKeyText;
    TextView phoneKeyText;

    /* Values */
    ArrayList<Country> countries = null;
    boolean busy = false;

    /**
     * Index of the field that keypad input goes to, from 1 to 4; it stays 0 until onViewCreated
     * first calls focusField, and while it is 0 enterDigit and deleteDigit change no text.
     */
    private int currentField = 0;

    /**
     * One formatter per code field; enterDigit and deleteDigit edit the text only through these,
     * never through the EditText directly.
     */
    private PhoneMaskFormatter inputHelper1;
    private PhoneMaskFormatter inputHelper2;
    private PhoneMaskFormatter inputHelper3;
    private PhoneMaskFormatter inputHelper4;


    /**
     * Person being recovered, taken from the fragment arguments; submitCodeIfComplete needs it to
     * build the check request.
     */
    private PersonFind personFind = null;


    /**
     * Stores personFind under the "personFind" key, which readArguments reads back when the view
     * is created.
     */
    public static RecoveryBySmsCodeFragment newInstance(final PersonFind personFind) {
        RecoveryBySmsCodeFragment f = new RecoveryBySmsCodeFragment();

        Bundle args = new Bundle();
        args.putParcelable("personFind", personFind);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view itself.
        View v = inflater.inflate(R.layout.f_recovery_by_sms_code, container, false);

        rootLayout = (FrameLayout)v.findViewById(R.id.root);
        contextTipLayout = (LinearLayout)v.findViewById(R.id.contextTipLayout);
        codeInput1 = (ConfirmCodeEditText)v.findViewById(R.id.etConfirmationCode1);
        codeInput2 = (ConfirmCodeEditText)v.findViewById(R.id.etConfirmationCode2);
        codeInput3 = (ConfirmCodeEditText)v.findViewById(R.id.etConfirmationCode3);
        codeInput4 = (ConfirmCodeEditText)v.findViewById(R.id.etConfirmationCode4);

        // Several font lookups run here, but only the thin typeface is kept and applied to the
        // code fields.
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProItalic);
        Typeface thinFont = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.Wingdings2);

        codeInput1.setTypeface(thinFont);
        codeInput2.setTypeface(thinFont);
        codeInput3.setTypeface(thinFont);
        codeInput4.setTypeface(thinFont);

        asterisk1 = (ImageView)v.findViewById(R.id.ivAsterisk1);
        asterisk2 = (ImageView)v.findViewById(R.id.ivAsterisk2);
        asterisk3 = (ImageView)v.findViewById(R.id.ivAsterisk3);
        asterisk4 = (ImageView)v.findViewById(R.id.ivAsterisk4);

        divider1 = v.findViewById(R.id.vDivider1);
        divider2 = v.findViewById(R.id.vDivider2);
        divider3 = v.findViewById(R.id.vDivider3);
        divider4 = v.findViewById(R.id.vDivider4);

        inputHelper1 = new PhoneMaskFormatter(codeInput1);
        inputHelper2 = new PhoneMaskFormatter(codeInput2);
        inputHelper3 = new PhoneMaskFormatter(codeInput3);
        inputHelper4 = new PhoneMaskFormatter(codeInput4);

        // All four watchers share one pattern: an empty field shows its asterisk and left gravity,
        // a filled field hides it, centres the digit, moves focus to the next field and tries to
        // submit.
        codeInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the full current text of the field, not only the changed part, so its
                // length tells whether the field is now empty.
                int length = s.length();
                if (length == 0){
                    codeInput1.setGravity(Gravity.LEFT);
                    asterisk1.setVisibility(View.VISIBLE);
                }
                else{
                    asterisk1.setVisibility(View.INVISIBLE);
                    codeInput1.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Moves keypad input and the highlight to field 2, so digits typed in a row
                    // fill the fields in order.
                    focusField(2, true);
                    // Called on every non-empty change, so the last field to be filled, in
                    // whatever order, triggers the submit.
                    submitCodeIfComplete();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps a field at one character. focusField places the cursor at position 0, so a
                // character typed there lands first; for example '5' plus a typed 7 becomes '75'
                // and is cut back to '7'. The clear and append fire onTextChanged again, first
                // with an empty field and then with one character, which ends in the filled state
                // with focus moved forward.
                if (s.length() >=2) {
                    char firstChar = s.charAt(0);
                    s.clear();
                    s.append(firstChar);
                }
            }
        });
        codeInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                if (length == 0){
                    codeInput2.setGravity(Gravity.LEFT);
                    asterisk2.setVisibility(View.VISIBLE);
                }
                else {
                    asterisk2.setVisibility(View.INVISIBLE);
                    codeInput2.setGravity(Gravity.CENTER_HORIZONTAL);
                    focusField(3, true);
                    submitCodeIfComplete();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >=2) {
                    char firstChar = s.charAt(0);
                    s.clear();
                    s.append(firstChar);
                }
            }
        });
        codeInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                if (length == 0){
                    codeInput3.setGravity(Gravity.LEFT);
                    asterisk3.setVisibility(View.VISIBLE);
                }
                else {
                    asterisk3.setVisibility(View.INVISIBLE);
                    codeInput3.setGravity(Gravity.CENTER_HORIZONTAL);
                    focusField(4, true);
                    submitCodeIfComplete();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >=2) {
                    char firstChar = s.charAt(0);
                    s.clear();
                    s.append(firstChar);
                }
            }
        });
        // The fourth field has no next field, so its watcher only updates its look and tries to
        // submit.
        codeInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                if (length == 0){
                    codeInput4.setGravity(Gravity.LEFT);
                    asterisk4.setVisibility(View.VISIBLE);
                }
                else {
                    asterisk4.setVisibility(View.INVISIBLE);
                    codeInput4.setGravity(Gravity.CENTER_HORIZONTAL);
                    // With focus kept on field 4, the delete key can still step back from here
                    // through deleteDigit.
                    submitCodeIfComplete();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


                if (s.length() >=2) {
                    char firstChar = s.charAt(0);
                    s.clear();
                    s.append(firstChar);
                }
            }
        });

        // Each touch listener routes a tap through focusField, so currentField and the divider
        // colours follow the tapped field; returning true consumes the touch, so the EditText's
        // own touch handling does not run.
        codeInput1.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The input type is saved before the raw type is changed, then put back once focus
                // has moved.
                int inType = codeInput1.getInputType(); // backup the input type
                // API level 11 and above get a text raw input type, older versions get TYPE_NULL.
                if (Build.VERSION.SDK_INT >= 11) {
                    codeInput1.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }
                else{
                    codeInput1.setRawInputType(InputType.TYPE_NULL);
                }
                focusField(1, true);
                codeInput1.setInputType(inType);
                return true;
            }
        });
        codeInput2.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inType = codeInput2.getInputType(); // backup the input type
                if (Build.VERSION.SDK_INT >= 11) {
                    codeInput2.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }
                else{
                    codeInput2.setRawInputType(InputType.TYPE_NULL);
                }
                focusField(2, true);
                codeInput2.setInputType(inType);
                return true;
            }
        });
        codeInput3.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inType = codeInput3.getInputType(); // backup the input type
                if (Build.VERSION.SDK_INT >= 11) {
                    codeInput3.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }
                else{
                    codeInput3.setRawInputType(InputType.TYPE_NULL);
                }
                focusField(3, true);
                codeInput3.setInputType(inType);
                return true;
            }
        });
        codeInput4.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inType = codeInput4.getInputType(); // backup the input type
                if (Build.VERSION.SDK_INT >= 11) {
                    codeInput4.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }
                else{
                    codeInput4.setRawInputType(InputType.TYPE_NULL);
                }
                focusField(4, true);
                codeInput4.setInputType(inType);
                return true;
            }
        });

        // The cursor shows only in the focused field, matching the hidden cursors set further
        // down.
        codeInput1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) codeInput1.setCursorVisible(true);
                else codeInput1.setCursorVisible(false);
            }
        });
        codeInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) codeInput2.setCursorVisible(true);
                else codeInput2.setCursorVisible(false);
            }
        });
        codeInput3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) codeInput3.setCursorVisible(true);
                else codeInput3.setCursorVisible(false);
            }
        });
        codeInput4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) codeInput4.setCursorVisible(true);
                else codeInput4.setCursorVisible(false);
            }
        });

        // Registers this fragment as the callback for each field together with its 1-based index,
        // the same numbering that clearField and focusField switch on.
        codeInput1.bindFormatter(1, this);
        codeInput2.bindFormatter(2, this);
        codeInput3.bindFormatter(3, this);
        codeInput4.bindFormatter(4, this);

        // API level 11 and above make the fields text-selectable; older versions only make them
        // focusable.
        if (Build.VERSION.SDK_INT >= 11) {
            codeInput1.setTextIsSelectable(true);
            codeInput2.setTextIsSelectable(true);
            codeInput3.setTextIsSelectable(true);
            codeInput4.setTextIsSelectable(true);
        }
        else {
            codeInput1.setFocusable(true);
            codeInput2.setFocusable(true);
            codeInput3.setFocusable(true);
            codeInput4.setFocusable(true);
        }

        // All cursors start hidden; the focus listeners show one again once a field gains focus.
        codeInput1.setCursorVisible(false);
        codeInput2.setCursorVisible(false);
        codeInput3.setCursorVisible(false);
        codeInput4.setCursorVisible(false);

        // personFind is read only after the views and keypad are set up, and before the view is
        // returned.
        setupKeypad(v);
        readArguments();
        return v;
    }

    /**
     * Applies the thin font to every key label and wires the digit and delete keys.
     */
    private void setupKeypad(View v ){
        Typeface thinFont = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);

        key1Text = (TextView)v.findViewById(R.id.tvKey1);
        key2Text = (TextView)v.findViewById(R.id.tvKey2);
        key3Text = (TextView)v.findViewById(R.id.tvKey3);
        key4Text = (TextView)v.findViewById(R.id.tvKey4);
        key5Text = (TextView)v.findViewById(R.id.tvKey5);
        key6Text = (TextView)v.findViewById(R.id.tvKey6);
        key7Text = (TextView)v.findViewById(R.id.tvKey7);
        key8Text = (TextView)v.findViewById(R.id.tvKey8);
        key9Text = (TextView)v.findViewById(R.id.tvKey9);
        key0Text = (TextView)v.findViewById(R.id.tvKey0);
        smsKeyText = (TextView)v.findViewById(R.id.tvKeySMS);
        phoneKeyText = (TextView)v.findViewById(R.id.tvKeyPhone);

        key1Text.setTypeface(thinFont);
        key2Text.setTypeface(thinFont);
        key3Text.setTypeface(thinFont);
        key4Text.setTypeface(thinFont);
        key5Text.setTypeface(thinFont);
        key6Text.setTypeface(thinFont);
        key7Text.setTypeface(thinFont);
        key8Text.setTypeface(thinFont);
        key9Text.setTypeface(thinFont);
        key0Text.setTypeface(thinFont);
        smsKeyText.setTypeface(thinFont);
        phoneKeyText.setTypeface(thinFont);

        keyLayout1 = (FrameLayout)v.findViewById(R.id.flKey1);
        keyLayout2 = (FrameLayout)v.findViewById(R.id.flKey2);
        keyLayout3 = (FrameLayout)v.findViewById(R.id.flKey3);
        keyLayout4 = (FrameLayout)v.findViewById(R.id.flKey4);
        keyLayout5 = (FrameLayout)v.findViewById(R.id.flKey5);
        keyLayout6 = (FrameLayout)v.findViewById(R.id.flKey6);
        keyLayout7 = (FrameLayout)v.findViewById(R.id.flKey7);
        keyLayout8 = (FrameLayout)v.findViewById(R.id.flKey8);
        keyLayout9 = (FrameLayout)v.findViewById(R.id.flKey9);
        keyLayout0 = (FrameLayout)v.findViewById(R.id.flKey0);
        keySmsLayout = (FrameLayout)v.findViewById(R.id.flKeySMS);
        deleteKeyLayout = (FrameLayout)v.findViewById(R.id.flKeyDel);

        // Each digit key passes its own value to enterDigit, which writes into the current field.
        keyLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(1);
            }
        });
        keyLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(2);
            }
        });
        keyLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(3);
            }
        });
        keyLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(4);
            }
        });
        keyLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(5);
            }
        });
        keyLayout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(6);
            }
        });
        keyLayout7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(7);
            }
        });
        keyLayout8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(8);
            }
        });
        keyLayout9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(9);
            }
        });
        keyLayout0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(0);
            }
        });
        // The delete key edits the current field or steps back to the previous one; see
        // deleteDigit.
        deleteKeyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });

        // The SMS key stays in the layout but is hidden; INVISIBLE still keeps its space in the
        // grid.
        keySmsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends the digit to the formatter of the current field; the resulting text change runs that
     * field's watcher, which advances focus and may submit. With currentField at 0 no field
     * changes, but the key press still vibrates.
     */
    private void enterDigit(int digit){
        switch (currentField){
            case 1:
                inputHelper1.insertDigit(digit);
                break;
            case 2:
                inputHelper2.insertDigit(digit);
                break;
            case 3:
                inputHelper3.insertDigit(digit);
                break;
            case 4:
                inputHelper4.insertDigit(digit);
                break;
        }

        // Key-press feedback runs for every key, whether or not any text changed.
        vibrateKeyPress();
    }



    /**
     * Deletes in the current field if it has text; an empty field 2, 3 or 4 instead clears the
     * previous field and moves focus back to it. For example, with fields "1", "2", "" and field 3
     * current, one press clears field 2 and focuses it.
     */
    private void deleteDigit(){
        switch (currentField){
            // Field 1 has no previous field, so its formatter is always asked to delete.
            case 1:
                inputHelper1.deleteChar();
                break;
            case 2:
                // Text is checked here rather than in the formatter, so an empty field sends the
                // delete back one field.
                if (codeInput2.getText().toString().length() > 0) {
                    inputHelper2.deleteChar();
                }
                else{
                    clearField(1);
                    focusField(1, true);
                }
                break;
            case 3:
                if (codeInput3.getText().toString().length() > 0) {
                    inputHelper3.deleteChar();
                }
                else{
                    clearField(2);
                    focusField(2, true);
                }
                break;
            case 4:
                if (codeInput4.getText().toString().length() > 0) {
                    inputHelper4.deleteChar();
                }
                else{
                    clearField(3);
                    focusField(3, true);
                }
                break;
        }

        vibrateKeyPress();
    }

    /**
     * Leaves personFind null when the fragment has no arguments.
     */
    private void readArguments() {
        final Bundle arguments = getArgs();
        if (arguments != null) {
            this.personFind = arguments.getParcelable("personFind");
        }
    }


    /**
     * Focusing field 1 here sets currentField to 1, so the keypad works from the first press, and
     * highlights the first divider.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        focusField(1, true);
    }

    // Submits the code once all four fields are filled
    protected void submitCodeIfComplete(){
        String s1 = codeInput1.getText().toString();
        String s2 = codeInput2.getText().toString();
        String s3 = codeInput3.getText().toString();
        String s4 = codeInput4.getText().toString();

        // Each field holds at most one character, so four non-empty fields mean a full four-digit
        // code.
        if (s1.length() > 0 && s2.length() > 0 && s3.length() > 0 && s4.length() > 0) {
            // The keyboard is hidden as soon as the code is complete, before the request is made.
            hideKeyboard();

            // Digits are joined in field order, e.g. "4", "7", "0", "2" gives "4702".
            final String code = s1 + s2 + s3 + s4;
            // The first argument is the value returned by personFind.getPhotoUrl(), followed by
            // the joined code.
            App.instance.getAuthClient().checkRecoveryCode(personFind.getPhotoUrl(), code, new SaveErrorCallback()
            {
                @Override
                public void onStart() {
                    // The callback's onStart hands the code and personFind to the activity's
                    // showRecoveryChange.
                    getAct().showRecoveryChange(code, personFind);
                }


                @Override
                public void onError(APIError error) {
                    // On an error the user sees a message and the fields switch to the error
                    // state, which resets itself after a delay.
                    showMessage("Ошибка, неверный код");
                    showErrorState();
                }
            });
        }
    }

    /**
     * Paints every divider in the error colour, then schedules ResendTimerTask one second later to
     * clear the fields and start over.
     */
    private void showErrorState() {
        setDividerColor(divider1, 2);
        setDividerColor(divider2, 2);
        setDividerColor(divider3, 2);
        setDividerColor(divider4, 2);


        // A new Timer is made for each failed check, and its task runs on that timer's background
        // thread.
        Timer buttonTimer = new Timer();
        buttonTimer.schedule(new ResendTimerTask(), 1000);
    }




    /**
     * One-shot task that empties all four fields and refocuses field 1; the refocus also repaints
     * the dividers from the error colour back to normal.
     */
    class ResendTimerTask extends TimerTask {
        int remainingSeconds = 20;
        int initialSeconds = remainingSeconds;

        @Override
        public void run() {

            Runnable runnable = new Runnable(){
                @Override
                public void run(){
                    codeInput1.getText().clear();
                    codeInput2.getText().clear();
                    codeInput3.getText().clear();
                    codeInput4.getText().clear();

                    focusField(1,true);
                }
            };
            // Views may only be changed on the UI thread, so the timer thread posts the reset
            // through the activity.
            getAct().runOnUiThread(runnable);
        }
    }

    /**
     * Callback entry point that empties one field by its 1-based index; any other index does
     * nothing. Emptying runs that field's watcher, which shows its asterisk again.
     */
    @Override
    public void clearField(int fieldIndex) {
        switch (fieldIndex){
            case 1: codeInput1.getText().clear(); break;
            case 2: codeInput2.getText().clear(); break;
            case 3: codeInput3.getText().clear(); break;
            case 4: codeInput4.getText().clear(); break;
        }
    }

    /**
     * Callback entry point and the one place that sets currentField: the chosen field takes focus,
     * its divider gets the highlight colour and the other three get the neutral one.
     */
    @Override
    public void focusField(int currentField, boolean shouldFocusBegin) {
        // The index is stored before the switch, so a value outside 1 to 4 is still stored but
        // changes no focus or colour.
        this.currentField = currentField;

        switch (currentField){
            case 1:
                focusField(codeInput1, shouldFocusBegin);
                setDividerColor(divider1, 1);
                setDividerColor(divider2, 0);
                setDividerColor(divider3, 0);
                setDividerColor(divider4, 0);
                break;
            case 2:
                focusField(codeInput2, shouldFocusBegin);
                setDividerColor(divider1, 0);
                setDividerColor(divider2, 1);
                setDividerColor(divider3, 0);
                setDividerColor(divider4, 0);
                break;
            case 3:
                focusField(codeInput3, shouldFocusBegin);
                setDividerColor(divider1, 0);
                setDividerColor(divider2, 0);
                setDividerColor(divider3, 1);
                setDividerColor(divider4, 0);
                break;
            case  4:
                focusField(codeInput4, shouldFocusBegin);
                setDividerColor(divider1, 0);
                setDividerColor(divider2, 0);
                setDividerColor(divider3, 0);
                setDividerColor(divider4, 1);
                break;
        }
    }

    /**
     * State 0 is neutral, 1 is highlighted and 2 is error; any other value leaves the background
     * unchanged.
     */
    private void setDividerColor(View v, int state) {
        switch (state) {
            case 0:
                v.setBackgroundResource(R.color.color_side_menu_stat_panel_divider);
                break;
            case 1:
                v.setBackgroundResource(R.color.color_est_orange);
                break;
            case 2:
                v.setBackgroundResource(R.color.color_registration_divider_error);
                break;
        }
    }

    /**
     * Moves the cursor only if the field actually took focus and has text, to position 0 when
     * shouldFocusBegin is true and to the end otherwise.
     */
    private void focusField(EditText editText, boolean shouldFocusBegin){
        if (editText.requestFocus()){
            String s = editText.getText().toString();
            if (s.length() > 0){
                // Every call in this fragment passes true, so a refocused digit has the cursor in
                // front of it, which the afterTextChanged trimming depends on.
                editText.setSelection(shouldFocusBegin ? 0 : s.length());
            }
        }
    }

    /**
     * Name under which this screen is reported.
     */
    @Override
    public String getScreenName() {
        return "FRecoveryBySMSCode";
    }
}
