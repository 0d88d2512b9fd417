/*
 * Logs the answer and always returns result code 3 with no extra arguments, so the current
 * activity is notified whatever the answer contains, including an empty one.
 */
package est.taxi.android.network.handlers;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;

import java.io.Serializable;

public class NoPsgrOrdersHandler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
        Logger.debug("NoPsgrOrdersHandler", "handleResponse -" + answer);
        return new ArgsBuilder(3);
    }
}
