/*
 * Turns a raw server answer into an ArgsBuilder event and passes it to the activity that is
 * currently in front. Subclasses implement buildResult. deliverResult wraps that call, logs and
 * swallows any exception, and delivers nothing when the result is null. createHandler maps a
 * trimmed data type name to one of two order handlers and otherwise falls back to a handler whose
 * result is always null.
 */
package est.taxi.android.network.handlers;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.network.socket_requests.PsgrOrderDel;

import java.io.Serializable;

public abstract class BaseResponseHandler implements Serializable {

    protected abstract ArgsBuilder buildResult(Context ctx, String answer, Bundle extras);

    public void deliverResult(Context ctx, String answer, Bundle extras) {
        ArgsBuilder result = null;
        try {
            // A null answer is replaced with an empty string, so subclasses never receive null as
            // the answer. An exception from the subclass leaves result null, and nothing is
            // delivered.
            result = buildResult(ctx, answer != null ? answer : "", extras);
        } catch (Exception e) {
            Logger.logDiagnosticInfo("Error wile makeHandleFinishIntent in " + getClass().getSimpleName() + " exception is " + e.toString());
        }
        if (result == null) return;
        // If no activity is current, the built result is dropped without any log entry.
        Act resultTarget = App.instance.getCurrentActivity();
        if (resultTarget != null) {
            resultTarget.handleEvent(result);
        }
    }

    // Unknown data type names get a handler that produces no result.
    public static BaseResponseHandler createHandler(String name) {
        // name must not be null, because trim is called on it. Trimming lets " psgr-order " match
        // "psgr-order".
        name = name.trim();
        if (name.equals("psgr-order")) return new PsgrOrder.Handler();
        if (name.equals("psgr-order-del")) return new PsgrOrderDel.Handler();
        return createDefaultHandler();
    }

    public static BaseResponseHandler createDefaultHandler() {
        return new BaseResponseHandler() {
            @Override
            protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
                return null;
            }
        };
    }
}
