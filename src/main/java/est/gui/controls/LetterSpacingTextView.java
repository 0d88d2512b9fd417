/*
 * Widens the gaps between characters by inserting a no-break space after every character but the
 * last, then horizontally scaling each inserted space. Callers' unspaced text is kept in its own
 * field and returned by getText, while the framework displays only the spaced spannable.
 */
package est.gui.controls;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Данный Текст View используется для того, чтобы устанавливать отступы одинаковые между буквами
 */
public class LetterSpacingTextView extends TextView {

    /**
     * Spacing value. Each gap's scale factor is (value + 1) / 10, so the default 0.2 gives 0.12 of
     * a normal space width.
     */
    private float letterSpacingValue = 0.2f;


    private CharSequence text;

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If the super constructor set text through the overridden setText, letterSpacingValue was
        // still 0 then, because field initializers run only after super returns. This call
        // respaces the text with the initialized value.
        applySpacing();
        this.invalidate();
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public float getLetterSpacing() {
        return this.letterSpacingValue;
    }

    @Override
    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacingValue = letterSpacing;
        applySpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        applySpacing();
    }

    @Override
    public CharSequence getText() {
        return this.text;
    }

    private void applySpacing() {

        // Null text leaves the displayed text unchanged.
        if (this.text == null) return;

        // For "AB", the builder holds "A", no-break space, "B". The inserted spaces always sit at
        // odd indices.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < this.text.length(); i++) {
            builder.append("" + this.text.charAt(i));
            if (i + 1 < this.text.length()) {
                builder.append("\u00A0");
            }
        }

        SpannableString finalText = new SpannableString(builder.toString());
        if (builder.toString().length() > 1) {
            // Every odd index holds an inserted space, since each original character except the
            // last is followed by one.
            for (int i = 1; i < builder.toString().length(); i += 2) {
                finalText.setSpan(new ScaleXSpan((letterSpacingValue + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Calling super.setText bypasses the override, so the text field keeps the unspaced
        // original.
        super.setText(finalText, BufferType.SPANNABLE);
    }
}
