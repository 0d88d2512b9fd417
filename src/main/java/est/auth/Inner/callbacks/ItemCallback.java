package est.auth.Inner.callbacks;

import app.auth.Inner.model.CountryOraInfo;

public interface ItemCallback {

    void onComplete();

    void onSuccess(CountryOraInfo countryInfo);
}
