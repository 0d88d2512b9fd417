/*
 * Wraps the login phone EditText in a PhoneMaskFormatter and types through insertDigit, as the
 * keypad does. setCountryCode chooses the mask. 840 groups ten digits as 3-3-4 and reports
 * complete at the tenth digit. 804 starts with a group of two. 7 has no mask, so the digits stay
 * unformatted. Other tests check typing straight into the Editable and deleting across a
 * separator.
 */
package est.gui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import est.taxi.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import est.taxi.android.HostRunner;
import org.robolectric.annotation.Config;

/** The phone field of the login screen, typed on the screen's own keypad. */
@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class PhoneMaskFormatterTest {

    private EditText phone;
    private PhoneMaskFormatter formatter;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.f_login_email, null);
        activity.setContentView(root);
        phone = (EditText) root.findViewById(R.id.etPhone);
        formatter = new PhoneMaskFormatter(phone);
    }

    /**
     * c - '0' turns a digit character into its value 0 to 9.
     */
    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            formatter.insertDigit(c - '0');
        }
    }

    @Test
    public void countryMaskGroupsDigitsAndTellsWhenComplete() {
        formatter.setCountryCode(840);
        type("212555");
        assertEquals("212 555", phone.getText().toString());
        // Six of the ten digits this mask needs.
        assertFalse(formatter.isComplete());
        type("1234");
        assertEquals("212 555 1234", phone.getText().toString());
        assertTrue(formatter.isComplete());
        assertTrue(formatter.isUsingCountryMask());
        assertEquals("2125551234", formatter.getDigits());
        // The cursor sits after the last character once the text is formatted.
        assertEquals(phone.length(), phone.getSelectionEnd());
    }

    @Test
    public void aDigitTypedIntoTheFieldIsFormattedOnce() {
        formatter.setCountryCode(840);
        type("21255");
        // Inserting into the Editable bypasses insertDigit. The field's own formatting must still
        // apply once, giving "212 555" and not a doubled separator.
        phone.getText().insert(phone.getSelectionEnd(), "5");
        assertEquals("212 555", phone.getText().toString());
    }

    @Test
    public void deletingStepsOverTheSeparator() {
        formatter.setCountryCode(804);
        type("501");
        // Three digits become "50 1": a group of two, a space, then the third digit.
        assertEquals("50 1", phone.getText().toString());
        // One delete removes the digit together with the separator in front of it, so "50 1"
        // becomes "50" and not "50 ".
        formatter.deleteChar();
        assertEquals("50", phone.getText().toString());
        formatter.deleteChar();
        formatter.deleteChar();
        assertEquals("", phone.getText().toString());
    }

    @Test
    public void unknownCountryKeepsDigitsPlain() {
        formatter.setCountryCode(7);
        // Ten digits are kept exactly as typed.
        type("9161234567");
        assertEquals("9161234567", phone.getText().toString());
        assertFalse(formatter.isUsingCountryMask());
    }
}
