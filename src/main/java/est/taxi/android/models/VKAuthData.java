/*
 * Serializable type with no fields or methods of its own.
 */
package est.taxi.android.models;

import java.io.Serializable;

public class VKAuthData implements Serializable {

}
