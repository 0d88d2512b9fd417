package est.gui.controls;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A phone mask formatter class to be use in the text view text change event.
 * Only formats the phone mask. Does not validate the phone entry.
 */
public class PhoneMaskFormatter {

    private EditText editText;
    private Integer countryCode = null;
    private boolean digitBeforeCursor = false;
    private boolean suppressWatcher = false;
    private boolean usingCountryMask = false;
    private boolean complete = false;
    /**
     * Cursor position, first as an index into the digits, then shifted by applyMask into the
     * formatted text.
     */
    private int cursor;

    public PhoneMaskFormatter(EditText editText) {
        super();
        this.editText = editText;
        attachWatcher();
    }

    /**
     * Set the country code used to pick a mask
     *
     * @param countryCode the country code
     */
    public void setCountryCode(Integer countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Test if the complete phone number has been entered. If a country-specific mask is being used,
     * then the number must be filled in all the way.
     *
     * @return true if complete, else false
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Test if we are using a country-specific mask.
     *
     * @return true if using a country-specific mask, else false
     */
    public boolean isUsingCountryMask() {
        return usingCountryMask;
    }

    /**
     * Gets the digits of the phone number from the text view.
     *
     * @return a string of the phone number digits
     */
    public String getDigits() {
        // Strips every non-digit, including a leading plus sign.
        return stripNonDigits(editText.getText().toString());
    }

    /**
     * Call this method to add a digit to the formatted string in the text view.
     *
     * @param ndigit number to insert in the next phone digit location
     */
    public void insertDigit(int ndigit) {
        insertText("" + ndigit);
    }

    /**
     * Rebuilds the whole text from digits. Digits "12345", raw cursor 3, insert "9" with mask "00
     * 000 0000" gives "12 394 5" and cursor 5, right after the 9.
     */
    public void insertText(String text) {
        String norm = getDigits();
        // Move the cursor past the inserted text
        cursor = rawSelectionStart() + text.length();
        // Insert the digit into where we think the cursor is
        String inserted = norm.substring(0, rawSelectionStart()) + text + norm.substring(rawSelectionEnd(), norm.length());
        // Apply number mask to new string
        String masked = applyMask(inserted, getMask(inserted.length()));
        // Our own setText triggers afterTextChanged; the flag makes that callback skip
        // reformatting once and clear itself.
        suppressWatcher = true;
        editText.setText(masked);
        if (cursor > masked.length()) cursor = masked.length();
        editText.setSelection(cursor);
    }

    public void clearText(){
        // Does nothing when no text field is attached.
        if (editText == null)
            return;
        suppressWatcher = true;
        editText.setText("");
    }

    /**
     * Call this method to delete a character from the formatted string in the text view.
     */
    public void deleteChar() {
        // Get current number and cursor position
        String norm = getDigits();
        // Without a selection the digit left of the cursor is removed; with one, the selected
        // digits; at position 0 with no selection nothing is removed.
        cursor = rawSelectionStart();
        // Make sure there is a character to delete
        if ((cursor > 0) && (rawSelectionStart() == rawSelectionEnd())) cursor -= 1;
        // Delete the character
        String deleted = norm.substring(0, cursor) + norm.substring(rawSelectionEnd(), norm.length());
        String masked = applyMask(deleted, getMask(deleted.length()));
        suppressWatcher = true;
        editText.setText(masked);
        // If the character to the left of the cursor is not a digit
        // then we are deleting the delimiter, so delete the second
        // character instead.
        if (digitBeforeCursor) cursor -= 1;
        // Make sure we don't place the cursor past the end of the number
        if (cursor > masked.length()) cursor = masked.length();
        editText.setSelection(cursor);
    }

    /**
     * Applies the mask to the string
     *
     * @param normalized the normalized string representing the phone number
     * @param mask       the mask to apply
     * @return a formatted string
     */
    private String applyMask(String normalized, String mask) {
        // Apply the mask
        complete = false;
        // Stops at the end of digits or mask: no trailing literal is added and extra digits are
        // dropped, e.g. "12" with "00 000" stays "12".
        StringBuilder formatted = new StringBuilder();
        int index = 0, cursorDelta = 0;
        for (int i = 0; i < mask.length() && index < normalized.length(); i++) {
            char m = mask.charAt(i);
            if (m != '0') {
                formatted.append(m);
                // Literals written at or before the cursor push it right by one each.
                if (index <= cursor) {
                    digitBeforeCursor = true;
                    cursorDelta += 1;
                }
            } else {
                formatted.append(normalized.charAt(index));
                index++;
                if (index <= cursor) digitBeforeCursor = false;
            }
            // Marks complete only when the last mask position was reached, so every slot was
            // filled.
            if (i == mask.length() - 1) complete = true;
        }
        cursor += cursorDelta;
        return formatted.toString();
    }

    private void attachWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A user edit reformats through insertText with no new text.
                if (suppressWatcher)
                    suppressWatcher = false;
                else
                    insertText("");
            }
        });
    }

    /**
     * Converts a formatted position to a digit index: position 5 in "12 394 5" has one literal to
     * its left, giving 4.
     */
    private int rawSelectionStart() {
        int pos = editText.getSelectionStart();
        String display = editText.getText().toString();
        String left = display.substring(0, pos);
        String digits = stripNonDigits(left);
        return pos - (left.length() - digits.length());
    }

    private int rawSelectionEnd() {
        int pos = editText.getSelectionEnd();
        String display = editText.getText().toString();
        String left = display.substring(0, pos);
        String digits = stripNonDigits(left);
        return pos - (left.length() - digits.length());
    }

    /**
     * Also sets usingCountryMask as a side effect; a null or unlisted country code falls back to a
     * placeholder as long as the digits.
     */
    private String getMask(int size) {
        // Get mask for country code if set, otherwise get placeholder mask based on number size
        String mask = null;
        if (countryCode != null) mask = maskForCountryCode(countryCode);
        if (mask == null) {
            usingCountryMask = false;
            return placeholderMask(size);
        } else {
            usingCountryMask = true;
            return mask;
        }
    }


    private String stripNonDigits(String s) {
        String pattern = "[^\\d]";
        return s.replaceAll(pattern, "");
    }

    /**
     * In a mask, '0' is a digit slot and any other character is copied literally; codes with no
     * case here yield null.
     */
    private static String maskForCountryCode(long code) {
        String mask = "00 000 0000";
        switch ((int) code) {
            case 51:
            case 104:
                mask = "00 000 000";
                break;
            case 112:
            case 804:
                mask = "00 000 00 00";
                break;
            case 203:
            case 268:
            case 417:
            case 620:
                mask = "000 000 000";
                break;
            case 233:
            case 498:
                mask = "0000 0000";
                break;
            case 398:
            case 643:
                mask = "000 000 00 00";
                break;
            case 496:
                mask = "00 00 0000";
                break;
            case 762:
            case 860:
                break;
            case 795:
                mask = "0 000 0000";
                break;
            case 826:
                mask = "00 0000 0000";
                break;
            case 840:
                mask = "000 000 0000";
                break;
            default:
                mask = null;
                break;
        }
        return mask;
    }

    /**
     * One slot per digit for 1 to 15 digits; 0 or more than 15 gives 16 slots.
     */
    private String placeholderMask(int size) {
        String mask = "0000000000000000";
        switch (size) {
            case 1:
                mask = "0";
                break;
            case 2:
                mask = "00";
                break;
            case 3:
                mask = "000";
                break;
            case 4:
                mask = "0000";
                break;
            case 5:
                mask = "00000";
                break;
            case 6:
                mask = "000000";
                break;
            case 7:
                mask = "0000000";
                break;
            case 8:
                mask = "00000000";
                break;
            case 9:
                mask = "000000000";
                break;
            case 10:
                mask = "0000000000";
                break;
            case 11:
                mask = "00000000000";
                break;
            case 12:
                mask = "000000000000";
                break;
            case 13:
                mask = "0000000000000";
                break;
            case 14:
                mask = "00000000000000";
                break;
            case 15:
                mask = "000000000000000";
                break;
        }
        return mask;
    }

}
