/*
 * Loads a fixed set of typefaces from the app's asset folder once, at construction, and serves
 * them by enum key from a map, so each later lookup only reads the map.
 */
package est.taxi.android.utils.fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

final class AssetFontStorage extends FontStorage{
    /**
     * Filled only in the constructor, with one entry for each of the six Fonts constants.
     */
    private final Map<Fonts, Typeface> typefaces = new HashMap<Fonts, Typeface>();

    public AssetFontStorage(AssetManager am){
        typefaces.put(Fonts.PFSquareSansProRegular, Typeface.createFromAsset(am, "fonts/PFSquareSansPro-Regular.ttf"));
        typefaces.put(Fonts.PFSquareSansProLight, Typeface.createFromAsset(am, "fonts/PFSquareSansPro-Light.ttf"));
        typefaces.put(Fonts.PFSquareSansProItalic, Typeface.createFromAsset(am, "fonts/PFSquareSansPro-Italic.ttf"));
        typefaces.put(Fonts.PFSquareSansProThin, Typeface.createFromAsset(am, "fonts/PFSquareSansPro-Thin.ttf"));
        typefaces.put(Fonts.PFSquareSansProMedium, Typeface.createFromAsset(am, "fonts/PFSquareSansPro-Medium.ttf"));
        typefaces.put(Fonts.Wingdings2, Typeface.createFromAsset(am, "fonts/Wingdings2.ttf"));
    }


    @Override
    public Typeface getTypeface(Fonts font) {
        // A null key returns null, since HashMap allows it and nothing was stored under null.
        return typefaces.get(font);
    }
}
