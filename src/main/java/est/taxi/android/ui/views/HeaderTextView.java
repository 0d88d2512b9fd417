/*
 * Draws text with a linear gradient fill and an optional shadow and rotation, once both gradient
 * colors are known. Colors, angle and rotation come from styleable attributes. When both colors
 * are set, onDraw paints the text twice: first plain with the saved shadow, then with the gradient
 * shader and no shadow, so the shadow sits beneath the gradient glyphs. The gradient is built
 * lazily from the measured size and cached until a measure or setGradientColors drops it. The
 * setShadowLayer override records the shadow because onDraw clears the paint's shadow on every
 * frame.
 */
package est.taxi.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import est.taxi.android.AppStyleables;
import est.taxi.android.log.Logger;

public class HeaderTextView extends TextView {

    LinearGradient gradient;
    Integer startColor;


    Integer endColor;
    float angle;
    int rotation;
    private double sinAngle;
    private double cosAngle;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;

    public HeaderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public HeaderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int[] a = new int[attrs.getAttributeCount()];
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            a[i] = attrs.getAttributeNameResource(i);
        }
        final TypedArray typedAttributes = context.obtainStyledAttributes(attrs, AppStyleables.FlipViewStyleables.HeaderTextView);
        // An absent attribute leaves the color null, and onDraw then falls back to a single plain
        // draw.
        startColor = typedAttributes.hasValue(2) ? typedAttributes.getColor(2, -1) : null;
        endColor = typedAttributes.hasValue(0) ? typedAttributes.getColor(0, -1) : null;
        angle = typedAttributes.getFloat(1, 0);
        rotation = typedAttributes.getInt(3, 0);

        sinAngle = Math.sin(rotation);
        cosAngle = Math.cos(rotation);

        typedAttributes.recycle();
    }

    public void setGradientColors(final int startColor, final int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;

        // Drops the cached gradient so the next draw rebuilds it with the new colors.
        gradient = null;

        invalidate();
    }

    /**
     * Builds a gradient through the center of the view along the given angle (in degrees),
     * clipped to the shorter of the horizontal and vertical half extents.
     */
    private LinearGradient createGradient(final int width, final int height, final float angle, int startColor, int endColor) {
        // Worked case: width 200, height 110, angle 45 gives h 100, cx 100, cy 50 and distance
        // min(50, 100) = 50, so the gradient runs from (50,0) to (150,100). At angle 0 it runs
        // from (0,50) to (200,50).
        int h = height - 10;

        double radAngle = Math.toRadians(angle);
        double inclination = Math.tan(radAngle);
        // Horizontal direction factor: 0 when the tangent is infinite, so the line is vertical; 1
        // for angles up to pi; -1 beyond.
        double positiveSignum = -1;

        if (inclination == Double.POSITIVE_INFINITY) {
            inclination = 1;
            positiveSignum = 0;
        } else if (inclination == Double.NEGATIVE_INFINITY) {
            inclination = -1;
            positiveSignum = 0;
        } else if (!(radAngle > Math.PI)) {
            positiveSignum = 1;
        }

        // width / 2 is integer division, done before the widening to double.
        double cx = width / 2;
        double cy = h / 2;

        double distance;
        if (positiveSignum == 0) {
            distance = cy / inclination;
        } else if (inclination == 0) {
            distance = cx / positiveSignum;
        } else {
            distance = cy / inclination;
            double horizontalDistance = cx / positiveSignum;
            // Keeps the smaller half extent, so the gradient line ends at the nearer edge.
            if (Math.abs(horizontalDistance) < Math.abs(distance)) {
                distance = horizontalDistance;
            }
        }

        double ax = positiveSignum * distance;
        double ay = distance * inclination;

        return new LinearGradient((int) (cx - ax), (int) (cy - ay),
                (int) (cx + ax), (int) (cy + ay),
                startColor, endColor, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (startColor != null && endColor != null) {
            TextPaint paint = getPaint();
            // The first pass draws plain glyphs carrying the shadow, so any shader left from the
            // previous frame is removed first.
            paint.setShader(null);
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

            setTextColor(Color.BLACK);

            if (rotation !=0) {
                // Rotates in degrees about the center. The canvas is not restored in between, so
                // both passes are drawn rotated.
                canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
            }
            try {
                super.onDraw(canvas);
            } catch (Exception e) {
            }



           if (gradient == null) {
                // Built from the measured size at draw time; onMeasure clears it whenever the size
                // may have changed.
                gradient = createGradient(getMeasuredWidth(), getMeasuredHeight(), angle, startColor, endColor);
            }

            paint.setShader(gradient);
            setTextColor(Color.BLACK);

            // Clears the shadow so the gradient pass does not draw a second shadow over the first.
            paint.setShadowLayer(0, 0, 0, 0);
            super.onDraw(canvas);
        } else {
            Logger.debug("HeaderTextView", "Text color " + getCurrentTextColor());
            super.onDraw(canvas);
        }
    }

    @Override
    public void setShadowLayer(float radius,
                               float dx,
                               float dy,
                               int color) {
        super.setShadowLayer(radius, dx, dy, color);

        // Saved because onDraw clears the paint's shadow for the gradient pass and must restore it
        // on the next frame.
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowColor = color;
    }

    public int getStartColor() {
        // Returns 0 while no start color is set.
        return startColor != null ? startColor : 0;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        invalidate();
    }

    public int getEndColor() {
        return endColor != null ? endColor : 0;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The cached gradient depends on the measured size, so each measure forces a rebuild.
        gradient = null;
    }
}
