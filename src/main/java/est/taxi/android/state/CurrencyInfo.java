/*
 * Flattens a DrvCurrency into a sign string and a placement flag, 0 for the simple display format
 * and 1 otherwise; the no-argument form gives an empty sign with placement 0.
 */
package est.taxi.android.state;

import est.taxi.android.json.DrvCurrency;

public class CurrencyInfo {
    public String code;
    public int placement;

    public CurrencyInfo() {
        this.code = "";
        this.placement = 0;
    }

    public CurrencyInfo(DrvCurrency drvCurrency) {
        this.code = drvCurrency.getSign();
        this.placement = drvCurrency.isSimpleDisplayFormat() ? 0 : 1;
    }
}
