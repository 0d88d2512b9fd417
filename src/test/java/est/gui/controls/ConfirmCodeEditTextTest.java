/*
 * Inflates the SMS-code layout and binds its first two fields to positions 1 and 2, using a
 * CodeFieldCallback stub that records each call as a string. Deletes go through the
 * InputConnection each field creates, both as a DEL key event and as deleteSurroundingText,
 * because these are the two paths a keyboard can use.
 */
package est.gui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import est.gui.code.CodeFieldCallback;
import est.taxi.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import est.taxi.android.HostRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The four code fields of the SMS code screen: delete on an empty field goes back to the previous one. */
@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class ConfirmCodeEditTextTest {

    /**
     * The log of callback calls, in order. The tests compare its toString with the expected list.
     */
    private final List<String> calls = new ArrayList<>();
    private ConfirmCodeEditText first;
    private ConfirmCodeEditText second;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.f_recovery_by_sms_code, null);
        activity.setContentView(root);
        CodeFieldCallback screen = new CodeFieldCallback() {
            @Override
            public void clearField(int position) {
                calls.add("clear " + position);
            }

            @Override
            public void focusField(int position, boolean start) {
                calls.add("focus " + position + " " + start);
            }
        };
        first = (ConfirmCodeEditText) root.findViewById(R.id.etConfirmationCode1);
        second = (ConfirmCodeEditText) root.findViewById(R.id.etConfirmationCode2);
        // Ties each field to its position and to the stub, which the field calls back to clear and
        // focus other fields.
        first.bindFormatter(1, screen);
        second.bindFormatter(2, screen);
    }

    /**
     * Only ACTION_DOWN is built, with no matching key-up event.
     */
    private static KeyEvent del() {
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
    }

    @Test
    public void deleteOnEmptyFieldClearsAndFocusesThePreviousOne() {
        InputConnection ic = second.onCreateInputConnection(new EditorInfo());
        // Both paths return false and each makes the same two calls, so the log ends up with four
        // entries.
        assertFalse(ic.sendKeyEvent(del()));
        assertFalse(ic.deleteSurroundingText(1, 0));
        // "focus 1 true" asks field 1 to take focus with the start flag set to true.
        assertEquals("[clear 1, focus 1 true, clear 1, focus 1 true]", calls.toString());
    }

    @Test
    public void deleteOnFilledOrFirstFieldStaysInPlace() {
        // A field that still holds text takes the delete itself, so no callback runs.
        second.setText("7");
        second.onCreateInputConnection(new EditorInfo()).sendKeyEvent(del());
        // Field 1 has no field before it, so an empty first field also stays silent.
        first.onCreateInputConnection(new EditorInfo()).sendKeyEvent(del());
        assertEquals("[]", calls.toString());
    }
}
