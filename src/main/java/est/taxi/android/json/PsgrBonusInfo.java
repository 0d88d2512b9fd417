/*
 * Reads the passenger bonus values from short JSON keys into private fields: four fixed or
 * non-fixed bonus rates, a fare count, two night bonuses and a promo bonus.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class PsgrBonusInfo extends SMapJSON {
    private double fixedToFixedBonus;
    private double nonFixedToFixedBonus;
    private double fixedToNonFixedBonus;
    private double nonFixedToNonFixedBonus;

    private long fareCount;
    private double nightCashBonus;
    private double nightTimeBonus;
    private double promoBonus;

    public PsgrBonusInfo(String jsonString) {
        loadFromString(jsonString);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrBonusInfo((String) null);
    }

    @Override
    protected void onChanged() {
        // Empty JSON leaves all eight values at 0.
        if (isEmpty()) return;

        // Every missing key falls back to 0, so a missing value can't be told apart from a real
        // zero.
        fixedToFixedBonus = getDouble("f-f", 0d);
        nonFixedToFixedBonus = getDouble("n-f", 0d);
        fixedToNonFixedBonus = getDouble("f-ff", 0d);
        nonFixedToNonFixedBonus = getDouble("n-ff", 0d);

        fareCount = getLong("fc", 0);
        nightCashBonus = getDouble("ncb", 0d);
        nightTimeBonus = getDouble("ntb", 0d);
        promoBonus = getDouble("pb", 0d);
    }

    @Override
    public String getName() {
        return "psgr-bonus-info";
    }
}
