/*
 * Logs the answer and always returns result code 4 with no arguments. The content of the answer
 * never changes the outcome.
 */
package est.taxi.android.network.handlers;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;

public class PsgrSessionParamHandler extends BaseResponseHandler {
    @Override
    protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
        Logger.debug("PsgrSessionParamHandler", "handleResponse -" + answer);
        return new ArgsBuilder(4);
    }
}
