/*
 * Delivers an ArrayList of CreditCard objects through onCards, or an APIError through onError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;
import app.auth.Responses.CreditCard;

import java.util.ArrayList;

public interface CardListCallback {
    void onCards(ArrayList<CreditCard> cards);
    void onError(APIError error);
}
