/*
 * Has an argument-free start hook and a hook that receives a loaded CountryOraInfo model.
 */
package est.auth.callback;

import app.auth.Inner.model.CountryOraInfo;

public interface ModelCallback {
    void onStart();
    void onModelLoaded(CountryOraInfo model);
}
