/*
 * Declares the font keys and the lookup contract, and keeps the asset-backed implementation behind
 * a static factory.
 */
package est.taxi.android.utils.fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public abstract class FontStorage {

    public static enum Fonts {
        PFSquareSansProRegular,
        PFSquareSansProLight,
        PFSquareSansProItalic,
        PFSquareSansProThin,
        PFSquareSansProMedium,
        Wingdings2
    }

    public abstract Typeface getTypeface(Fonts font);


    /**
     * Each call builds a new storage and loads every font file again.
     */
    public static FontStorage create(AssetManager am) {
        return new AssetFontStorage(am);
    }

}
