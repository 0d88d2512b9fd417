/*
 * Draws car number plates at two text sizes through one shared drawing routine and makes bitmaps
 * no smaller than 1×1. The plate is sized from the measured text plus padding, filled, then
 * outlined and the text drawn centred vertically, with all sizes in dp converted by the display
 * density.
 */
package est.taxi.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

// Bitmaps drawn by the app: car number plates and blank canvases for overlays
public final class BitmapUtils {

    private static final float PLATE_TEXT_DP = 14f;
    private static final float BIG_PLATE_TEXT_DP = 22f;

    private BitmapUtils() {
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        // Bitmap.createBitmap rejects zero or negative sizes, so each dimension is raised to at
        // least 1 pixel.
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
    }

    public static Bitmap createCarNumberBitmap(Context context, String carNumber) {
        return drawPlate(context, carNumber, PLATE_TEXT_DP);
    }

    public static Bitmap getBigCarNumberBitmap(Context context, String carNumber) {
        return drawPlate(context, carNumber, BIG_PLATE_TEXT_DP);
    }

    // The number in black on a white plate with a black frame
    private static Bitmap drawPlate(Context context, String carNumber, float textDp) {
        // A null number becomes an empty plate only padding wide; surrounding spaces are trimmed
        // before measuring.
        String text = carNumber != null ? carNumber.trim() : "";
        float density = context.getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textDp,
                context.getResources().getDisplayMetrics()));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // At density 2 the padding is 8 px and the border 2 px, and 14 dp text is 28 px.
        int padding = Math.round(4 * density);
        float border = Math.max(1f, density);
        int width = (int) Math.ceil(textPaint.measureText(text)) + 2 * padding;
        // Width adds padding on both sides; height adds a single padding, which the centred
        // baseline splits between top and bottom.
        int height = (int) Math.ceil(fm.descent - fm.ascent) + padding;

        Bitmap bitmap = createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The frame is inset by half the stroke width so the full border stroke stays inside the
        // bitmap.
        RectF frame = new RectF(border / 2, border / 2, width - border / 2, height - border / 2);
        Paint platePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        platePaint.setColor(Color.WHITE);
        canvas.drawRoundRect(frame, 3 * density, 3 * density, platePaint);
        platePaint.setColor(Color.BLACK);
        platePaint.setStyle(Paint.Style.STROKE);
        platePaint.setStrokeWidth(border);
        // The same rect is drawn twice, white fill first and then the black stroke, so the border
        // sits on top of the fill.
        canvas.drawRoundRect(frame, 3 * density, 3 * density, platePaint);
        // The baseline is height/2 − (ascent+descent)/2; ascent is negative, so this places the
        // middle of the text's height on the middle of the bitmap.
        canvas.drawText(text, padding, (height - (fm.descent + fm.ascent)) / 2, textPaint);
        return bitmap;
    }
}
