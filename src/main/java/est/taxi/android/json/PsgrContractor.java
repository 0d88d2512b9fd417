/*
 * Holds one contractor: its id, name, taxi type and default car class, copied from JSON by
 * onChanged.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class PsgrContractor extends SMapJSON {
    private long id;
    private String name;
    private int taxiType;
    private long carClassDefault;

    public PsgrContractor() {
        this.loadFromString((String) null);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrContractor();
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        if (this.isEmpty()) return;

        id = getLong("id", -1);
        name = optString("name");
        // A missing "t-type" gives 1, while the missing ids give -1.
        taxiType = getInt("t-type", 1);
        carClassDefault = getLong("car-class-default", -1);
    }

    public long getId() {
        return id;
    }

    public String getContractorName() {
        return name;
    }

    public int getTaxiType() {
        return taxiType;
    }

    public long getCarClassDefault() {
        return carClassDefault;
    }

    @Override
    public String getName() {
        return "psgr-contractor";
    }
}
