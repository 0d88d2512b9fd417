/*
 * Receives a list of CreditCard objects on success, or an APIError when the operation reports an
 * error.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;
import app.auth.Responses.CreditCard;

import java.util.ArrayList;

public interface CardListCallback {

    void onSuccess(ArrayList<CreditCard> cards);

    void onError(APIError apiError);
}
