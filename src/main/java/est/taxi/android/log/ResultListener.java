/*
 * Callback for a command: onFailure carries no details, while onResult delivers the CmdResult.
 */
package est.taxi.android.log;

import est.taxi.android.json.responses.CmdResult;

public interface ResultListener {
    void onFailure();
    void onResult(CmdResult cmdResult);

}
