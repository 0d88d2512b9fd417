/*
 * Deprecated model that only supplies its "currency" name and an empty copy of itself, and reads
 * no fields.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;

@Deprecated
public class Currency extends JsonModel {

    @Override
    public JsonModel createEmpty() {
        return new Currency();
    }

    @Override
    public String getName() {
        return "currency";
    }

}
