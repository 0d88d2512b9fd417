/*
 * Draws the button itself in onDraw as three layers: a filled circle of backgroundColor, the image
 * clipped to that circle, then an optional ring. The colours, image, border thickness and border
 * flag come from the RoundImageButton XML attributes read once in the constructor; only the image
 * can be changed afterwards, through setBackgroundImage, which also redraws.
 */
package est.gui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import est.taxi.android.R;

/**
 * A round button showing an image (an avatar) cut to a circle on a background colour, with an optional border.
 */
public class RoundImageButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One Path is kept and reset on every draw rather than allocated in onDraw; it is rebuilt each
     * time because the view's size can change.
     */
    private final Path clip = new Path();
    private int backgroundColor;
    private Drawable backgroundImage;
    private int borderColor;
    private float borderThickness;
    private boolean showBorder;

    public RoundImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults: a transparent background, a white border, zero thickness and no border.
        // recycle must come after the last attribute is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageButton);
        backgroundColor = a.getColor(R.styleable.RoundImageButton_backgroundColor, Color.TRANSPARENT);
        backgroundImage = a.getDrawable(R.styleable.RoundImageButton_backgroundImage);
        borderColor = a.getColor(R.styleable.RoundImageButton_borderColor, Color.WHITE);
        borderThickness = a.getDimension(R.styleable.RoundImageButton_borderThickness, 0);
        showBorder = a.getBoolean(R.styleable.RoundImageButton_showBorder, false);
        a.recycle();
        // Clickable so the view takes presses and clicks like a button.
        setClickable(true);
    }

    public void setBackgroundImage(Drawable drawable) {
        backgroundImage = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // The radius comes from the shorter side so the circle fits: a 100x60 view gets radius 30
        // around the point 50,30.
        float radius = Math.min(w, h) / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, radius, paint);

        if (backgroundImage != null) {
            clip.reset();
            clip.addCircle(cx, cy, radius, Path.Direction.CW);
            // The clip is saved and restored so that it limits only the image and not the border
            // drawn after it.
            canvas.save();
            canvas.clipPath(clip);
            // The image is stretched to the whole view, not to the circle's square, and only the
            // part inside the circle shows.
            backgroundImage.setBounds(0, 0, w, h);
            backgroundImage.draw(canvas);
            canvas.restore();
        }

        if (showBorder && borderThickness > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderThickness);
            paint.setColor(borderColor);
            // A stroke is centred on its path, so the ring is drawn half a thickness inside:
            // radius 50 and thickness 4 draw at 48, covering 46 to 50.
            canvas.drawCircle(cx, cy, radius - borderThickness / 2f, paint);
        }
    }
}
