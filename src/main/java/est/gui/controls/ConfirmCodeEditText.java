/*
 * One field of a multi-field code entry. When backspace is pressed in an already empty field, it
 * asks the bound CodeFieldCallback to clear and focus the previous field instead. The input
 * connection is wrapped so both IME delete paths are intercepted: deleteSurroundingText and a DEL
 * key event.
 */
package est.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import est.gui.code.CodeFieldCallback;

import java.util.Random;

public class ConfirmCodeEditText extends EditText {

    private Random random = new Random();
    public ConfirmCodeEditText(Context context) {
        super(context);
    }

    public ConfirmCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    CodeFieldCallback formatter;
    /**
     * This field's index among the code fields, set by bindFormatter. It must be bound before
     * backspace can move back.
     */
    int position;
    public void bindFormatter(int position, CodeFieldCallback formatter) {
        this.position = position;
        this.formatter = formatter;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The mutable flag passed to InputConnectionWrapper allows setTarget to replace the
        // wrapped connection later.
        return new CodeInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class CodeInputConnection extends InputConnectionWrapper {

        public CodeInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // With the field empty, the deletion is swallowed and focus moves back. Returning
            // false reports the call as not handled.
            if(ConfirmCodeEditText.this.getText().toString().length() == 0) {
                clearPreviousDigit();
                return false;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-down of DEL on empty text is intercepted. Key-up and all other keys pass
            // through unchanged.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                    && ConfirmCodeEditText.this.getText().toString().length() == 0) {
                clearPreviousDigit();
                return false;
            }
            return super.sendKeyEvent(event);
        }

        private void clearPreviousDigit() {
            // Fields count from 1, so backspace in field 1 does nothing. Backspace in field 3
            // clears and focuses field 2.
            if(formatter != null && position > 1) {
                formatter.clearField(position - 1);
                formatter.focusField(position - 1, true);
            }
        }
    };
}
