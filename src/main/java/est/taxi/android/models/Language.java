/*
 * Holds a fixed table of interface languages, each with a display name, a two-letter code and a
 * flag drawable resource. The static block fills LANGUAGES once when the class loads, in the order
 * shown, and every entry starts disabled and hidden.
 */
package est.taxi.android.models;

import est.taxi.android.R;

import java.util.ArrayList;
import java.util.List;

public class Language {
    /**
     * Shared mutable list; the static block adds eleven entries with enabled false, and nothing in
     * this class changes enabled afterwards, so isEnabled returns false for each built-in entry.
     */
    public static final List<Language> LANGUAGES = new ArrayList<>();
    static {
        LANGUAGES.add(new Language("Русский", "RU", R.drawable.lang_ru, false));
        LANGUAGES.add(new Language("English", "EN", R.drawable.lang_en, false));
        LANGUAGES.add(new Language("Deutsch", "DE", R.drawable.lang_de, false));
        LANGUAGES.add(new Language("Қазақ", "KZ", R.drawable.lang_kz, false));
        LANGUAGES.add(new Language("Türkçe", "TR", R.drawable.lang_tr, false));
        LANGUAGES.add(new Language("Polski", "PL", R.drawable.lang_pl, false));
        LANGUAGES.add(new Language("Français", "FR", R.drawable.lang_fr, false));
        LANGUAGES.add(new Language("Italiano", "IT", R.drawable.lang_it, false));
        LANGUAGES.add(new Language("Español", "ES", R.drawable.lang_es, false));
        LANGUAGES.add(new Language("Português", "PT", R.drawable.lang_pt, false));
        LANGUAGES.add(new Language("Nederlands", "NL", R.drawable.lang_nl, false));
    }

    private String name;
    private String code;
    private int flagRes;
    private boolean enabled;
    private boolean visible;

    public Language(String name, String code, int flagRes, boolean enabled) {
        this.name = name;
        this.code = code;
        this.flagRes = flagRes;
        this.enabled = enabled;
        // visible is not a constructor argument and always starts false.
        visible = false;
    }

    public String getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
