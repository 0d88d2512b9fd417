/*
 * Serializable type with no fields or methods declared here.
 */
package est.taxi.android.models.promo;

import java.io.Serializable;

public class PromoResources implements Serializable{
}
