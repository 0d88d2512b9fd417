/*
 * Inflates the login e-mail layout into a Robolectric activity and watches the TextView that
 * AnimatedHintLayout places as its child 1. Its text size is compared with two values: the field's
 * own text size (initial) and DEFAULT_TARGET_TEXT_SIZE_SP converted to pixels (target). idle
 * advances the main looper so that animations have finished before each assertion.
 */
package est.gui.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import est.taxi.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import est.taxi.android.HostRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The e-mail field of the login screen: its hint moves up and shrinks while the field is focused or filled. */
@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class AnimatedHintLayoutTest {

    private Activity activity;
    private EditText mail;
    private EditText phone;
    private TextView hint;
    private float initialSize;
    private float targetSize;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.f_login_email, null);
        activity.setContentView(root);
        // Only needed to reach the hint child, which is read after idle.
        AnimatedHintLayout frame = (AnimatedHintLayout) root.findViewById(R.id.frameMail);
        mail = (EditText) root.findViewById(R.id.etMail);
        phone = (EditText) root.findViewById(R.id.etPhone);
        // Lets the main-looper work queued by inflation and layout run before the hint child is
        // read.
        idle();
        hint = (TextView) frame.getChildAt(1);
        initialSize = mail.getTextSize();
        // The sp constant is converted to pixels with the screen's display metrics, so it can be
        // compared with getTextSize, which returns pixels.
        targetSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, AnimatedHintLayout.DEFAULT_TARGET_TEXT_SIZE_SP,
                activity.getResources().getDisplayMetrics());
    }

    private void idle() {
        // One second of simulated time, so the hint animation runs to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void hintTakesTheFieldsHintAndItsSize() {
        assertEquals("E-mail", hint.getText().toString());
        // The field's own hint is emptied once the layout takes it over.
        assertEquals("", mail.getHint().toString());
        assertEquals(initialSize, hint.getTextSize(), 0.01f);
    }

    @Test
    public void focusMovesTheHintUpAndLeavingAnEmptyFieldBringsItBack() {
        mail.requestFocus();
        idle();
        assertEquals(targetSize, hint.getTextSize(), 0.01f);

        mail.setText("me@example.com");
        // Focus moves away, but the field is filled, so the hint stays at the target size.
        phone.requestFocus();
        idle();
        assertEquals(targetSize, hint.getTextSize(), 0.01f);

        mail.requestFocus();
        // The field is emptied, then left, so the hint shrinks back to the field's text size.
        mail.setText("");
        phone.requestFocus();
        idle();
        assertEquals(initialSize, hint.getTextSize(), 0.01f);
    }
}
