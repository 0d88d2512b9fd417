/*
 * Wraps a "car-class" JSON object and exposes its "car-class-id" as a nullable Long that is read
 * on each call.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;

public class CarClass extends JsonModel {
    @Override
    public JsonModel createEmpty() {
        return new CarClass();
    }

    public Long getCarClassId() {
        return optLong("car-class-id");
    }

    @Override
    public String getName() {
        return "car-class";
    }
}
