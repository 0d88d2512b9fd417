/*
 * Fills the whole view with a color, then clears a rounded rectangle spanning its bounds, leaving
 * a see-through circle or capsule.
 */
package est.gui.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TransparentCircleView extends LinearLayout {

    ColorStateList backgroundColor;

    public TransparentCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A hardware layer makes the CLEAR transfer mode erase to transparency within the layer,
        // instead of punching through to the window.
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // With no color set, the fill is transparent, so nothing surrounds the hole.
        int color = Color.TRANSPARENT;
        if(backgroundColor != null)
            color = backgroundColor.getDefaultColor();

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The radius is half the smaller side, using integer division before conversion; a width
        // of 101 gives 50. A square view yields a circle, and a wider view yields a capsule.
        float radius = getWidth()/2;
        float py = getHeight()/2;
        if(radius > py)
            radius = py;
        RectF rectF = new RectF(0,0, getWidth(), getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }

    public void setBackgroundColor(ColorStateList colorStateList){
        // Only the list's default color is used, whatever the view's state. invalidate schedules
        // the redraw.
        backgroundColor = colorStateList;
        this.invalidate();
    }
}
