/*
 * Draws one ring whose size and opacity follow setAnimationValue. At 1 the ring fits the square
 * view; as the value rises toward 2, it grows around the same center while its alpha falls toward
 * zero. The view measures itself square, and the radius comes from the smaller side at each size
 * change.
 */
package est.gui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

public class Circle extends View {

    private float radius;
    private Paint arcPaint;
    private Paint trackPaint;
    private RectF arcBounds;
    private float animationValue = 1.0f;
    private float inverseValue = 1.0f;

    /**
     * Shared by all instances; it maps an alpha value to its parsed color so each color string is
     * parsed once.
     */
    private static SparseArray<Integer> colorCache = new SparseArray<>();

    public Circle(Context context) {
        super(context);
        initPaints();
        arcBounds = new RectF();
    }

    public Circle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
        arcBounds = new RectF();
    }

    public Circle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void initPaints() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setColor(0xffffff00);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        arcPaint.setStrokeCap(Paint.Cap.SQUARE);
        arcPaint.setColor(Color.parseColor("#FF9A00"));

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(0xff888888);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(15 * getResources().getDisplayMetrics().density);
        trackPaint.setStrokeCap(Paint.Cap.SQUARE);
        trackPaint.setColor(Color.parseColor("#76787a"));
    }

    public void setAnimationValue(float value) {
        animationValue = value;
        // inverseValue falls from 1 to 0 as the value goes from 1 to 2, and scales the arc's
        // alpha.
        inverseValue = 2 - value;

        // Alpha channel of the arc color, cached per value.
        final int color = (int) (255 * inverseValue);

        // Example: value 1.0 gives alpha 255 (hex ff), value 1.5 gives 127 (hex 7f), and value 2
        // gives 0, padded to 00 so the string keeps eight hex digits.
        if (colorCache.get(color) != null) {
            arcPaint.setColor(colorCache.get(color));
        } else {
            String str = Integer.toHexString(color);
            str = str.length() == 1 ? "0" + str : str;
            str = ("#" + str + "886022").toUpperCase();
            int color1 = Color.parseColor(str);
            colorCache.append(color, color1);
            arcPaint.setColor(color1);
        }

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the smaller side, which is the ring's radius at animation value 1.
        radius = Math.min(w, h) / 2.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int min = Math.min(width, height);

        // A square of the smaller spec size, so the ring's resting bounds fit inside the view.
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bounds span from -(v-1)*2r to 2r*v on both axes, so the center stays at (r, r) and the
        // diameter is 2r*(2v-1). E.g. v = 1 gives 2r and fills the view; v = 1.5 gives 4r and
        // extends past the edges.
        arcBounds.set(0 - (animationValue - 1) * radius * 2, 0 - (animationValue - 1) * radius * 2, radius * animationValue * 2 - 0, radius * animationValue * 2 - 0);
        // A full 360 degree sweep with the stroke paint and no center draws an outline ring, not a
        // filled disc.
        canvas.drawArc(arcBounds, 0, 360, false, arcPaint);
    }
}
