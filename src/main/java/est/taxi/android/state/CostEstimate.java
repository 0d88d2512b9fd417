/*
 * Holds the inputs of a cost estimate: a position as latitude and longitude, and the currency to
 * show the cost in, kept as a CurrencyInfo snapshot.
 */
package est.taxi.android.state;

import est.taxi.android.json.DrvCurrency;

public class CostEstimate {
    private CurrencyInfo currencyInfo;
    double latitude;
    double longitude;

    public void setCurrency(DrvCurrency currency) {
        this.currencyInfo = new CurrencyInfo(currency);
    }

    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    public double getLatitude () {return latitude;}
    public double getLongitude () {return longitude;}

}
