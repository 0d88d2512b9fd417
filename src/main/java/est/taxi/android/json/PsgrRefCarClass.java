/*
 * Car-class reference entry parsed from a raw string. onChanged caches the bit mask and the
 * display name, and only the mask is exposed.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class PsgrRefCarClass extends SMapJSON {
    private long mask; //битовая маска идентификатора класса автомобилей, если -1, то это какой-то класс по умолчанию
    private String carClassName; //название класса автомобилей

    public PsgrRefCarClass (String rawData) {
        this.loadFromString(rawData);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrRefCarClass(null);
    }

    @Override
    protected void onChanged() {
        if (isEmpty()) return;
        // This is skipped on empty data, so a fresh empty instance keeps mask at 0 rather than the
        // -1 fallback.
        mask = getLong("mask", -1);
        carClassName = optString("name");
    }

    @Override
    public String getName() {
        return "psgr-ref-car-class";
    }

    public long getMask() {
        return mask;
    }
}
